/*
 * Runs the app's ObjectBox entities through the queries the screens build, each on a store opened
 * in a fresh temporary folder. History covers descending order, a filtered page and clearing
 * through a writer cursor. Bookmark covers exact-URL lookup, update by put, case-insensitive title
 * search and removal. Download covers a limited newest-first list, filters, re-put and bulk
 * removal. The last two tests show that a writer released without commit changes nothing, and that
 * puts from concurrent threads get distinct ids.
 */
package net.dornedor.commons.ObjectBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dornedor.BookmarkProperties;
import net.dornedor.HistoryEntityInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stores the screens use, through the app's entities and cursors and the screens' queries. */
public class StoreTest {
    /**
     * JUnit deletes the folder after each test. Because newFolder("db") fails if the folder
     * already exists, store() can be called only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call opens a new store. The tests never close it and leave that to the folder cleanup.
     */
    private BoxStore store() throws Exception {
        return new BoxStore(folder.newFolder("db"));
    }

    private static History history(String url, String workId, long timestamp) {
        History h = new History(url);
        h.workId = workId;
        h.timestamp = timestamp;
        return h;
    }

    private static List<String> urls(List<History> list) {
        List<String> urls = new ArrayList<>();
        for (History h : list) urls.add(h.url);
        return urls;
    }

    @Test
    public void historyIsListedNewestFirstFilteredAndCleared() throws Exception {
        Box<History> box = store().boxFor(History.class);
        History old = history("u1", "-1", 100);
        box.put(old);
        box.put(history("u2", "7", 300));
        box.put(history("u3", "8", 200));
        // put writes the assigned id back into the object, so it is no longer 0.
        assertNotEquals(0, old.id);

        // Flag 1 is ObjectBox's DESCENDING. Timestamps 300, 200 and 100 give u2, u3, u1.
        List<History> all = box.query().order(HistoryEntityInfo.timestamp, 1).build().find();
        assertEquals(List.of("u2", "u3", "u1"), urls(all));
        assertEquals("7", all.get(0).workId);

        // Favourites (HistoryActivity): works only, newer than the oldest entry loaded.
        List<History> favourites = box.query().notEqual(HistoryEntityInfo.workId, "-1")
                .order(HistoryEntityInfo.timestamp, 1).greater(HistoryEntityInfo.timestamp, 200).build().find();
        // u1 is dropped by its workId of "-1", and u3 is dropped because greater is strict: its
        // timestamp of 200 is not above 200. Only u2, at 300, remains.
        assertEquals(List.of("u2"), urls(favourites));

        // remove returns true only when a record with that id existed.
        assertTrue(box.remove(old.id));
        assertEquals(2, box.count());
        Cursor<History> cursor = box.writerCursor();
        try {
            // deleteAll takes effect only on commitWriter. The releaseWriter in finally always
            // runs, whether or not the commit happened.
            cursor.deleteAll();
            box.commitWriter(cursor);
        } finally {
            box.releaseWriter(cursor);
        }
        assertEquals(0, box.count());
    }

    @Test
    public void bookmarksAreFoundByUrlSearchedAndRemoved() throws Exception {
        Box<Bookmark> box = store().boxFor(Bookmark.class);
        Bookmark cats = new Bookmark("Cats", "https://a/cats");
        cats.date = new Date(1000);
        cats.favorite = true;
        cats.workId = "42";
        box.put(cats);
        Bookmark dogs = new Bookmark("Dogs and CATS", "https://a/dogs");
        dogs.date = new Date(2000);
        box.put(dogs);

        // Rename (MainActivity): found by exact URL, the put updates the same record.
        Bookmark found = box.query().equal(BookmarkProperties.url, "https://a/cats").build().findFirst();
        // The URL query returns the same record with all its stored fields, not a copy under a new
        // id.
        assertEquals(cats.id, found.id);
        assertEquals(new Date(1000), found.date);
        assertEquals("42", found.workId);
        found.title = "Kittens";
        box.put(found);
        // Putting the loaded record again updates it in place, so the count stays 2.
        assertEquals(2, box.count());
        assertEquals("Kittens", box.query().equal(BookmarkProperties.url, "https://a/cats").build().find().get(0).title);
        // equal on a string is case-sensitive here, so a URL that differs only in case finds
        // nothing.
        assertNull(box.query().equal(BookmarkProperties.url, "https://a/CATS").build().findFirst());

        // Search (BookmarkActivity): title contains, any case, newest first; favourites only.
        List<Bookmark> search = box.query().contains(BookmarkProperties.title, "cat").order(BookmarkProperties.date, 1).build().find();
        // contains ignores case. After the rename, only "Dogs and CATS" contains "cat", because
        // "Kittens" does not.
        assertEquals(1, search.size());
        assertEquals(dogs.id, search.get(0).id);
        // Only the first bookmark was marked favorite.
        List<Bookmark> favourites = box.query().equal(BookmarkProperties.favorite, true).order(BookmarkProperties.date, 1).build().find();
        assertEquals(1, favourites.size());
        assertTrue(favourites.get(0).favorite);

        // Un-star (HistoryActivity) through a writer cursor; the JS bridge removes by list index.
        Cursor<Bookmark> cursor = box.writerCursor();
        try {
            // The cursor deletes by the id it reads from the entity, and the delete counts only
            // after commitWriter.
            cursor.deleteEntity(cursor.getId(found));
            box.commitWriter(cursor);
        } finally {
            box.releaseWriter(cursor);
        }
        List<Bookmark> all = box.getAll();
        assertEquals(1, all.size());
        // The remaining record is removed by entity rather than by id.
        box.remove(all.get(0));
        assertEquals(0, box.count());
    }

