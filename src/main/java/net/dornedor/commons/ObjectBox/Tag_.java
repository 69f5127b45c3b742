/*
 * Describes the Tag entity to ObjectBox: its class, its name, entity id 5, its five properties,
 * how to read an object's id and which factory builds its cursors. The store reads this through
 * the EntityInfo methods, and queries use the static Property fields. Each method returns a shared
 * static object.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Tag".
 */
public final class Tag_ implements EntityInfo<Tag> {
    /**
     * Must precede the Property fields, since static fields are set in order and each Property is
     * passed __INSTANCE.
     */
    public static final Tag_ __INSTANCE = new Tag_();
    public static final CursorFactory<Tag> __CURSOR_FACTORY = new TagCursor.Factory();
    public static final TagIdGetter __ID_GETTER = new TagIdGetter();

    /**
     * id uses the constructor without the two numbers the other fields pass.
     */
    public static final Property<Tag> id = new Property<>(__INSTANCE, long.class, "id", "id");
    /**
     * The pairs run from 1 and 2 for name up to 4 and 5 for timestamp.
     */
    public static final Property<Tag> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");
    public static final Property<Tag> translation = new Property<>(__INSTANCE, 2, 3, String.class, "translation");
    public static final Property<Tag> banned = new Property<>(__INSTANCE, 3, 4, boolean.class, "banned");
    public static final Property<Tag> timestamp = new Property<>(__INSTANCE, 4, 5, long.class, "timestamp");

    /**
     * Holds all five properties, with id first.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Tag>[] __ALL_PROPERTIES = new Property[] {id, name, translation, banned, timestamp};

    public static final class TagIdGetter implements IdGetter<Tag> {
        @Override
        public long getId(Tag object) {
            return object.id;
        }
    }

    @Override
    public Class<Tag> getEntityClass() {
        return Tag.class;
    }

    @Override
    public String getEntityName() {
        return "Tag";
    }

    @Override
    public Property<Tag>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<Tag> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Tag> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // 5 is Tag's entity id; the shown Download_ and OpLog_ use 4 and 6.
        return 5;
    }
}
