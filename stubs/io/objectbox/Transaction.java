// Stand-in for ObjectBox's io.objectbox.Transaction (see BoxStore).
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A write transaction: it holds the store's write lock from its start to close(), and works on
 * copies of the records it touches, which commit() publishes and close() otherwise drops.
 */
public class Transaction {
    private final BoxStore store;
    private final Map<Box<?>, NavigableMap<Long, Map<Integer, Object>>> changed = new HashMap<>();
    private boolean closed;

    Transaction(BoxStore store) {
        this.store = store;
        // A second writer on the same thread would publish over the first one's changes.
        if (store.writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("A write transaction is already open on this thread");
        store.writeLock.lock();
    }

    /** The records of a box as this transaction sees them; changes to it are this transaction's. */
    NavigableMap<Long, Map<Integer, Object>> records(Box<?> box) {
        if (closed) throw new IllegalStateException("Transaction is closed");
        return changed.computeIfAbsent(box, b -> new TreeMap<>(b.records));
    }

    void commit() {
        if (closed) throw new IllegalStateException("Transaction is closed");
        for (Map.Entry<Box<?>, NavigableMap<Long, Map<Integer, Object>>> e : changed.entrySet())
            e.getKey().records = e.getValue();
        changed.clear();
    }

    void close() {
        if (closed) return;
        closed = true;
        changed.clear();
        store.writeLock.unlock();
    }
}
