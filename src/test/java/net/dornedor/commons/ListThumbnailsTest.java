package net.dornedor.commons;

import static net.dornedor.SiteRule.waitFor;
import static net.dornedor.commons.ListsTesting.dayAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Date;

import net.dornedor.AppConfig;
import net.dornedor.ImageDownloader;
import net.dornedor.SiteRule;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.History;
import net.dornedor.stub.PictureSite;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Thumbnails fetched from the picture site's stand-in (artwork "100"). */
@RunWith(RobolectricTestRunner.class)
public class ListThumbnailsTest {
    @Rule
    public final SiteRule site = new SiteRule();

    @After
    public void lock() {
        AppState.featuresUnlocked = false;
    }

    private static int thumbnailWidth(RecyclerView list, int imageId) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        Drawable drawable = ((ImageView) holder.itemView.findViewById(imageId)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void aVisitedArtworkShowsItsThumbnailAndItComesBackWhenTheCacheLosesIt() throws Exception {
        HistoryActivity.recordVisit(null, "Sea", "https://www.pixiv.net/artworks/100");
        waitFor(() -> AppConfig.historyBox.getAll().get(0).thumbCache != null);
        History visit = AppConfig.historyBox.getAll().get(0);
        assertEquals(PictureSite.imageUrl("100", 0), visit.thumbUrl);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> thumbnailWidth(activity.historyList, R.id.thumbImage) == 120);

        File cached = ImageDownloader.getCachedFile(visit.thumbCache, RuntimeEnvironment.getApplication().getCacheDir());
        assertTrue(cached.delete());
        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> thumbnailWidth(again.historyList, R.id.thumbImage) == 120);
    }

    @Test
    public void anUnlockedBookmarkDownloadsItsThumbnail() throws Exception {
        Bookmark bookmark = new Bookmark("Sea", "https://www.pixiv.net/artworks/100");
        bookmark.date = new Date(dayAt(0, 9));
        bookmark.workId = "100";
        bookmark.thumbUrl = PictureSite.imageUrl("100", 1);
        AppState.bookmarkBox.put(bookmark);
        AppState.featuresUnlocked = true;

        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        waitFor(() -> thumbnailWidth(activity.binding.list, R.id.icon) == 120);
    }
}
