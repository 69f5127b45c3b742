package net.dornedor;

/**
 * A callback taking one argument.
 */
public interface Callback<P, R> {
    R call(P p);
}
