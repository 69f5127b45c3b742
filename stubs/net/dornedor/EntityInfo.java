// Stand-in for ObjectBox's io.objectbox.EntityInfo, under the name the app's files use (see
// io.objectbox.BoxStore): what the store knows of an entity class.
package net.dornedor;

public interface EntityInfo<T> {
    Class<T> getEntityClass();

    String getEntityName();

    /** The id property and every stored field. */
    Property<T>[] getAllProperties();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();

    int getEntityId();
}
