/*
 * Checks that list rows show thumbnails of visited or bookmarked artworks, using artworks from
 * SiteRule's picture site. thumbnailWidth reads the width of a row image's bitmap, or -1 when the
 * drawable is not a BitmapDrawable, and the tests wait for 120 or -1 because the images load
 * asynchronously. The first test covers history rows, a cache miss and a late download; the second
 * covers bookmarks made from the main menu and from history's star. lock() resets the static
 * AppState.featuresUnlocked flag, which the second test's membership sets.
 */
package net.dornedor.commons;

import static net.dornedor.SiteRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.dornedor.AppConfig;
import net.dornedor.ImageDownloader;
import net.dornedor.SiteRule;
import net.dornedor.commons.ObjectBox.History;
import net.dornedor.stub.BackendServer;
import net.dornedor.stub.PictureSite;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Thumbnails fetched from the picture site's stand-in (artwork "100"). */
@RunWith(RobolectricTestRunner.class)
public class ListThumbnailsTest {
    @Rule
    public final SiteRule site = new SiteRule();

    @After
    public void lock() {
        AppState.featuresUnlocked = false;
    }

    private static int thumbnailWidth(RecyclerView list, int imageId, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        Drawable drawable = ((ImageView) holder.itemView.findViewById(imageId)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void aVisitedArtworkShowsItsThumbnailAndItComesBackWhenTheCacheLosesIt() throws Exception {
        // recordVisit fetches the artwork's details in the background, so the test waits until
        // thumbCache is set. thumbUrl becomes page 0's image.
        HistoryActivity.recordVisit(null, "Sea", "https://www.pixiv.net/artworks/100");
        waitFor(() -> AppConfig.historyBox.getAll().get(0).thumbCache != null);
        History visit = AppConfig.historyBox.getAll().get(0);
        assertEquals(PictureSite.imageUrl("100", 0), visit.thumbUrl);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> thumbnailWidth(activity.historyList, R.id.thumbImage, 0) == 120);

        File cached = ImageDownloader.getCachedFile(visit.thumbCache, RuntimeEnvironment.getApplication().getCacheDir());
        // With the cached file deleted, the reopened list must download the thumbnail again, so
        // row 0 reaches width 120 a second time.
        assertTrue(cached.delete());
        History page = new History("https://www.pixiv.net/ranking.php");
        // One millisecond older than the visit, so this non-artwork page sorts below it at
        // position 1.
        page.timestamp = visit.timestamp - 1;
        AppConfig.historyBox.put(page);
        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> thumbnailWidth(again.historyList, R.id.thumbImage, 0) == 120);

        // A download that ends after its row's holder shows another entry leaves that holder alone.
        again.onThumbnailLoaded((HistoryActivity.HistoryAdapter.ItemViewHolder)
                again.historyList.findViewHolderForAdapterPosition(1), visit.thumbCache);
        ListsTesting.idle();
        // Row 1's holder keeps its placeholder even though the thumbnail file for the visit
        // exists.
        assertEquals(-1, thumbnailWidth(again.historyList, R.id.thumbImage, 1));
    }

    @Test
    public void bookmarksOfArtworksFromTheMainMenuAndHistorysStarShowTheirThumbnailsWhenUnlocked() throws Exception {
        site.site.addArtwork("200", "Hills", 1);
        BackendServer backend = new BackendServer(new JSONObject());
        try {
            AppConfig.backendUrl = backend.url();
            // A membership with the backend unlocks features. The test waits for both the popup
            // menu and AppState.featuresUnlocked before bookmarking.
            backend.setMembership(AppConfig.requestKey, 1, "2099-01-01");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> main.popupMenu != null && AppState.featuresUnlocked);
            main.openUrl("https://www.pixiv.net/artworks/100");
            main.popupMenu.show();
            // Bookmarks artwork 100 from the main menu's popup, naming it "Sea" in the name
            // dialog.
            main.popupMenu.window.getContentView().findViewById(R.id.popup_bookmark).performClick();
            Dialog name = ShadowDialog.getLatestDialog();
            ((EditText) name.findViewById(R.id.et_dlg)).setText("Sea");
            name.findViewById(R.id.btn_dlg_ok).performClick();
        } finally {
            backend.stop();
        }
        HistoryActivity.recordVisit(null, "Hills", "https://www.pixiv.net/artworks/200");
        HistoryActivity.recordVisit(null, "Ranking", "https://www.pixiv.net/ranking.php");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Stars the first two history rows, which adds bookmarks for the Hills and Ranking visits.
        for (int row = 0; row < 2; row++) {
            var holder = (HistoryActivity.HistoryAdapter.ItemViewHolder) history.historyList.findViewHolderForAdapterPosition(row);
            ListsTesting.swipeOpen(holder.swipeLayout);
            holder.bookmarkButton.performClick();
        }
        // Waits until two bookmarks have a thumbUrl, Sea and Hills, because only artworks get one.
        waitFor(() -> AppState.bookmarkBox.getAll().stream().filter(bookmark -> bookmark.thumbUrl != null).count() == 2);

        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        // Ranking is not an artwork page, so its bookmark row keeps the placeholder (-1).
        waitFor(() -> Map.of("Sea", 120, "Hills", 120, "Ranking", -1).equals(thumbnailWidths(activity.binding.list)));
    }

    /** Each bookmark row's title and the width of its thumbnail (-1: the placeholder). */
    private static Map<String, Integer> thumbnailWidths(RecyclerView list) {
        // Keyed by title, so the comparison does not depend on the order of the rows.
        Map<String, Integer> widths = new HashMap<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            var row = (BookmarkActivity.BookmarkAdapter.BookmarkViewHolder) list.findViewHolderForAdapterPosition(position);
            widths.put(row.titleText.getText().toString(), thumbnailWidth(list, R.id.icon, position));
        }
        return widths;
    }
}
