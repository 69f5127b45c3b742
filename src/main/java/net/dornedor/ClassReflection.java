/*
 * Wraps a Class in a new DeclarationContainer on each call.
 */
package net.dornedor;

public final class ClassReflection {
    private ClassReflection() {
    }

    public static DeclarationContainer classOf(Class<?> declaringClass) {
        return new DeclarationContainer(declaringClass);
    }
}
