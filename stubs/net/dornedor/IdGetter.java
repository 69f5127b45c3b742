// Stand-in for ObjectBox's io.objectbox.internal.IdGetter, under the name the app's files use.
package net.dornedor;

public interface IdGetter<T> {
    long getId(T object);
}
