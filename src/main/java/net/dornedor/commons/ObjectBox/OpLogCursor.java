/*
 * Maps OpLog objects to ObjectBox storage. Property-id constants come from OpLog_, the Factory
 * creates a cursor for a transaction and handle, and put stores an object in a single collect call
 * flagged both first and complete.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * A cursor used to access a {@link OpLog} class.
 */
public final class OpLogCursor extends Cursor {
    // Mapped constant of OpLog class
    public final static OpLog_.OpLogIdGetter ID_GETTER = OpLog_.__ID_GETTER;

    /**
     * Mapped ID constants of each property of OpLog class
     */
    public static final int TIMESTAMP = net.dornedor.commons.ObjectBox.OpLog_.timestamp.id;
    public static final int TYPE = net.dornedor.commons.ObjectBox.OpLog_.type.id;
    public static final int DATA = net.dornedor.commons.ObjectBox.OpLog_.data.id;
    public static final int KEY = net.dornedor.commons.ObjectBox.OpLog_.key.id;
    public static final int SKIP = net.dornedor.commons.ObjectBox.OpLog_.skip.id;

    @Override
    public final long getId(Object entity) {
        return ((OpLog)entity).id;
    }

    public OpLogCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, OpLog_.__INSTANCE, boxStoreForEntities);
    }

    public static final class Factory implements CursorFactory<OpLog> {
        @Override
        public final Cursor<OpLog> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new OpLogCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long put(Object entity) {
        OpLog op = ((OpLog)entity);
        String type = op.type;
        // Offset 0 makes collect skip the slot, so null type, data or key values are not written.
        int typeOffset = type == null ? 0 : TYPE;
        String data = op.data;
        int dataOffset = data == null ? 0 : DATA;
        String key = op.key;
        int keyOffset = key == null ? 0 : KEY;
        // skip is a boolean but is stored in a long slot as 1 or 0, and the remaining slots use
        // offset 0 and are ignored. An id of 0 inserts a new object.
        long id = collect313311(cursor, op.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, typeOffset, type, dataOffset, data, keyOffset, key, 0, null, TIMESTAMP, op.timestamp, SKIP, op.skip ? 1L : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writes the assigned id back, so the same object is updated rather than inserted on its
        // next put.
        op.id = id;
        return id;
    }
}
