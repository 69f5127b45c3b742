// Stand-in for ObjectBox's io.objectbox.Property (see BoxStore): a stored field of an entity. The
// cursors write its value under id; the store reads it back into the public entity field called name.
package io.objectbox;

import java.lang.reflect.Field;
import java.util.Date;

public class Property<T> {
    public final int id;
    public final String name;
    public final boolean isId;

    /** The id property; it is property 1, the first. */
    public Property(EntityInfo<T> entity, Class<?> type, String name, String dbName) {
        this.id = 1;
        this.name = name;
        this.isId = true;
    }

    public Property(EntityInfo<T> entity, int ordinal, int id, Class<?> type, String name) {
        this.id = id;
        this.name = name;
        this.isId = false;
    }

    /** The property id, the key of the property's value in a stored record. */
    public int getId() {
        return id;
    }

    /**
     * Writes a stored value into the entity's field; null leaves the field as it is. Booleans and
     * dates are stored as numbers.
     */
    public void set(T entity, Object value) throws ReflectiveOperationException {
        if (value == null) return;
        Field field = entity.getClass().getField(name);
        Class<?> type = field.getType();
        if (type == boolean.class) value = ((Number) value).longValue() != 0;
        else if (type == int.class) value = ((Number) value).intValue();
        else if (type == long.class) value = ((Number) value).longValue();
        else if (type == Date.class) value = new Date(((Number) value).longValue());
        else if (value instanceof long[]) value = ((long[]) value).clone();
        field.set(entity, value);
    }
}
