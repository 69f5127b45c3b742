/*
 * A pair whose two references are fixed at construction; either may be null.
 */
package net.dornedor;

/**
 * Two values held together.
 */
public final class KeyValuePair<A, B> {
    public final A first;
    public final B second;

    public KeyValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
