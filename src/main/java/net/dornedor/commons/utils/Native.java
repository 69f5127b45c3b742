/*
 * Declares three native functions from native-lib, which is loaded once when the class
 * initializes, plus a shared lock object.
 */
package net.dornedor.commons.utils;

public final class Native {
    public static final Object lock = new Object();
    static { System.loadLibrary("native-lib"); }
    public static final native int uz(String path, String password);

    public static final native String call(byte[] data);
    public static final native byte[] call2(String data);
}
