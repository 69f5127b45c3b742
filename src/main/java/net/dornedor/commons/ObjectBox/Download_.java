/*
 * Describes the Download entity to ObjectBox: its class, its name, entity id 4, its properties,
 * how to read an object's id and which factory builds its cursors. The store reads this through
 * the EntityInfo methods. Queries are built from the static Property fields. Each method returns a
 * shared static object, so repeated calls give the same array, getter and factory.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Download".
 */
public final class Download_ implements EntityInfo<Download> {
    /**
     * This field must be declared before the Property fields, because static fields are set in
     * textual order and each Property receives __INSTANCE; moved below them, it would still be
     * null when they read it.
     */
    public static final Download_ __INSTANCE = new Download_();
    public static final CursorFactory<Download> __CURSOR_FACTORY = new DownloadCursor.Factory();
    public static final DownloadIdGetter __ID_GETTER = new DownloadIdGetter();

    /**
     * id uses the constructor without the two numbers that every other field passes.
     */
    public static final Property<Download> id = new Property<>(__INSTANCE, long.class, "id", "id");
    /**
     * For the other fields the two numbers run from 1 and 2 (title) up to 14 and 15 (tags), and
     * the second is always one above the first.
     */
    public static final Property<Download> title = new Property<>(__INSTANCE, 1, 2, String.class, "title");
    public static final Property<Download> url = new Property<>(__INSTANCE, 2, 3, String.class, "url");
    public static final Property<Download> refUrl = new Property<>(__INSTANCE, 3, 4, String.class, "refUrl");
    public static final Property<Download> workId = new Property<>(__INSTANCE, 4, 5, String.class, "workId");
    public static final Property<Download> picId = new Property<>(__INSTANCE, 5, 6, int.class, "picId");
    public static final Property<Download> filePath = new Property<>(__INSTANCE, 6, 7, String.class, "filePath");
    public static final Property<Download> action = new Property<>(__INSTANCE, 7, 8, int.class, "action");
    public static final Property<Download> timestamp = new Property<>(__INSTANCE, 8, 9, long.class, "timestamp");
    public static final Property<Download> status = new Property<>(__INSTANCE, 9, 10, int.class, "status");
    public static final Property<Download> type = new Property<>(__INSTANCE, 10, 11, int.class, "type");
    public static final Property<Download> cookieInfo = new Property<>(__INSTANCE, 11, 12, String.class, "cookieInfo");
    public static final Property<Download> totalSize = new Property<>(__INSTANCE, 12, 13, long.class, "totalSize");
    public static final Property<Download> finishedSize = new Property<>(__INSTANCE, 13, 14, long.class, "finishedSize");
    public static final Property<Download> tags = new Property<>(__INSTANCE, 14, 15, long[].class, "tags");
    /** A download's name is its title. */
    public static final Property<Download> name = title;

    /**
     * Lists 15 fields in declaration order. name is left out because it is the same object as
     * title, so that property isn't counted twice.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Download>[] __ALL_PROPERTIES = new Property[] {id, title, url, refUrl, workId, picId, filePath, action, timestamp, status, type, cookieInfo, totalSize, finishedSize, tags};

    public static final class DownloadIdGetter implements IdGetter<Download> {
        @Override
        public long getId(Download object) {
            return object.id;
        }
    }

    @Override
    public Class<Download> getEntityClass() {
        return Download.class;
    }

    @Override
    public String getEntityName() {
        return "Download";
    }

    @Override
    public Property<Download>[] getAllProperties() {
        // Every call returns the same static array.
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<Download> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Download> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // 4 is Download's entity id; the shown OpLog_ and Tag_ use 6 and 5.
        return 4;
    }
}
