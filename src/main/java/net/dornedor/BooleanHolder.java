package net.dornedor;

/**
 * A mutable boolean that a callback can share with the code that made it.
 */
public final class BooleanHolder {
    public boolean value;
}
