/*
 * Drives BookmarkActivity under Robolectric, with bookmarks put straight into
 * AppState.bookmarkBox. The tests cover date order and day headers, the one-time tip, title
 * search, the favourites filter and its unlock gate, selection and clearing, the grouping toggle,
 * row tap, long press and the swipe menu, and cached thumbnails. open builds the activity, runs
 * pending work and resets Robolectric's dialog record, so a test sees only dialogs it causes. row
 * idles before fetching a view holder, so the list has laid out. featuresUnlocked is static and
 * some tests set it, so lock clears it after every test.
 */
package net.dornedor.commons;

import static net.dornedor.commons.ListsTesting.clickText;
import static net.dornedor.commons.ListsTesting.dayAt;
import static net.dornedor.commons.ListsTesting.idle;
import static net.dornedor.commons.ListsTesting.latestDialog;
import static net.dornedor.commons.ListsTesting.swipeOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dornedor.commons.ObjectBox.Bookmark;

import org.junit.After;
import org.junit.Test;
import io.objectbox.Box;
import net.dornedor.commons.ObjectBox.OpLog;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

    @After
    public void lock() {
        AppState.featuresUnlocked = false;
    }

    private static Bookmark add(String title, long date, boolean favorite) {
        // The URL is the site root followed by the title, which the row-tap test checks as
        // ".../a".
        Bookmark bookmark = new Bookmark(title, "https://www.pixiv.net/" + title);
        bookmark.date = new Date(date);
        bookmark.favorite = favorite;
        AppState.bookmarkBox.put(bookmark);
        return bookmark;
    }

    private static BookmarkActivity open() {
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        idle();
        // Drops dialogs shown while opening, such as the tip, so a later latestDialog or
        // getLatestDialog refers to the test's own action.
        ShadowDialog.reset();
        return activity;
    }

    private static BookmarkActivity.BookmarkAdapter.BookmarkViewHolder row(BookmarkActivity activity, int position) {
        idle();
        // Returns null if the row is not laid out.
        return (BookmarkActivity.BookmarkAdapter.BookmarkViewHolder) activity.binding.list.findViewHolderForAdapterPosition(position);
    }

    private static MenuItem item(BookmarkActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void menu(BookmarkActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static List<String> titles(BookmarkActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : activity.adapter.bookmarks) titles.add(bookmark.title);
        return titles;
    }

    private static List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : AppState.bookmarkBox.getAll()) titles.add(bookmark.title);
        return titles;
    }

    @Test
    public void listsByDateWithDayHeadersAndTheTipOnce() {
        add("older", dayAt(3, 9), false);
        add("second", dayAt(0, 9), false);
        add("newest", dayAt(0, 10), false);
        // The first opening shows the tip, which OK dismisses. The second opening must show no
        // dialog.
        BookmarkActivity first = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        idle();
        clickText(latestDialog(), first.getString(R.string.ok));
        BookmarkActivity activity = open();
        assertNull(ShadowDialog.getLatestDialog());

        // Newest first: today at 10, today at 9, then the bookmark from dayAt(3, 9).
        assertEquals(List.of("newest", "second", "older"), titles(activity));
        // The info container shows only on the first row of each day. Row 1 shares row 0's day, so
        // it is hidden, while row 2 starts another day.
        assertEquals(View.VISIBLE, row(activity, 0).infoContainer.getVisibility());
        assertEquals(View.GONE, row(activity, 1).infoContainer.getVisibility());
        assertEquals(View.VISIBLE, row(activity, 2).infoContainer.getVisibility());
        // The header is the today label followed by the newest bookmark's formatted date.
        assertEquals(activity.getString(R.string.ud_today) + DateFormat.getDateInstance().format(dayAt(0, 10)),
                activity.binding.header.getText().toString());
    }

    @Test
    public void searchFiltersByTitle() {
        add("Cats", dayAt(0, 10), false);
        add("Dogs", dayAt(0, 9), false);
        BookmarkActivity activity = open();
        ((SearchView) item(activity, R.id.action_search).getActionView()).setQuery("cat", false);
        assertEquals(List.of("Cats"), titles(activity));
    }

    @Test
    public void favouritesNeedUnlockedFeatures() {
        add("liked", dayAt(0, 10), true);
        add("other", dayAt(0, 9), false);
        BookmarkActivity activity = open();
        // While locked, choosing the filter leaves both rows and shows the gate dialog. Its OK
        // starts PremiumActivity.
        menu(activity, R.id.action_sync);
        assertEquals(2, titles(activity).size());
        clickText(latestDialog(), activity.getString(R.string.ok));
        assertEquals("net.dornedor.commons.PremiumActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppState.featuresUnlocked = true;
        activity = open();
        menu(activity, R.id.action_sync);
        // Once unlocked, only the favourite remains, and the item's title names the filter now in
        // use.
        assertEquals(List.of("liked"), titles(activity));
        assertEquals(activity.getString(R.string.favoritesOnly), item(activity, R.id.action_sync).getTitle().toString());
    }

    @Test
    public void clearDeletesOnlyTheSelectedRowsThenEverythingShown() throws Exception {
        // "gbd" is set before opening. The op-log checks at the end depend on it.
        AppState.putValue("gbd", true);
        add("a", dayAt(0, 10), false);
        add("b", dayAt(0, 9), false);
        add("c", dayAt(0, 8), false);
        BookmarkActivity activity = open();
        menu(activity, R.id.action_select);
        // Selects row 0 by its checkbox and row 2 by tapping the row in selection mode, leaving
        // "b" unselected.
        row(activity, 0).checkBox.performClick();
        row(activity, 2).itemView.findViewById(R.id.row_layout).performClick();
        menu(activity, R.id.action_clear);
        clickText(latestDialog(), activity.getString(R.string.ok));
        // The store and the shown list agree after the deletion.
        assertEquals(List.of("b"), storedTitles());
        assertEquals(List.of("b"), titles(activity));

        // Back leaves selection mode rather than finishing the screen.
        activity.onBackPressed();
        assertFalse(activity.selectionMode);
        assertFalse(activity.isFinishing());
        // With nothing selected, clear deletes every row shown, here only "b".
        menu(activity, R.id.action_clear);
        clickText(latestDialog(), activity.getString(R.string.ok));
        // With grouping on, the deletions are queued in the op log and stay deleted.
        Box<OpLog> log = AppState.boxStore.boxFor(OpLog.class);
        // Op-log entries may land after the click returns, so this polls for up to 100 × 20 ms = 2
        // s.
        for (int i = 0; i < 100 && log.count() < 3; i++) Thread.sleep(20);
        // Three entries: "a" and "c" from the first clear, and "b" from the second.
        assertEquals(3, log.count());
        assertEquals("bookmark_deleted", log.getAll().get(0).type);
        assertTrue(storedTitles().isEmpty());
    }

    @Test
    public void groupingToggleIsKept() {
        add("a", dayAt(0, 10), false);
        BookmarkActivity activity = open();
        menu(activity, R.id.action_grouping);
        assertTrue(AppState.isGroupedByDay());
        assertEquals(activity.getString(R.string.groupByDay), item(activity, R.id.action_grouping).getTitle().toString());
        assertTrue(open().groupedByDay);
    }

    @Test
    public void rowTapOpensThePageLongPressSelectsAndMoreMarksAFavourite() {
        add("a", dayAt(0, 10), false);
        add("b", dayAt(0, 9), false);
        BookmarkActivity activity = open();
        // Swiping the row open shows its more button.
        swipeOpen(row(activity, 0).swipeLayout);
        row(activity, 0).itemView.findViewById(R.id.btn_more).performClick();
        clickText(latestDialog(), activity.getString(R.string.favorite_add));
        assertTrue(AppState.bookmarkBox.getAll().get(0).favorite);

        // A long press enters selection mode and selects that row.
        row(activity, 1).itemView.findViewById(R.id.row_layout).performLongClick();
        idle();
        assertTrue(activity.selectionMode);
        assertEquals(1, activity.adapter.selectedItems.size());
        assertEquals("b", activity.adapter.selectedItems.get(0).title);

        // Leaves selection mode, so the next tap opens the page instead of selecting.
        activity.onBackPressed();
        row(activity, 0).itemView.findViewById(R.id.row_layout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.pixiv.net/a", opened.getDataString());
        // Opening a page also finishes the bookmark screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thumbnailsLoadFromTheCacheOnlyWithUnlockedFeatures() throws Exception {
        Bookmark work = add("work", dayAt(0, 10), false);
        work.workId = "5";
        // Nothing serves this address, so a thumbnail that shows must come from the cache.
        work.thumbUrl = "http://127.0.0.1:9/none.png";
        AppState.bookmarkBox.put(work);
        // The cache file is keyed by the work id "5".
        File cached = ThumbnailLoader.cacheFile(RuntimeEnvironment.getApplication().getCacheDir(), "5");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // A 4 × 4 PNG. Its width is checked once it is shown.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BookmarkActivity activity = open();
        // While features are locked no thumbnail load starts.
        assertNull(row(activity, 0).pendingThumbFuture);

        AppState.featuresUnlocked = true;
        activity = open();
        // Waits up to 10 s for the load. A width of 4 then shows the image came from the cached
        // file.
        row(activity, 0).pendingThumbFuture.get(10, TimeUnit.SECONDS);
        assertEquals(4, ((BitmapDrawable) row(activity, 0).thumbImage.getDrawable()).getBitmap().getWidth());
    }
}
