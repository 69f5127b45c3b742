// Stand-in for the part of ObjectBox's io.objectbox.Property that queries use, under the name the
// app's files use; Property implements it.
package net.dornedor;

public interface EntityProperty<T> {
    /** The property id, the key of the property's value in a stored record. */
    int getId();
}
