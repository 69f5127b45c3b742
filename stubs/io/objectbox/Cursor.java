// Stand-in for ObjectBox's io.objectbox.Cursor (see BoxStore). The app's generated cursors put an
// entity with a chain of static collect calls on their cursor handle: flag 1 starts a record, each
// call adds its (property id, value) pairs, id 0 marking an unused slot, and flag 2 completes it.
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class Cursor<T> {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;

    static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Cursor<?>> OPEN = new ConcurrentHashMap<>();

    private final Transaction tx;
    private final Box<T> box;
    private final Property<T> idProperty;
    /** The record being collected between the first and the completing collect call. */
    private Map<Integer, Object> record;

    protected long cursor;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.box = boxStore.boxFor(entityInfo.getEntityClass());
        Property<T> id = null;
        for (Property<T> property : entityInfo.getAllProperties())
            if (property.isId) id = property;
        this.idProperty = id;
        OPEN.put(cursor, this);
    }

    public abstract long getId(T entity);

    /** Stores the entity and writes the stored id back into it; returns that id. */
    public abstract long put(T entity);

    /** Deletes the record with this id; false when there was none. */
    public boolean deleteEntity(long id) {
        return tx.records(box).remove(id) != null;
    }

    public void deleteAll() {
        tx.records(box).clear();
    }

    Transaction getTx() {
        return tx;
    }

    void close() {
        OPEN.remove(cursor);
    }

    /**
     * Adds the pairs to the record being put. On completion the record is stored under key, or
     * under a new id when key is 0, and that id is returned; other calls return 0.
     */
    private long collect(long key, int flags, Object... pairs) {
        if ((flags & PUT_FLAG_FIRST) != 0) record = new HashMap<>();
        if (record == null) throw new IllegalStateException("No put started on this cursor");
        for (int i = 0; i < pairs.length; i += 2) {
            int property = (Integer) pairs[i];
            if (property != 0) record.put(property, pairs[i + 1]);
        }
        if ((flags & PUT_FLAG_COMPLETE) == 0) return 0;
        long id = key != 0 ? box.useId(key) : box.newId();
        record.put(idProperty.id, id);
        tx.records(box).put(id, record);
        record = null;
        return id;
    }

    private static Cursor<?> open(long cursor) {
        Cursor<?> c = OPEN.get(cursor);
        if (c == null) throw new IllegalStateException("Cursor " + cursor + " is closed");
        return c;
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2,
            int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return open(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2,
                idStr3, valueStr3, idStr4, valueStr4);
    }

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
            int idBytes, byte[] valueBytes,
            int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
            int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
            int idFloat, float valueFloat, int idDouble, double valueDouble) {
        return open(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2,
                idStr3, valueStr3, idBytes, valueBytes,
                idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3,
                idInt1, valueInt1, idInt2, valueInt2, idInt3, valueInt3,
                idFloat, valueFloat, idDouble, valueDouble);
    }

    protected static long collect004000(long cursor, long keyIfComplete, int flags,
            int idLong1, long valueLong1, int idLong2, long valueLong2,
            int idLong3, long valueLong3, int idLong4, long valueLong4) {
        return open(cursor).collect(keyIfComplete, flags, idLong1, valueLong1, idLong2, valueLong2,
                idLong3, valueLong3, idLong4, valueLong4);
    }

    protected static long collectLongArray(long cursor, long keyIfComplete, int flags,
            int propertyId, long[] value) {
        return open(cursor).collect(keyIfComplete, flags, propertyId, value == null ? null : value.clone());
    }
}
