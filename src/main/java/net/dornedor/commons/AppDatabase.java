package net.dornedor.commons;

import io.objectbox.Box;

import net.dornedor.commons.ObjectBox.Download;

/** The download screen's view of the app's database, handed over by App. */
public final class AppDatabase {
    public static Box<Download> downloadBox;

    private AppDatabase() {
    }
}
