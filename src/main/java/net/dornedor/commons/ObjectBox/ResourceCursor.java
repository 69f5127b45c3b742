/*
 * Writes Resource key/value objects through the native ObjectBox cursor, keyed by property ids
 * from ResourceEntityInfo. Unlike BookmarkCursor, one native call holds the whole put. The
 * returned id is written back into the object.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;
import net.dornedor.ResourceEntityInfo;

/**
 * A cursor used to access a {@link Resource} class.
 */
public final class ResourceCursor extends Cursor<Resource> {
    /**
     * getId reads ids through this getter, which is shared with ResourceEntityInfo.
     */
    public static final ResourceEntityInfo.ResourceIdGetter ID_GETTER = ResourceEntityInfo.idGetter;

    public static final int KEY = ResourceEntityInfo.keyProperty.id;
    /**
     * KEY and VALUE are sent as the keys of the two string slots. A null string is sent with 0 in
     * place of its id.
     */
    public static final int VALUE = ResourceEntityInfo.valueProperty.id;

    @Override
    public final long getId(Resource entity) {
        return ID_GETTER.getId(entity);
    }

    public ResourceCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        // Binds the cursor to ResourceEntityInfo.INSTANCE, the description of the Resource entity.
        super(tx, cursorHandle, ResourceEntityInfo.INSTANCE, boxStoreForEntities);
    }

    public static final class Factory implements CursorFactory<Resource> {
        @Override
        public final Cursor<Resource> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ResourceCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long put(Resource r) {
        String key = r.key;
        int keyOffset = key == null ? 0 : KEY;
        String value = r.value;
        // Resource has only two strings, so the native call's last two string slots get 0 and
        // null.
        int valueOffset = value == null ? 0 : VALUE;
        // Flag 3 both starts and completes the put; null strings get property id 0.
        long id = collect400000(cursor, r.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, keyOffset, key, valueOffset, value, 0, null, 0, null);
        // A new Resource, with id 0, comes back with the id the store assigned, so a later put of
        // the same object updates that row.
        r.id = id;
        return id;
    }
}
