package net.dornedor;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * The capacity for a new list filled from the collection.
     */
    public static int capacityFor(Collection<?> collection) {
        return collection.size();
    }
}
