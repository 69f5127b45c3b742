/*
 * ObjectBox metadata for the History entity. It holds one descriptor for each stored field, an id
 * getter, and the cursor factory, and ObjectBox reaches these through the EntityInfo methods
 * below. Static fields initialise top to bottom, so the properties can pass INSTANCE only because
 * it is declared above them.
 */
package net.dornedor;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import net.dornedor.commons.ObjectBox.History;
import net.dornedor.commons.ObjectBox.HistoryCursor;

/**
 * Properties for entity "History".
 */
public final class HistoryEntityInfo implements EntityInfo<History> {

    public final static CursorFactory<History> CURSOR_FACTORY = new HistoryCursor.Factory();

    public final static HistoryIdGetter ID_GETTER = new HistoryIdGetter();

    public final static class HistoryIdGetter implements IdGetter<History> {

        @Override
        public long getId(History object) {
            // Reads the public id field directly.
            return object.id;
        }
    }

    /**
     * Must stay above the Property fields; moving it below them would hand each of them a null
     * entity.
     */
    public final static HistoryEntityInfo INSTANCE = new HistoryEntityInfo();

    public final static Property<History> id = new Property<History>(INSTANCE, long.class, "id", "id");

    /**
     * Ordinal 1, property id 2; each later property raises both numbers by one, up to timestamp at
     * 6 and 7.
     */
    public final static Property<History> title = new Property<History>(INSTANCE, 1, 2, String.class, "title");

    public final static Property<History> url = new Property<History>(INSTANCE, 2, 3, String.class, "url");

    public final static Property<History> workId = new Property<History>(INSTANCE, 3, 4, String.class, "workId");

    public final static Property<History> thumbUrl = new Property<History>(INSTANCE, 4, 5, String.class, "thumbUrl");

    public final static Property<History> thumbCache = new Property<History>(INSTANCE, 5, 6, String.class, "thumbCache");

    /**
     * Stored as a long, like id; the other five properties are strings.
     */
    public final static Property<History> timestamp = new Property<History>(INSTANCE, 6, 7, long.class, "timestamp");

    @SuppressWarnings("unchecked")
    public final static Property<History>[] allProperties = new Property[] { id, title, url, workId, thumbUrl, thumbCache, timestamp };

    @Override
    public Class<History> getEntityClass() {
        return History.class;
    }

    @Override
    public String getEntityName() {
        return "History";
    }

    @Override
    public Property<History>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<History> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public CursorFactory<History> getCursorFactory() {
        return CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return 3;
    }
}
