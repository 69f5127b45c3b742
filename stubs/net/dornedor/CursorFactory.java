// Stand-in for ObjectBox's io.objectbox.internal.CursorFactory, under the name the app's files use.
package net.dornedor;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> {
    Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore);
}