    private static Download download(String title, int status, long timestamp) {
        Download d = new Download();
        d.title = title;
        d.status = status;
        d.timestamp = timestamp;
        return d;
    }

    @Test
    public void downloadsAreFilteredLimitedAndRemoved() throws Exception {
        Box<Download> box = store().boxFor(Download.class);
        Download done = download("Sunset.png", Download.DONE, 10);
        // A long array field, checked below to come back from the store intact.
        done.tags = new long[] {3, 4};
        box.put(done);
        Download running = download("sunrise.jpg", Download.IN_PROGRESS, 30);
        box.put(running);
        box.put(download("moon.jpg", Download.FAILED, 20));
        box.put(download("undated.jpg", Download.FAILED, 0));

        // The list (DownloaderActivity): timestamp > 0, newest first, limited.
        List<Download> newest = box.query().order(Download_.timestamp, 1).greater(Download_.timestamp, 0L).build().find(0, 2);
        assertEquals(List.of(running.id, 3L), List.of(newest.get(0).id, newest.get(1).id));
        // The offset and limit only shape the result; all four records are still stored.
        assertEquals(4, box.count());

        // notEqual DONE drops Sunset.png. Of the other three, only the running record matches
        // "SUN".
        List<Download> unfinished = box.query().notEqual(Download_.status, Download.DONE).contains(Download_.name, "SUN").build().find();
        assertEquals(1, unfinished.size());
        assertEquals(running.id, unfinished.get(0).id);
        Download stored = box.query().equal(Download_.status, 2L).build().findFirst();
        assertEquals("Sunset.png", stored.title);
        // The tags array survives the store round trip unchanged.
        assertArrayEquals(new long[] {3, 4}, stored.tags);

        // A stale running record is reset and stored again; the notification finds it by id.
        running.status = Download.FAILED;
        // The object still carries its id, so this put overwrites the stored record instead of
        // adding one.
        box.put(running);
        Download byId = box.query().equal(Download_.id, running.id).build().findFirst();
        assertEquals(Download.FAILED, byId.status);

        // Three records are FAILED by now: running after its reset, moon and undated. Removing
        // them leaves only the done record.
        box.remove(box.query().equal(Download_.status, Download.FAILED).build().find());
        assertEquals(List.of(done.id), List.of(box.getAll().get(0).id));
    }

    @Test
    public void aWriterReleasedWithoutCommitChangesNothing() throws Exception {
        Box<History> box = store().boxFor(History.class);
        box.put(history("u", null, 1));
        Cursor<History> cursor = box.writerCursor();
        try {
            // The delete is never committed, so releasing the writer throws it away and the count
            // stays 1.
            cursor.deleteAll();
        } finally {
            box.releaseWriter(cursor);
        }
        assertEquals(1, box.count());
    }

    @Test
    public void putsFromSeveralThreadsGetDistinctIds() throws Exception {
        Box<History> box = store().boxFor(History.class);
        // Four threads add to this set at once, so it has to be synchronized.
        Set<Long> ids = Collections.synchronizedSet(new HashSet<>());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                // put returns the new id. Collecting the ids into a set shows whether any id was
                // handed out twice.
                for (int i = 0; i < 100; i++) ids.add(box.put(history("u", null, i)));
            });
            threads.add(thread);
            thread.start();
        }
        // The join waits for all 400 puts before anything is counted.
        for (Thread thread : threads) thread.join();
        // 4 threads × 100 puts. 400 distinct ids and 400 records mean no id was reused and no put
        // was lost.
        assertEquals(400, ids.size());
        assertEquals(400, box.count());
    }
}
