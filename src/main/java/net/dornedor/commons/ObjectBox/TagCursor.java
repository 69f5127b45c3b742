/*
 * Maps Tag objects to ObjectBox storage. Constants hold the property ids from Tag_, the Factory
 * creates a cursor per transaction and handle, and put writes a whole Tag in one collect call
 * flagged first and complete.
 */
package net.dornedor.commons.ObjectBox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * A cursor used to access a {@link Tag} class.
 */
public final class TagCursor extends Cursor {
    // Mapped constant of Tag class
    public final static Tag_.TagIdGetter ID_GETTER = Tag_.__ID_GETTER;

    /**
     * Mapped ID constants of each property of Tag class
     */
    public static final int NAME = Tag_.name.id;
    public static final int TRANSLATION = Tag_.translation.id;
    public static final int BANNED = Tag_.banned.id;
    public static final int TIMESTAMP = Tag_.timestamp.id;

    @Override
    public final long getId(Object entity) {
        return ((Tag) entity).id;
    }

    public TagCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
        super(tx, cursorHandle, Tag_.__INSTANCE, boxStoreForEntities);
    }

    public static final class Factory implements CursorFactory<Tag> {
        @Override
        public final Cursor<Tag> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TagCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    @Override
    public final long put(Object entity) {
        Tag t = ((Tag) entity);
        String name = t.name;
        // Offset 0 marks a null string, so collect leaves that property unset.
        int nameOffset = name == null ? 0 : NAME;
        String translation = t.translation;
        int translationOffset = translation == null ? 0 : TRANSLATION;
        // banned is stored in a long slot as 1 or 0, and timestamp goes in the other long slot;
        // all unused slots pass offset 0.
        long id = collect313311(cursor, t.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, nameOffset, name, translationOffset, translation, 0, null, 0, null, TIMESTAMP, t.timestamp, BANNED, t.banned ? 1L : 0L, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The returned id is copied into the tag, so a new tag with id 0 learns its assigned id.
        t.id = id;
        return id;
    }
}
