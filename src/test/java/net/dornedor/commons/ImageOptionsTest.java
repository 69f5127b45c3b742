/*
 * Tests MainActivity's image actions against a BackendServer set as AppConfig.backendUrl and the
 * picture site from SiteRule. start() builds the activity and waits until the "epd" config value
 * has loaded. It then takes the PageBridge registered on the WebView, and tests call it as page
 * script would. Each premium action is tried first as a free user, which should show the upgrade
 * dialog, and again after pay() grants a membership and syncs AppConfig. click() picks a dialog
 * option by its text, and saved() turns the "saved" toast back into a File.
 */
package net.dornedor.commons;

import static net.dornedor.SiteRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornedor.AppConfig;
import net.dornedor.AppDialog;
import net.dornedor.ImageDownloader;
import net.dornedor.PageBridge;
import net.dornedor.SiteRule;
import net.dornedor.stub.BackendServer;
import net.dornedor.stub.PictureSite;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The main screen's image jobs: image options, artwork pages, the photo viewer.
@RunWith(RobolectricTestRunner.class)
public class ImageOptionsTest {
    @Rule
    public final SiteRule rule = new SiteRule();

    private BackendServer backend;
    private MainActivity activity;
    private PageBridge bridge;

    @Before
    public void start() throws Exception {
        backend = new BackendServer(new JSONObject());
        AppConfig.backendUrl = backend.url();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for this config value ensures the activity's startup sync with the backend has
        // finished before a test acts.
        waitFor(() -> AppConfig.getConfig("epd") != null);
        // Returns the object the activity registered with addJavascriptInterface under this name,
        // so tests can call its methods directly.
        bridge = (PageBridge) shadowOf(activity.webView).getJavascriptInterface("__PIXIV_CRUSADER");
    }

    @After
    public void stop() {
        backend.stop();
    }

    private void pay() throws Exception {
        // The membership is keyed by AppConfig.requestKey. The sync callback signals completion,
        // and waitFor blocks until it has run, so later clicks see the premium state.
        backend.setMembership(AppConfig.requestKey, 1, "2030-01-01");
        AtomicBoolean synced = new AtomicBoolean();
        AppConfig.sync(false, stored -> synced.set(true));
        waitFor(synced::get);
    }

    private void click(int text) {
        // Idles first so that a dialog opened by posted work is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.optionLayout.getChildCount(); i++) {
            View button = dialog.optionLayout.getChildAt(i);
            if (((TextView) button).getText().toString().equals(activity.getString(text))) {
                button.performClick();
                return;
            }
        }
        fail("no button " + activity.getString(text));
    }

    /** The artwork options of the artwork, once they show. */
    private void showArtworkOptions(String artworkId) throws InterruptedException {
        // Without this reset, the wait below could pass on a dialog left over from an earlier
        // call.
        ShadowDialog.reset();
        bridge.showArtworkOptions(artworkId);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }

    private void assertPremiumDialog() {
        assertEquals(activity.getString(R.string.upgrade_now), ((AppDialog) ShadowDialog.getLatestDialog()).title.toString());
    }

    /** The file the latest "saved" toast names. */
    private File saved() throws InterruptedException {
        String prefix = activity.getString(R.string.save_artwork0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
        // The toast text is the prefix followed by the file path, so dropping the prefix leaves
        // the path.
        return new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
    }

    @Test
    public void saveWritesTheImageIntoTheDownloadFolderAndTheToastNamesIt() throws InterruptedException {
        activity.showImageOptions(PictureSite.imageUrl("100", 0));
        click(R.string.save);
        File file = saved();
        assertEquals(ImageDownloader.currentDirectory(), file.getParent());
        // A plain save writes into the current download folder under download_ plus digits and a
        // .jpg extension.
        assertTrue(file.getName(), file.isFile() && file.getName().matches("download_\\d+\\.jpg"));
    }

    @Test
    public void aFailedSaveToastsSaveFailed() throws InterruptedException {
        // Artwork "999" is not on the site, so fetching its image fails and the save reports
        // save_failed.
        activity.showImageOptions(PictureSite.imageUrl("999", 0));
        click(R.string.save);
        waitFor(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void saveLargeImageSavesTheOriginalOnceEpdIsOn() throws Exception {
        activity.showImageOptions(PictureSite.imageUrl("100", 0));
        click(R.string.save_large_image);
        assertPremiumDialog();

        pay();
        activity.showImageOptions(PictureSite.imageUrl("100", 0));
        click(R.string.save_large_image);
        // Once unlocked, the action saves the original file, 100_p0.png, rather than the preview.
        assertEquals(new File(ImageDownloader.currentDirectory(), "100_p0.png"), saved());
    }

    @Test
    public void artworkOptionsCopyTheImageLinkAndDownloadAllPagesOnceEgdIsOn() throws Exception {
        showArtworkOptions("100");
        click(R.string.copy_image_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PictureSite.imageUrl("100", 0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        showArtworkOptions("100");
        click(R.string.download_all_pages);
        assertPremiumDialog();

        pay();
        showArtworkOptions("100");
        click(R.string.download_all_pages);
        // Starting the same artwork again while its pages are still downloading is refused with
        // the already_downloading toast.
        activity.downloadArtworkPages("100", null, null);
        assertEquals(activity.getString(R.string.already_downloading), ShadowToast.getTextOfLatestToast());
        File directory = new File(ImageDownloader.currentDirectory());
        // Both pages are written, and the test also waits until pendingIds is empty, so the
        // download has fully finished before the next step.
        waitFor(() -> new File(directory, "100_p0.png").isFile() && new File(directory, "100_p1.png").isFile()
                && ImageDownloader.pendingIds.isEmpty());

        // an artwork the site lacks: the menu still opens, and its download fails
        showArtworkOptions("999");
        click(R.string.download_all_pages);
        waitFor(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPictureOpensInThePhotoViewerWithItsOriginal() throws InterruptedException {
        // The viewer gets the original image in "u", the preview that was opened in "p", and the
        // artwork page in "s".
        bridge.openPhotoViewer(PictureSite.imageUrl("100", 1));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureSite.originalUrl("100", 1), intent.getStringExtra("u"));
        assertEquals(PictureSite.imageUrl("100", 1), intent.getStringExtra("p"));
        assertEquals("https://www.pixiv.net/artworks/100", intent.getStringExtra("s"));
    }
}
