// Stand-in for ObjectBox's io.objectbox.BoxStore: ObjectBox's native library is not served for every
// platform the tests run on, so this in-memory store takes its place. It keeps every entity as a
// record of property id -> value, written by the app's generated cursors through Cursor's collect
// calls; nothing is written to disk, but a store opened again on the same directory in the same
// process finds the data it held, as ObjectBox finds its files.
package io.objectbox;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.objectbox.exception.DbException;

import net.dornedor.BookmarkEntityInfo;
import net.dornedor.HistoryEntityInfo;
import net.dornedor.ResourceEntityInfo;
import net.dornedor.commons.ObjectBox.Download_;
import net.dornedor.commons.ObjectBox.OpLog_;
import net.dornedor.commons.ObjectBox.Tag_;

public class BoxStore {
    /** The app's model: the entities ObjectBox would have generated it from. */
    private static final EntityInfo<?>[] MODEL = {
            HistoryEntityInfo.INSTANCE, BookmarkEntityInfo.INSTANCE, ResourceEntityInfo.INSTANCE,
            Download_.__INSTANCE, Tag_.__INSTANCE, OpLog_.__INSTANCE};

    /** The data of each directory opened in this process, by its path. */
    private static final Map<String, Map<Class<?>, Box<?>>> OPENED = new HashMap<>();

    private final Map<Class<?>, Box<?>> boxes;

    /** Held by the one write transaction at a time; readers never wait for it. */
    final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Opens a store in the given directory, creating it if needed.
     *
     * @throws DbException when the directory cannot be created
     */
    public BoxStore(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new DbException("Could not open the store in " + directory);
        synchronized (OPENED) {
            boxes = OPENED.computeIfAbsent(directory.getAbsolutePath(), path -> {
                Map<Class<?>, Box<?>> opened = new HashMap<>();
                for (EntityInfo<?> info : MODEL)
                    opened.put(info.getEntityClass(), new Box<>(this, info));
                return opened;
            });
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null)
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        return box;
    }
}
