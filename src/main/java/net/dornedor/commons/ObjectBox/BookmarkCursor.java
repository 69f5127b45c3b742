/*
 * Writes Bookmark objects through the native ObjectBox cursor, keying each field by a property id
 * from BookmarkEntityInfo. The store builds one cursor per transaction through Factory. put sends
 * the four strings in one native call and the date and favourite flag in a second call. It then
 * writes the returned id back into the object.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import net.dornedor.BookmarkEntityInfo;
import io.objectbox.internal.CursorFactory;

/**
 * A cursor used to access a {@link Bookmark} class.
 */
public final class BookmarkCursor extends Cursor<Bookmark> {
    /**
     * getId reads ids through this getter, which is shared with BookmarkEntityInfo.
     */
    public static final BookmarkEntityInfo.BookmarkIdGetter ID_GETTER = BookmarkEntityInfo.idGetter;

    /**
     * These are property ids, passed as each field's key in put. 0 takes the place of any of them
     * when a field is skipped.
     */
    public static final int TITLE = BookmarkEntityInfo.titleProperty.id;
    public static final int URL = BookmarkEntityInfo.urlProperty.id;
    public static final int DATE = BookmarkEntityInfo.dateProperty.id;
    public static final int WORK_ID = BookmarkEntityInfo.workIdProperty.id;
    public static final int THUMB_URL = BookmarkEntityInfo.thumbUrlProperty.id;
    public static final int FAVORITE = BookmarkEntityInfo.favoriteProperty.id;

    @Override
    public final long getId(Bookmark entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Binds the cursor to BookmarkEntityInfo.INSTANCE, the description of the Bookmark entity.
     */
    public BookmarkCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, BookmarkEntityInfo.INSTANCE, boxStoreForEntities);
    }

    public static final class Factory implements CursorFactory<Bookmark> {
        @Override
        public final Cursor<Bookmark> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new BookmarkCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long put(Bookmark b) {
        // A null field is passed with property id 0, so nothing is written for it.
        String title = b.title;
        int titleOffset = title == null ? 0 : TITLE;
        String url = b.url;
        int urlOffset = url == null ? 0 : URL;
        String workId = b.workId;
        int workIdOffset = workId == null ? 0 : WORK_ID;
        String thumbUrl = b.thumbUrl;
        int thumbUrlOffset = thumbUrl == null ? 0 : THUMB_URL;
        // Flag 1 starts the put with the four strings.
        collect400000(cursor, 0L, PUT_FLAG_FIRST, titleOffset, title, urlOffset, url, workIdOffset, workId, thumbUrlOffset, thumbUrl);
        // Flag 2 completes it: the date as epoch milliseconds, favorite as 1 or 0.
        int dateOffset = b.date == null ? 0 : DATE;
        // b.id goes only into this completing call. An id of 0 asks the store for a new one, which
        // comes back as id.
        long id = collect004000(cursor, b.id, PUT_FLAG_COMPLETE, dateOffset, dateOffset == 0 ? 0 : b.date.getTime(), FAVORITE, b.favorite ? 1L : 0L, 0, 0, 0, 0);
        // The write-back makes a second put of the same object update its stored row instead of
        // adding another.
        b.id = id;
        return id;
    }
}
