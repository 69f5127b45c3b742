package net.dornedor;

/**
 * A value computed by its initializer on first use, then kept.
 */
public final class LazyValue<T> {
    private NullaryFunction<? extends T> initializer;
    private T value;

    public LazyValue(NullaryFunction<? extends T> initializer) {
        this.initializer = initializer;
    }

    public synchronized T getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
