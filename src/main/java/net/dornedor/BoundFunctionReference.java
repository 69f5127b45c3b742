package net.dornedor;

/**
 * A reference to a method bound to the object it is called on; subclasses describe the method.
 */
public abstract class BoundFunctionReference extends LambdaBase {
    protected final Object receiver;

    public BoundFunctionReference(int arity, Object receiver) {
        super(arity);
        this.receiver = receiver;
    }

    public abstract String getName();

    public abstract DeclarationContainer getOwner();

    public abstract String getSignature();
}
