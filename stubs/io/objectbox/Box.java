// Stand-in for ObjectBox's io.objectbox.Box (see BoxStore): the entities of one class.
package io.objectbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import io.objectbox.query.QueryBuilder;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> info;
    /** The committed records by id; a published map is never changed, a commit replaces it. */
    volatile NavigableMap<Long, Map<Integer, Object>> records = new TreeMap<>();
    /** The highest id handed out; only touched under the store's write lock. */
    private long lastId;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    long newId() {
        return ++lastId;
    }

    long useId(long id) {
        lastId = Math.max(lastId, id);
        return id;
    }

    /** Starts a write transaction with a cursor on this box; commitWriter, then releaseWriter. */
    public Cursor<T> writerCursor() {
        Transaction tx = new Transaction(store);
        try {
            return info.getCursorFactory().createCursor(tx, Cursor.HANDLES.incrementAndGet(), store);
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
    }

    public void commitWriter(Cursor<T> cursor) {
        cursor.getTx().commit();
    }

    /** Ends the cursor's transaction, dropping what was not committed. */
    public void releaseWriter(Cursor<T> cursor) {
        cursor.close();
        cursor.getTx().close();
    }

    /** Inserts the entity (id 0) or updates the one with its id; the id is written back and returned. */
    public long put(T entity) {
        Cursor<T> cursor = writerCursor();
        try {
            long id = cursor.put(entity);
            commitWriter(cursor);
            return id;
        } finally {
            releaseWriter(cursor);
        }
    }

    public List<T> getAll() {
        List<T> all = new ArrayList<>();
        for (Map<Integer, Object> record : records())
            all.add(entity(record));
        return all;
    }

    public long count() {
        return records.size();
    }

    /** Removes the entity with this id; false when there was none. */
    public boolean remove(long id) {
        Cursor<T> cursor = writerCursor();
        try {
            boolean removed = cursor.deleteEntity(id);
            commitWriter(cursor);
            return removed;
        } finally {
            releaseWriter(cursor);
        }
    }

    public void remove(T entity) {
        remove(info.getIdGetter().getId(entity));
    }

    /** Removes the entities in one transaction. */
    public void remove(Collection<T> entities) {
        Cursor<T> cursor = writerCursor();
        try {
            for (T entity : entities)
                cursor.deleteEntity(cursor.getId(entity));
            commitWriter(cursor);
        } finally {
            releaseWriter(cursor);
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** For queries: the committed records in id order. */
    public Collection<Map<Integer, Object>> records() {
        return records.values();
    }

    /** For queries: a new entity holding a record's values. */
    public T entity(Map<Integer, Object> record) {
        try {
            T entity = info.getEntityClass().getDeclaredConstructor().newInstance();
            for (Property<T> property : info.getAllProperties())
                property.set(entity, record.get(property.id));
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make a " + info.getEntityName(), e);
        }
    }
}
