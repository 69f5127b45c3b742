package net.dornedor.commons;

/** State the photo screens share. */
public final class SharedState {
    public static volatile byte[] bytes;
    public static volatile String text;

    private SharedState() {
    }
}
