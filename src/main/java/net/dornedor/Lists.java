/*
 * Wraps an array as a fixed-size List that writes through to that array.
 */
package net.dornedor;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> of(T[] items) {
        return Arrays.asList(items);
    }
}
