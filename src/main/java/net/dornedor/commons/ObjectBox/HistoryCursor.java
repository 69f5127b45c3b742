/*
 * Writes History objects into an ObjectBox store. put spreads the fields over two native collect
 * calls, the first opening the record and the second completing it and returning its id. Factory
 * builds one cursor per transaction and cursor handle.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;
import net.dornedor.HistoryEntityInfo;

public final class HistoryCursor extends Cursor<History> {
    public static final HistoryEntityInfo.HistoryIdGetter idGetter = HistoryEntityInfo.ID_GETTER;
    public static final int titleIndex = HistoryEntityInfo.title.id;
    public static final int urlIndex = HistoryEntityInfo.url.id;
    public static final int workIdIndex = HistoryEntityInfo.workId.id;
    public static final int thumbUrlIndex = HistoryEntityInfo.thumbUrl.id;
    public static final int thumbCacheIndex = HistoryEntityInfo.thumbCache.id;
    public static final int timestampIndex = HistoryEntityInfo.timestamp.id;

    public HistoryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HistoryEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public long getId(History entity) {
        // Returns the entity's id field directly; the getter is only checked for null, not called.
        if(idGetter==null)throw(new NullPointerException());else
            return entity.id;
    }

    @Override
    public long put(History entity) {
        String title = entity.title;
        // A null string gets property index 0, so the collect call skips that slot and the field
        // is not written.
        int titleIndex = (title!=null)?HistoryCursor.titleIndex:0;
        String url = entity.url;
        int urlIndex = (url!=null)?HistoryCursor.urlIndex:0;
        String workId = entity.workId;
        int workIdIndex = (workId!=null)?HistoryCursor.workIdIndex:0;
        String thumbUrl = entity.thumbUrl;
        int thumbUrlIndex = (thumbUrl!=null)?HistoryCursor.thumbUrlIndex:0;
        // The first batch takes up to four strings and passes id 0, because the real id only goes
        // with the completing call.
        Cursor.collect400000(this.cursor, 0l, PUT_FLAG_FIRST, titleIndex, title, urlIndex, url, workIdIndex, workId, thumbUrlIndex, thumbUrl);

        String thumbCache = entity.thumbCache;
        int thumbCacheIndex = (thumbCache!=null)?HistoryCursor.thumbCacheIndex:0;
        // The completing call carries the last string, the timestamp and entity.id, with unused
        // slots set to zero or null. An id of 0 makes ObjectBox assign a new one.
        long id = collect313311(this.cursor, entity.id, PUT_FLAG_COMPLETE, thumbCacheIndex, thumbCache, 0, null, 0, null, 0, null, timestampIndex, entity.timestamp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the id back means a later put of the same object updates its record instead of
        // adding another.
        entity.id = id;
        return id;
    }

    public static final class Factory implements CursorFactory<History> {
        @Override
        public Cursor<History> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HistoryCursor(tx, cursorHandle, boxStoreForEntities);
        } 
    }
}
