package net.dornedor;

/**
 * Base of the function objects: holds how many arguments the function takes.
 */
public abstract class LambdaBase {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }
}
