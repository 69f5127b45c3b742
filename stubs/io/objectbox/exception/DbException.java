// Stand-in for ObjectBox's io.objectbox.exception.DbException (see io.objectbox.BoxStore).
package io.objectbox.exception;

/** Thrown when the store cannot do what was asked, e.g. when it cannot be opened. */
public class DbException extends RuntimeException {
    public DbException(String message) {
        super(message);
    }
}
