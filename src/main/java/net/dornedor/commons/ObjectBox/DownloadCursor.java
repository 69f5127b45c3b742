/*
 * Maps Download objects to ObjectBox storage. The static constants hold each property's id from
 * Download_, and the Factory builds one cursor per transaction and cursor handle. put writes one
 * object through a chain of collect calls: the first carries PUT_FLAG_FIRST and the last carries
 * PUT_FLAG_COMPLETE, so the calls must stay in that order. Only the last call receives the
 * object's id and returns the stored id, which put writes back into the object.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * A cursor used to access a {@link Download} class.
 */
public final class DownloadCursor extends Cursor {
    // Mapped constant of Download class
    public final static Download_.DownloadIdGetter ID_GETTER = Download_.__ID_GETTER;

    /**
     * Mapped ID constants of each property of Download class
     */
    public static final int TITLE = net.dornedor.commons.ObjectBox.Download_.title.id;
    public static final int URL = net.dornedor.commons.ObjectBox.Download_.url.id;
    public static final int REF_URL = net.dornedor.commons.ObjectBox.Download_.refUrl.id;
    public static final int WORK_ID = net.dornedor.commons.ObjectBox.Download_.workId.id;
    public static final int PIC_ID = net.dornedor.commons.ObjectBox.Download_.picId.id;
    public static final int FILE_PATH = net.dornedor.commons.ObjectBox.Download_.filePath.id;
    public static final int ACTION = net.dornedor.commons.ObjectBox.Download_.action.id;
    public static final int TIMESTAMP = net.dornedor.commons.ObjectBox.Download_.timestamp.id;
    public static final int STATUS = net.dornedor.commons.ObjectBox.Download_.status.id;
    public static final int TYPE = net.dornedor.commons.ObjectBox.Download_.type.id;
    public static final int COOKIE_INFO = net.dornedor.commons.ObjectBox.Download_.cookieInfo.id;
    public static final int TOTAL_SIZE = net.dornedor.commons.ObjectBox.Download_.totalSize.id;
    public static final int FINISHED_SIZE = net.dornedor.commons.ObjectBox.Download_.finishedSize.id;
    public static final int TAGS = net.dornedor.commons.ObjectBox.Download_.tags.id;

    @Override
    public final long getId(Object entity) {
        return ((Download)entity).id;
    }

    public DownloadCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, Download_.__INSTANCE, boxStoreForEntities);
    }

    public static final class Factory implements CursorFactory<Download> {
        @Override
        public final Cursor<Download> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DownloadCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long put(Object entity) {
        Download d = ((Download)entity);
        long[] tags = d.tags;
        // An offset of 0 tells collect to skip the slot, so a null array is left unset rather than
        // written; the same rule applies to every string field below.
        int tagsOffset = tags == null ? 0 : TAGS;
        collectLongArray(cursor, 0L, PUT_FLAG_FIRST, tagsOffset, tags);
        String title = d.title;
        int titleOffset = title == null ? 0 : TITLE;
        String url = d.url;
        int urlOffset = url == null ? 0 : URL;
        String refUrl = d.refUrl;
        int refUrlOffset = refUrl == null ? 0 : REF_URL;
        String workId = d.workId;
        int workIdOffset = workId == null ? 0 : WORK_ID;
        // Intermediate calls pass id 0L and no flags; the object's real id is supplied only on the
        // completing call below.
        collect400000(cursor, 0L, 0, titleOffset, title, urlOffset, url, refUrlOffset, refUrl, workIdOffset, workId);
        String filePath = d.filePath;
        int filePathOffset = filePath == null ? 0 : FILE_PATH;
        String cookieInfo = d.cookieInfo;
        int cookieInfoOffset = cookieInfo == null ? 0 : COOKIE_INFO;
        // Unused string and numeric slots are filled with offset 0 and placeholder values so they
        // are ignored.
        collect313311(cursor, 0L, 0, filePathOffset, filePath, cookieInfoOffset, cookieInfo, 0, null, 0, null, TIMESTAMP, d.timestamp, TOTAL_SIZE, d.totalSize, FINISHED_SIZE, d.finishedSize, PIC_ID, d.picId, ACTION, d.action, STATUS, d.status, 0, 0.0F, 0, 0.0);

        // type is the only property left for this last call. With a d.id of 0, ObjectBox creates a
        // new object; otherwise it overwrites the one with that id.
        long id = collect004000(cursor, d.id, PUT_FLAG_COMPLETE, TYPE, d.type, 0, 0, 0, 0, 0, 0);
        d.id = id;
        return id;
    }
}
