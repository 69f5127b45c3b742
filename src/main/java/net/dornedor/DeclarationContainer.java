package net.dornedor;

/**
 * The class that declares a referenced function.
 */
public final class DeclarationContainer {
    public final Class<?> declaringClass;

    public DeclarationContainer(Class<?> declaringClass) {
        this.declaringClass = declaringClass;
    }
}
