/*
 * Robolectric tests for HistoryActivity's list of visited pages. add() stores History entries in
 * AppConfig.historyBox, and open() builds the activity through setup() and idles. row() idles
 * again before looking up a holder, so changes made by clicks show up. The tests cover ordering
 * and day headers, the date label, tap and long-press, swipe delete and bookmark star, select
 * mode, the favourites filter, the free-user limit, and the static recordVisit. Several tests
 * change static AppConfig limits and the premium flag, so resetLimits restores them after each
 * test.
 */
package net.dornedor.commons;

import static net.dornedor.commons.ListsTesting.clickText;
import static net.dornedor.commons.ListsTesting.dayAt;
import static net.dornedor.commons.ListsTesting.idle;
import static net.dornedor.commons.ListsTesting.latestDialog;
import static net.dornedor.commons.ListsTesting.swipeOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.dornedor.AppConfig;
import net.dornedor.SiteRule;
import net.dornedor.ImageDownloader;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.History;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    // Recording an artwork page asks the picture site for its details: its stand-in answers.
    @Rule
    public final SiteRule rule = new SiteRule();


    @After
    public void resetLimits() {
        // These values are static and shared across tests. Without resetting them, a lowered limit
        // or premium = true would change the results of later tests.
        AppConfig.historyLimit = 1000;
        AppConfig.freeLimit = 100;
        AppConfig.premium = false;
    }

    private static History add(String title, String workId, long timestamp) {
        // The URL is the site root plus the title, so a test can predict what a row returns:
        // "page" gives the URL checked in the tap and copy tests. workId "-1" marks a non-artwork
        // page, and any other id, such as "77", marks an artwork.
        History history = new History("https://www.pixiv.net/" + title);
        history.title = title;
        history.workId = workId;
        history.timestamp = timestamp;
        AppConfig.historyBox.put(history);
        return history;
    }

    private static HistoryActivity open() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        return activity;
    }

    private static HistoryActivity.HistoryAdapter.ItemViewHolder row(HistoryActivity activity, int position) {
        idle();
        // Returns null if the row is not laid out.
        return (HistoryActivity.HistoryAdapter.ItemViewHolder) activity.historyList.findViewHolderForAdapterPosition(position);
    }

    private static void menu(HistoryActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the item's action just as a click would, then idles so the dialogs it opens are
        // showing.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        // Reads the box directly, so it shows what was really deleted, independent of the adapter.
        for (History history : AppConfig.historyBox.getAll()) titles.add(history.title);
        return titles;
    }

    @Test
    public void listsNewestFirstWithOneHeaderPerDayAndTodaysLabel() {
        // dayAt takes days back and then an hour, as the label tests confirm: dayAt(3, 9) reads as
        // 3 days ago. The two entries from today share one header, and "older" starts its own.
        add("older", "-1", dayAt(3, 9));
        add("second", "-1", dayAt(0, 9));
        add("newest", "-1", dayAt(0, 10));
        HistoryActivity activity = open();

        assertEquals("newest", row(activity, 0).titleText.getText().toString());
        assertEquals("second", row(activity, 1).titleText.getText().toString());
        assertEquals("older", row(activity, 2).titleText.getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0).dateHeader.getVisibility());
        assertEquals(View.GONE, row(activity, 1).dateHeader.getVisibility());
        assertEquals(View.VISIBLE, row(activity, 2).dateHeader.getVisibility());
        String today = DateFormat.getDateInstance().format(dayAt(0, 10));
        // The label takes the newest row's date, prefixed with the "today" text.
        assertEquals(activity.getString(R.string.today_date_label_text) + today, activity.dateLabel.getText().toString());
    }

    @Test
    public void dateLabelCountsCalendarDaysAndFallsBackWithoutRows() {
        add("older", "-1", dayAt(3, 9));
        HistoryActivity activity = open();
        // Three days back is reported as "3" plus the suffix, then the formatted date.
        assertEquals("3" + activity.getString(R.string.days_ago_suffix) + DateFormat.getDateInstance().format(dayAt(3, 9)),
                activity.dateLabel.getText().toString());

        // With every entry removed and the screen reopened, there is no row to date, so the
        // default label shows.
        AppConfig.historyBox.remove(AppConfig.historyBox.getAll());
        activity = open();
        assertEquals(activity.getString(R.string.default_date_label_text), activity.dateLabel.getText().toString());
    }

    @Test
    public void tappingARowReturnsItsUrlAndTheArrowJustCloses() {
        add("page", "-1", dayAt(0, 9));
        HistoryActivity activity = open();
        row(activity, 0).itemContainer.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A tap returns the row's URL in the "u" extra with RESULT_OK, and finishes.
        assertEquals("https://www.pixiv.net/page", shadowOf(activity).getResultIntent().getStringExtra("u"));
        assertTrue(activity.isFinishing());

        activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar. The navigation arrow is one of them, and
        // clicking it finishes with RESULT_CANCELED and no URL.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void longPressOffersCopyingTheUrl() {
        add("page", "-1", dayAt(0, 9));
        HistoryActivity activity = open();
        row(activity, 0).itemContainer.performLongClick();
        // A long press opens a dialog whose copy_url option puts the page URL on the clipboard.
        clickText(latestDialog(), activity.getString(R.string.copy_url));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.pixiv.net/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void swipeDeleteRemovesTheRecordItsThumbnailAndTheRow() throws Exception {
        History first = add("first", "-1", dayAt(0, 10));
        add("second", "-1", dayAt(0, 9));
        first.thumbCache = "abc";
        AppConfig.historyBox.put(first);
        // thumbCache names the cached file through ImageDownloader.getCachedFile. createNewFile
        // must return true, so the file cannot already exist. The assertions show that deleting
        // the row also deletes the file.
        File cached = ImageDownloader.getCachedFile("abc", RuntimeEnvironment.getApplication().getCacheDir());
        assertTrue(cached.createNewFile());
        HistoryActivity activity = open();

        swipeOpen(row(activity, 0).swipeLayout);
        row(activity, 0).deleteButton.performClick();
        idle();
        assertEquals(List.of("second"), storedTitles());
        assertEquals(1, activity.adapter.getItemCount());
        assertFalse(cached.exists());
    }

    @Test
    public void swipeStarAddsThenRemovesTheBookmarkAndKeepsOneRowOpen() {
        add("first", "-1", dayAt(0, 10));
        add("second", "-1", dayAt(0, 9));
        HistoryActivity activity = open();
        HistoryActivity.HistoryAdapter.ItemViewHolder row = row(activity, 0);

        swipeOpen(row.swipeLayout);
        // Opening a swipe layout records it as the activity's openSwipeLayout, and opening row 1
        // replaces it. Only one row is tracked as open.
        assertSame(row.swipeLayout, activity.openSwipeLayout);
        row.bookmarkButton.performClick();
        Bookmark bookmark = activity.adapter.findBookmark("https://www.pixiv.net/first");
        // The first star click creates a Bookmark for the row's URL, using the row's title.
        assertEquals("first", bookmark.title);

        swipeOpen(row(activity, 1).swipeLayout);
        assertSame(row(activity, 1).swipeLayout, activity.openSwipeLayout);
        swipeOpen(row.swipeLayout);
        // Once the row is bookmarked, its star shows the solid drawable, and a second click
        // removes the bookmark.
        assertEquals(R.drawable.ic_star_solid, shadowOf(row.bookmarkButton.getDrawable()).getCreatedFromResId());
        row.bookmarkButton.performClick();
        assertNull(activity.adapter.findBookmark("https://www.pixiv.net/first"));
    }

    @Test
    public void selectModeClearsOnlyTheSelectedRowsAndBackLeavesIt() {
        add("a", "-1", dayAt(0, 10));
        add("b", "-1", dayAt(0, 9));
        add("c", "-1", dayAt(0, 8));
        HistoryActivity activity = open();
        menu(activity, R.id.selectAction);
        // In select mode every row shows a checkbox. Tapping the row toggles its selection instead
        // of returning a URL, which is why the activity is not finishing.
        assertEquals(View.VISIBLE, row(activity, 0).checkBox.getVisibility());
        row(activity, 0).itemContainer.performClick();
        row(activity, 2).checkBox.performClick();
        assertFalse(activity.isFinishing());

        menu(activity, R.id.clearhistory);
        clickText(latestDialog(), activity.getString(R.string.delete));
        // Only the selected "a" and "c" were deleted, and "b" is left in the box and the list.
        assertEquals(List.of("b"), storedTitles());
        assertEquals(1, activity.adapter.getItemCount());

        // Back leaves select mode without finishing the activity. After that, clearhistory deletes
        // every entry.
        activity.onBackPressed();
        assertFalse(activity.selectionMode);
        assertFalse(activity.isFinishing());
        menu(activity, R.id.clearhistory);
        clickText(latestDialog(), activity.getString(R.string.delete));
        assertTrue(storedTitles().isEmpty());
    }

    @Test
    public void favouritesFilterIsForPremiumOnly() {
        add("work", "77", dayAt(0, 10));
        add("page", "-1", dayAt(0, 9));
        HistoryActivity activity = open();
        menu(activity, R.id.favFilter);
        // For a free user the filter changes nothing: both rows stay, and a dialog offers donate,
        // which sets a result URL.
        assertEquals(2, activity.adapter.getItemCount());
        clickText(latestDialog(), activity.getString(R.string.donate));
        assertEquals("pxvr://prem-act/", shadowOf(activity).getResultIntent().getStringExtra("u"));

        AppConfig.premium = true;
        activity = open();
        menu(activity, R.id.favFilter);
        // With premium, the filter keeps only the entry that has a real workId, "work".
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals("work", activity.adapter.getItem(0).title);
        // Off again: every loaded entry is back, the oldest one too.
        menu(activity, R.id.favFilter);
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void overTheLimitFreeUsersGetTheNoticeAndTheNewestRows() {
        AppConfig.historyLimit = 2;
        AppConfig.freeLimit = 1;
        // With historyLimit 2, only two of the three entries are shown. A free user also sees the
        // premium_hint_lists notice formatted with freeLimit 1 and historyLimit 2.
        add("a", "-1", dayAt(0, 10));
        add("b", "-1", dayAt(0, 9));
        add("c", "-1", dayAt(0, 8));
        HistoryActivity activity = open();
        assertEquals(2, activity.adapter.getItemCount());
        String notice = String.format(activity.getString(R.string.premium_hint_lists), 1, 2);
        assertNotNull(ListsTesting.findText(latestDialog().getWindow().getDecorView(), notice));

        // Resetting the dialogs makes assertNull check only what the premium open shows. Premium
        // users still get historyLimit rows but no notice.
        ShadowDialog.reset();
        AppConfig.premium = true;
        activity = open();
        assertEquals(2, activity.adapter.getItemCount());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recordVisitWritesAPageOnceAndSkipsOtherSchemes() {
        // An artwork URL takes its id, 123, as workId. Passing the previous visit with the same
        // URL updates that record's title and returns it instead of writing a new one. about:blank
        // is skipped and returns the previous visit. A null title falls back to the URL, with
        // workId "-1". The result is two stored entries.
        History visit = HistoryActivity.recordVisit(null, "Art", "https://www.pixiv.net/artworks/123");
        assertEquals("123", visit.workId);
        assertSame(visit, HistoryActivity.recordVisit(visit, "Art, again", "https://www.pixiv.net/artworks/123"));
        assertSame(visit, HistoryActivity.recordVisit(visit, "Blank", "about:blank"));
        HistoryActivity.recordVisit(visit, null, "https://www.pixiv.net/");

        List<History> stored = AppConfig.historyBox.getAll();
        assertEquals(2, stored.size());
        assertEquals("Art, again", stored.get(0).title);
        assertEquals("https://www.pixiv.net/", stored.get(1).title);
        assertEquals("-1", stored.get(1).workId);
    }
}
