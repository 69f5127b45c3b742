/*
 * Describes the Resource entity, with its id, key and value properties, to ObjectBox through the
 * EntityInfo interface. Each getter returns a shared static field built once when the class
 * initializes. getEntityId returns 2, distinct from the 1 returned for Bookmark.
 */
package net.dornedor;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import net.dornedor.commons.ObjectBox.Resource;
import net.dornedor.commons.ObjectBox.ResourceCursor;

/**
 * Properties for entity "Resource".
 */
public final class ResourceEntityInfo implements EntityInfo<Resource> {

    public final static Class<Resource> entityClass = Resource.class;

    public final static CursorFactory<Resource> cursorFactory = new ResourceCursor.Factory();

    public final static ResourceIdGetter idGetter = new ResourceIdGetter();

    public final static class ResourceIdGetter implements IdGetter<Resource> {

        ResourceIdGetter() {

        }

        @Override

        public long getId(Resource object) {

            // Reads the public id field directly, so a null Resource throws NullPointerException.
            return object.id;

        }

    }

    /**
     * Declared before the properties because their constructors receive INSTANCE, which would
     * still be null if this line came later.
     */
    public final static ResourceEntityInfo INSTANCE = new ResourceEntityInfo();

    public final static Property<Resource> idProperty = new Property<Resource>(INSTANCE, long.class, "id", "id");

    public final static Property<Resource> keyProperty = new Property<Resource>(INSTANCE, 1, 2, String.class, "key");

    public final static Property<Resource> valueProperty = new Property<Resource>(INSTANCE, 2, 3, String.class, "value");

    /**
     * Order matters: the array holds id, key and value at indices 0 to 2, and key's index 1 and
     * value's index 2 match the first number passed to their constructors.
     */
    public final static Property<Resource>[] allProperties = new Property[] { idProperty, keyProperty, valueProperty };

    public final static Property<Resource> primaryProperty = idProperty;

    @Override

    public Class<Resource> getEntityClass() {

        return entityClass;

    }

    @Override

    public String getEntityName() {

        return "Resource";

    }

    @Override

    public Property<Resource>[] getAllProperties() {

        return allProperties;

    }

    @Override

    public IdGetter<Resource> getIdGetter() {

        return idGetter;

    }

    @Override

    public CursorFactory<Resource> getCursorFactory() {

        return cursorFactory;

    }

    @Override

    public int getEntityId() {

        return 2;

    }

}
