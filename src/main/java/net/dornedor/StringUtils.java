/*
 * Two small static helpers: null-safe equality and prefix concatenation.
 */
package net.dornedor;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String concat(String prefix, Object value) {
        // String concatenation turns a null value into "null".
        return prefix + value;
    }
}
