/*
 * Gives queries on Bookmark entities four short aliases for the ObjectBox properties that
 * BookmarkEntityInfo defines. Each alias is the same Property object as the original, since only
 * the reference is assigned.
 */
package net.dornedor;

import io.objectbox.Property;

import net.dornedor.commons.ObjectBox.Bookmark;

/**
 * The Bookmark properties that queries name: short names for BookmarkEntityInfo's.
 */
public final class BookmarkProperties {
    public static final Property<Bookmark> title = BookmarkEntityInfo.titleProperty;
    public static final Property<Bookmark> url = BookmarkEntityInfo.urlProperty;
    public static final Property<Bookmark> date = BookmarkEntityInfo.dateProperty;
    public static final Property<Bookmark> favorite = BookmarkEntityInfo.favoriteProperty;
}
