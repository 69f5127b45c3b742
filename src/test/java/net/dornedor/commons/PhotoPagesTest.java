/*
 * Starts the page list (PhotoViewTransition), the pager (PhotoViewPager) and the animation player
 * (UgoiraPlayerActivity) through Robolectric, each from an intent shaped like the one pages()
 * builds for artwork 200. SiteRule serves that artwork, and tests use waitFor to poll for
 * asynchronous image loads and downloads. They then check views, toasts, dialogs, started
 * activities and records in AppState.downloadBox. Paid features depend on the static
 * AppState.featuresUnlocked, and saving a whole work also needs a membership synced from a local
 * BackendServer. Remembered preferences ("tr_ps", "aloi") change what the pager does on start.
 */
package net.dornedor.commons;

import static net.dornedor.SiteRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.dornedor.AppConfig;
import net.dornedor.ImageDownloader;
import net.dornedor.SiteRule;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.view.AppDialog;
import net.dornedor.stub.BackendServer;
import net.dornedor.stub.PictureSite;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The artwork pages: the page list, the pager and the animation player, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagesTest {
    /**
     * Serves the artwork that the URLs built in pages() point to.
     */
    @Rule
    public final SiteRule rule = new SiteRule();

    @Before
    public void setUp() {
        // Three pages, matching the three entries in every array that pages() builds.
        rule.site.addArtwork("200", "Hills", 3);
        // The flag is static, so it is reset before each test. Tests that need paid features set
        // it to true themselves.
        AppState.featuresUnlocked = false;
    }

    /** The pages of artwork 200, as the site's pages hand them over; a width of 0 leaves the size to the URL. */
    private static Intent pages(Class<? extends Activity> screen, int width) {
        // Previews go under "p" and originals under "u". Each page gets the given width under "w"
        // and a height of 300 under "h". "k" holds the work id "200" and "s" the artwork page URL.
        // Tests remove one extra to check the error paths.
        String[] previews = new String[3], originals = new String[3];
        for (int page = 0; page < 3; page++) {
            // The preview path carries 100x300, which the list reads as the page's proportions
            // when the width passed in is 0.
            previews[page] = "https://i.pximg.net/c/100x300/img-master/img/" + PictureSite.DATE + "/200_p" + page + "_master1200.jpg";
            originals[page] = PictureSite.originalUrl("200", page);
        }
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("p", previews).putExtra("u", originals)
                .putExtra("w", new int[]{width, width, width}).putExtra("h", new int[]{300, 300, 300})
                .putExtra("k", "200").putExtra("s", "https://www.pixiv.net/artworks/200");
    }

    private static PhotoViewPager pager(Intent intent) {
        // setup() runs the activity through create, start and resume, so the slots exist when it
        // returns.
        return Robolectric.buildActivity(PhotoViewPager.class, intent).setup().get();
    }

    /**
     * Clicks the option button whose text equals the given string resource in the latest
     * AppDialog. If no such button exists it throws, so a missing option fails the test instead of
     * being skipped.
     */
    private static void clickOption(int text) {
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.optionLayout.getChildCount(); i++) {
            var button = (Button) dialog.optionLayout.getChildAt(i);
            if (button.getText().toString().equals(RuntimeEnvironment.getApplication().getString(text))) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + RuntimeEnvironment.getApplication().getString(text));
    }

    @Test
    public void theListLoadsEachPageSizedFromTheUrlAndATapOpensThePagerWhoseResultScrollsTheList() throws InterruptedException {
        var list = Robolectric.buildActivity(PhotoViewTransition.class, pages(PhotoViewTransition.class, 0)).setup().get();
        RecyclerView rows = list.binding.recyclerView;
        var first = (PhotoViewTransition.PageViewHolder) rows.findViewHolderForAdapterPosition(0);
        // The image loads in the background, so the test polls until a drawable is set.
        waitFor(() -> first.imageView.getDrawable() != null);
        assertEquals(View.GONE, first.progressBar.getVisibility());
        // 100 x 300 in the URL: the row is three times as high as the list is wide
        assertEquals(3 * rows.getWidth(), first.imageView.getMinimumHeight());
        // With rows that tall, the third row is not bound yet.
        assertNull(rows.findViewHolderForAdapterPosition(2));

        first.imageView.performClick();
        var started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PhotoViewPager.class.getName(), started.intent.getComponent().getClassName());
        // The pager is started at the tapped page, here index 0.
        assertEquals(0, started.intent.getIntExtra("i", -1));
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("l", 2));
        // The result is handled on the main looper, which has to run before the list has scrolled
        // to row 2.
        ShadowLooper.idleMainLooper();
        assertNotNull(rows.findViewHolderForAdapterPosition(2));
    }

    @Test
    public void theListWithoutAWorkIdSaysSoAndEnds() {
        Intent intent = pages(PhotoViewTransition.class, 100);
        // Removes the work id to reach the error path.
        intent.removeExtra("k");
        var list = Robolectric.buildActivity(PhotoViewTransition.class, intent).setup().get();
        assertEquals(list.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void theListsAutoProcessingOptionsStayClosedUntilPaid() {
        var list = Robolectric.buildActivity(PhotoViewTransition.class, pages(PhotoViewTransition.class, 100)).setup().get();
        var first = (PhotoViewTransition.PageViewHolder) list.binding.recyclerView.findViewHolderForAdapterPosition(0);
        // A long press opens the options dialog that clickOption works through.
        first.imageView.performLongClick();
        clickOption(R.string.open_process_all);
        // While features are locked, choosing the option starts nothing and shows the unlocking
        // message instead.
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        // That message appears in net.dornedor.AppDialog, which is not the same class as the
        // AppDialog clickOption uses.
        assertEquals(list.getText(net.dornedor.pixiver.R.string.unlocking_message), ((net.dornedor.AppDialog) ShadowDialog.getLatestDialog()).message);

        AppState.featuresUnlocked = true;
        first.imageView.performLongClick();
        clickOption(R.string.open_process_this);
        var started = shadowOf(list).getNextStartedActivityForResult();
        // "Process this page" starts the pager with "t" set and "a" unset.
        assertTrue(started.intent.getBooleanExtra("t", false));
        assertFalse(started.intent.getBooleanExtra("a", false));
    }

    @Test
    public void savingTheWholeWorkNeedsEgdThenSavesEveryPage() throws Exception {
        var list = Robolectric.buildActivity(PhotoViewTransition.class, pages(PhotoViewTransition.class, 100)).setup().get();
        var first = (PhotoViewTransition.PageViewHolder) list.binding.recyclerView.findViewHolderForAdapterPosition(0);
        first.imageView.performLongClick();
        clickOption(R.string.save_work);
        // Without a membership, the save is refused and nothing is stored.
        assertEquals(list.getString(R.string.download_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppState.downloadBox.count());

        BackendServer backend = new BackendServer(new JSONObject());
        try {
            AppConfig.backendUrl = backend.url();
            // Stores a membership for this app's request key on the local backend. The sync below
            // then pulls it into AppConfig.
            backend.setMembership(AppConfig.requestKey, 1, "2030-01-01");
            var synced = new java.util.concurrent.atomic.AtomicBoolean();
            AppConfig.sync(false, stored -> synced.set(true));
            // The backend is stopped only after the sync callback has run, so the membership is
            // already held locally.
            waitFor(synced::get);
        } finally {
            backend.stop();
        }
        var pager = pager(pages(PhotoViewPager.class, 100));
        // The long press is made only once the first preview has loaded.
        waitFor(() -> pager.slots[0].loadState == PhotoViewPager.LoadState.PREVIEW_DONE);
        pager.slots[0].photoView.performLongClick();
        clickOption(R.string.save_work);
        waitFor(() -> AppState.downloadBox.getAll().stream().anyMatch(download -> download.status == Download.DONE));
        var saved = AppState.downloadBox.getAll().get(0);
        assertEquals("200", saved.workId);
        // The record points at the first page, stored in a folder named after the work id.
        assertEquals("200/200_p0.png", saved.filePath);
        // its size is every page's bytes as the site sent them, whether fetched or found in the cache
        long bytes = 0;
        for (int page = 0; page < 3; page++)
            bytes += ImageDownloader.getCachedFile(PictureSite.originalUrl("200", page)).length();
        assertTrue(bytes > 0);
        // Both sizes equal the sum of the three pages' cached originals. The sum is checked to be
        // above 0, so the equality is not trivially 0 == 0.
        assertEquals(bytes, saved.finishedSize);
        assertEquals(bytes, saved.totalSize);
    }

    @Test
    public void thePagerShowsEachPreviewThenTheOriginalOnZoomKeepingTheZoomAndATapClosesWithThePage() throws InterruptedException {
        // Opens the pager at page 1 via "i".
        var pager = pager(pages(PhotoViewPager.class, 100).putExtra("i", 1));
        assertEquals(1, pager.binding.pager.getCurrentItem());
        var slot = pager.slots[1];
        waitFor(() -> slot.loadState == PhotoViewPager.LoadState.PREVIEW_DONE);
        assertNotNull(slot.photoView.getDrawable());

        var zoom = new Matrix();
        zoom.setScale(2f, 2f);
        // A 2× zoom is what triggers loading the original for this page.
        slot.photoView.setSuppMatrix(zoom);
        waitFor(() -> slot.loadState == PhotoViewPager.LoadState.ORG_DONE);
        var shown = new Matrix();
        slot.photoView.getSuppMatrix(shown);
        // The original replaces the preview without resetting the zoom set before it arrived.
        assertEquals(zoom, shown);

        pager.binding.pager.setCurrentItem(2);
        // Paging updates currentIndex, which the result below reports.
        assertEquals(2, pager.currentIndex);
        waitFor(() -> pager.slots[2].loadState == PhotoViewPager.LoadState.PREVIEW_DONE);
        pager.slots[2].photoView.performClick();
        assertTrue(pager.isFinishing());
        // A tap finishes the pager and returns the current page under "l". The list test feeds
        // that same extra back to scroll.
        assertEquals(2, shadowOf(pager).getResultIntent().getIntExtra("l", -1));
    }

    @Test
    public void aLongPressSavesThePageAsAPageOfItsWork() throws InterruptedException {
        var pager = pager(pages(PhotoViewPager.class, 100).putExtra("i", 1));
        var slot = pager.slots[1];
        waitFor(() -> slot.loadState == PhotoViewPager.LoadState.PREVIEW_DONE);
        slot.photoView.performLongClick();
        clickOption(R.string.save_page);

        waitFor(() -> AppState.downloadBox.getAll().stream().anyMatch(download -> download.status == Download.DONE));
        var saved = AppState.downloadBox.getAll().get(0);
        // The record stores the slot's URL, the artwork page under refUrl, and the work id.
        assertEquals(slot.url, saved.url);
        assertEquals("https://www.pixiv.net/artworks/200", saved.refUrl);
        assertEquals("200", saved.workId);
        // picId is the page index the pager was opened at.
        assertEquals(1, saved.picId);
        assertEquals(Download.TYPE_PREVIEW, saved.type);
    }

    @Test
    public void withAloiThePagerLoadsTheOriginalAtOnce() throws InterruptedException {
        // With this local setting, the first slot reaches ORG_DONE with no zoom.
        AppConfig.putLocal("aloi", "true");
        var pager = pager(pages(PhotoViewPager.class, 100));
        waitFor(() -> pager.slots[0].loadState == PhotoViewPager.LoadState.ORG_DONE);
    }

    @Test
    public void thePagerWithoutPreviewsSaysSoAndEnds() {
        Intent intent = pages(PhotoViewPager.class, 100);
        // Removes the previews to reach the error path.
        intent.removeExtra("p");
        var pager = pager(intent);
        assertEquals(pager.getString(R.string.msg_no_load), ShadowToast.getTextOfLatestToast());
        assertTrue(pager.isFinishing());
    }

    @Test
    public void processingAPageFillsTheControlsPanelAndAgainOnRequest() throws InterruptedException {
        AppState.featuresUnlocked = true;
        // A remembered mode, so the pager opens without asking for one.
        Prefs.putString("tr_ps", "1");
        var pager = pager(pages(PhotoViewPager.class, 100));
        var slot = pager.slots[0];
        waitFor(() -> slot.loadState == PhotoViewPager.LoadState.PREVIEW_DONE);

        slot.photoView.performLongClick();
        clickOption(R.string.process_page);
        // The toast appears at once, and the processing itself finishes later.
        assertEquals(pager.getString(R.string.msg_start_download), ShadowToast.getTextOfLatestToast());
        waitFor(() -> slot.downloadState == PhotoViewPager.DownloadState.DONE);
        var controls = pager.binding.controls;
        assertEquals(View.VISIBLE, controls.root.getVisibility());
        assertEquals(PictureSite.originalUrl("200", 0), controls.firstText.getText().toString());
        // Only the start of the second text is checked, because the rest follows the comma.
        assertTrue(controls.secondText.getText().toString().startsWith("240 × 160, "));
        assertEquals(View.VISIBLE, controls.secondScroll.getVisibility());
        // a processed page stays open on a tap
        slot.photoView.performClick();
        assertFalse(pager.isFinishing());

        controls.secondText.performClick();
        // Clicking the second text hides the whole panel.
        assertEquals(View.GONE, controls.root.getVisibility());
        slot.photoView.performLongClick();
        clickOption(R.string.reprocess_page);
        // Reprocessing resets the state to PENDING synchronously, before the work runs again.
        assertSame(PhotoViewPager.DownloadState.PENDING, slot.downloadState);
        waitFor(() -> slot.downloadState == PhotoViewPager.DownloadState.DONE);
        assertEquals(View.VISIBLE, controls.root.getVisibility());
    }

    @Test
    public void withoutARememberedModeTheModeDialogComesFirstAndItsChoiceIsRemembered() throws InterruptedException {
        AppState.featuresUnlocked = true;
        // "t" set and no "tr_ps" stored, so the mode dialog appears first.
        var pager = pager(pages(PhotoViewPager.class, 100).putExtra("i", 1).putExtra("t", true));
        var dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertEquals(pager.getString(R.string.msg_show_mode), dialog.message.toString());
        // The start page's slot is not created until a mode has been chosen.
        assertNull(pager.slots[1]);
        // Checking the box before choosing is what makes the choice get remembered, here as "0".
        dialog.checkBox.performClick();
        clickOption(R.string.btn_sight_req);
        assertEquals("0", Prefs.getString("tr_ps"));

        // only the start page is processed; its second text waits for a click on the first
        var slot = pager.slots[1];
        waitFor(() -> slot.downloadState == PhotoViewPager.DownloadState.DONE);
        var controls = pager.binding.controls;
        assertEquals(View.GONE, controls.secondScroll.getVisibility());
        controls.firstText.performClick();
        assertEquals(View.VISIBLE, controls.secondScroll.getVisibility());
        // Page 0 was never processed.
        assertSame(PhotoViewPager.DownloadState.NONE, pager.slots[0].downloadState);

        // A second pager with "t" uses the remembered mode. It shows no new dialog, so the latest
        // dialog is still the first pager's one.
        var again = pager(pages(PhotoViewPager.class, 100).putExtra("t", true));
        assertSame(PhotoViewPager.ShowMode.CLICK_AND_SHOW, again.showMode);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidAutoProcessingIsDroppedAndThePagerOpensPlainly() throws InterruptedException {
        // "a" asks for automatic processing while features are locked.
        var pager = pager(pages(PhotoViewPager.class, 100).putExtra("a", true));
        assertEquals(pager.getText(net.dornedor.pixiver.R.string.unlocking_message), ((net.dornedor.AppDialog) ShadowDialog.getLatestDialog()).message);
        // The pager drops the request and opens plainly: the unlocking message is shown, tips are
        // off, and the preview loads without any processing.
        assertFalse(pager.showTips);
        var slot = pager.slots[0];
        waitFor(() -> slot.loadState == PhotoViewPager.LoadState.PREVIEW_DONE);
        assertSame(PhotoViewPager.DownloadState.NONE, slot.downloadState);
    }

    @Test
    public void thePlayerLoadsItsPageWithTheFramesEscapedAndAsksItToAdjustUntilItHas() throws Exception {
        // The frame list contains a space, which checks that the frames are escaped in the loaded
        // URL.
        String frames = "[{\"file\":\"https://i.pximg.net/a b.jpg\",\"delay\":100}]";
        var intent = new Intent(RuntimeEnvironment.getApplication(), UgoiraPlayerActivity.class).putExtra("p", frames);
        var player = Robolectric.buildActivity(UgoiraPlayerActivity.class, intent).setup().get();
        var web = shadowOf(player.webView);
        // The frames are passed as the page's "p" query parameter, URL-encoded in UTF-8.
        assertEquals("file:///android_asset/pages/ugoira.html?p=" + URLEncoder.encode(frames, StandardCharsets.UTF_8), web.getLastLoadedUrl());
        assertEquals("javascript:adjust()", web.getLastEvaluatedJavascript());

        // The callback of the first adjust() call. Each other() call below marks whether a new
        // adjust() is evaluated after it.
        var callback = web.getLastEvaluatedJavascriptCallback();
        player.webView.evaluateJavascript("other()", null);
        // A "false" reply makes the player evaluate adjust() again after the looper has run for a
        // second.
        callback.onReceiveValue("false");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("javascript:adjust()", web.getLastEvaluatedJavascript());
        player.webView.evaluateJavascript("other()", null);
        // A "true" reply ends the retries, so other() is still the last script evaluated.
        callback.onReceiveValue("true");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("other()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void thePlayerWithoutFramesEnds() {
        // An intent with no frames.
        var player = Robolectric.buildActivity(UgoiraPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UgoiraPlayerActivity.class)).setup().get();
        assertTrue(player.isFinishing());
    }
}
