/*
 * Describes the OpLog entity to ObjectBox: its class, its name, entity id 6, its six properties,
 * its id getter and its cursor factory. AppState.enqueueChanges writes OpLog rows through the box
 * the store builds from this description.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "OpLog".
 */
public final class OpLog_ implements EntityInfo<OpLog> {
    /**
     * Must stay above the Property fields, since static fields are set in order and each Property
     * is passed __INSTANCE.
     */
    public static final OpLog_ __INSTANCE = new OpLog_();
    public static final CursorFactory<OpLog> __CURSOR_FACTORY = new OpLogCursor.Factory();
    public static final OpLogIdGetter __ID_GETTER = new OpLogIdGetter();

    /**
     * id takes the constructor without the two numbers the other fields pass.
     */
    public static final Property<OpLog> id = new Property<>(__INSTANCE, long.class, "id", "id");
    /**
     * The numbered pairs go from 1 and 2 for timestamp up to 5 and 6 for skip.
     */
    public static final Property<OpLog> timestamp = new Property<>(__INSTANCE, 1, 2, long.class, "timestamp");
    public static final Property<OpLog> type = new Property<>(__INSTANCE, 2, 3, String.class, "type");
    public static final Property<OpLog> data = new Property<>(__INSTANCE, 3, 4, String.class, "data");
    public static final Property<OpLog> key = new Property<>(__INSTANCE, 4, 5, String.class, "key");
    public static final Property<OpLog> skip = new Property<>(__INSTANCE, 5, 6, boolean.class, "skip");

    /**
     * Holds all six properties, with id first.
     */
    @SuppressWarnings("unchecked")
    public static final Property<OpLog>[] __ALL_PROPERTIES = new Property[] {id, timestamp, type, data, key, skip};

    public static final class OpLogIdGetter implements IdGetter<OpLog> {
        @Override
        public long getId(OpLog object) {
            return object.id;
        }
    }

    @Override
    public Class<OpLog> getEntityClass() {
        return OpLog.class;
    }

    @Override
    public String getEntityName() {
        return "OpLog";
    }

    @Override
    public Property<OpLog>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<OpLog> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<OpLog> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // 6 is OpLog's entity id; the shown Download_ and Tag_ use 4 and 5.
        return 6;
    }
}
