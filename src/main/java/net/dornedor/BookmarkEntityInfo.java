/*
 * Describes the Bookmark entity to ObjectBox through the EntityInfo interface: the entity class, a
 * cursor factory, an id getter and seven Property descriptors. Every getter returns one of the
 * static fields, so all callers share the same objects. The static fields are initialized in
 * textual order, and the declarations rely on that order as noted below.
 */
package net.dornedor;

import java.util.Date;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.BookmarkCursor;

/**
 * Properties for entity "Bookmark".
 */
public final class BookmarkEntityInfo implements EntityInfo<Bookmark> {

    public final static Class<Bookmark> entityClass = Bookmark.class;

    public final static CursorFactory<Bookmark> cursorFactory = new BookmarkCursor.Factory();

    public final static BookmarkIdGetter idGetter = new BookmarkIdGetter();

    public final static class BookmarkIdGetter implements IdGetter<Bookmark> {

        BookmarkIdGetter() {

        }

        @Override

        public long getId(Bookmark object) {

            // Reads the public id field directly, so a null argument throws NullPointerException.
            return object.id;

        }

    }

    /**
     * Must stay above the Property fields: they pass INSTANCE to their constructors, and a later
     * declaration would hand them null during class initialization.
     */
    public final static BookmarkEntityInfo INSTANCE = new BookmarkEntityInfo();

    public final static Property<Bookmark> idProperty = new Property<Bookmark>(INSTANCE, long.class, "id", "id");

    /**
     * The first number equals the property's index in allProperties, for example 1 for title and 6
     * for favorite.
     */
    public final static Property<Bookmark> titleProperty = new Property<Bookmark>(INSTANCE, 1, 2, String.class, "title");

    public final static Property<Bookmark> urlProperty = new Property<Bookmark>(INSTANCE, 2, 3, String.class, "url");

    public final static Property<Bookmark> dateProperty = new Property<Bookmark>(INSTANCE, 3, 4, Date.class, "date");

    public final static Property<Bookmark> workIdProperty = new Property<Bookmark>(INSTANCE, 4, 5, String.class, "workId");

    public final static Property<Bookmark> thumbUrlProperty = new Property<Bookmark>(INSTANCE, 5, 6, String.class, "thumbUrl");

    public final static Property<Bookmark> favoriteProperty = new Property<Bookmark>(INSTANCE, 6, 7, boolean.class, "favorite");

    /**
     * Declared after the seven properties so that its elements are already set; moving it up would
     * fill the array with nulls.
     */
    public final static Property<Bookmark>[] allProperties = new Property[] { idProperty, titleProperty, urlProperty, dateProperty, workIdProperty, thumbUrlProperty, favoriteProperty };

    public final static Property<Bookmark> primaryProperty = idProperty;

    @Override

    public Class<Bookmark> getEntityClass() {

        return entityClass;

    }

    @Override

    public String getEntityName() {

        return "Bookmark";

    }

    @Override

    public Property<Bookmark>[] getAllProperties() {

        return allProperties;

    }

    @Override

    public IdGetter<Bookmark> getIdGetter() {

        return idGetter;

    }

    @Override

    public CursorFactory<Bookmark> getCursorFactory() {

        return cursorFactory;

    }

    @Override

    public int getEntityId() {

        return 1;

    }

}
