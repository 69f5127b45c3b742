/*
 * Checks the photo viewer in Robolectric. Each test builds a PhotoViewer from an intent that
 * carries an original, a preview and a page link, then uses waitFor to poll its loadState, views
 * and toasts until the background downloads land. The first test goes from preview to original and
 * then saves by button, then tries a page that fails. The second does the same with the aloi
 * setting on. The third serves a picture from a local HTTP server to check the progress callback
 * that ImageDownloader.download takes as its last argument.
 */
package net.dornedor.commons;

import static net.dornedor.SiteRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornedor.AppConfig;
import net.dornedor.AppDialog;
import net.dornedor.ImageDownloader;
import net.dornedor.ImageLoader;
import net.dornedor.SiteRule;
import net.dornedor.stub.PictureSite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    @Rule
    public final SiteRule rule = new SiteRule();

    private final String preview = PictureSite.imageUrl("100", 1);
    private final String original = PictureSite.originalUrl("100", 1);
    /**
     * The file a save of page 1 of work 100 is expected to produce; the tests poll isFile on it.
     */
    private final File saved = new File(ImageDownloader.currentDirectory(), "100_p1.png");

    /**
     * Builds the viewer through setup(), so it is created, started and resumed before the test
     * touches it. The original goes under "u", the preview under "p" and the work's page under
     * "s".
     */
    private PhotoViewer open(String original) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class)
                .putExtra("u", original).putExtra("p", preview).putExtra("s", "https://www.pixiv.net/artworks/100");
        return Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
    }

    @Test
    public void showsThePreviewThenTheOriginalAndSavesIt() throws InterruptedException {
        AtomicBoolean cached = new AtomicBoolean();
        // Downloads the preview before the viewer opens, so the viewer finds it cached. The
        // callback that receives the file sets cached, and waitFor blocks until then.
        ImageDownloader.download(new String[]{preview}, new String[]{null}, new String[]{null}, file -> cached.set(true),
                () -> { }, true, null);
        waitFor(cached::get);
        PhotoViewer viewer = open(original);
        waitFor(() -> viewer.loadState == PhotoViewer.LoadState.PREVIEW_DONE);
        // the viewer prefetches the original: view_thumb finds it cached, and its progress ends
        waitFor(() -> ImageDownloader.getCachedFile(original) != null);

        // The original is already cached, so this click reaches ORG_DONE without waiting on the
        // network.
        viewer.viewButton.performClick();
        waitFor(() -> viewer.loadState == PhotoViewer.LoadState.ORG_DONE);
        // The progress text must be gone once the original is shown, even when it came from cache.
        assertEquals(View.GONE, viewer.progressText.getVisibility());
        viewer.loadButton.performClick();
        waitFor(saved::isFile);
        // The toast joins the save_photo_to text straight to the absolute path, with nothing
        // between them.
        assertEquals(viewer.getText(R.string.save_photo_to) + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // Page 7 of the same work is not served, so this viewer shows its preview but fails on the
        // original.
        PhotoViewer missing = open(PictureSite.originalUrl("100", 7));
        waitFor(() -> missing.loadState == PhotoViewer.LoadState.PREVIEW_DONE);
        missing.viewButton.performClick();
        // Any activity's resources give the same string. The wait ends when the failure toast
        // appears, and the progress text must be hidden after a failure too.
        waitFor(() -> viewer.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, missing.progressText.getVisibility());
    }

    @Test
    public void withAutoloadTheOriginalLoadsAtOnceSavesOnLongPressAndATapCloses() throws InterruptedException {
        // With the local aloi setting at "true", the viewer loads the original right after
        // opening, with no click.
        AppConfig.putLocal("aloi", "true");
        PhotoViewer viewer = open(original);
        waitFor(() -> viewer.loadState == PhotoViewer.LoadState.ORG_DONE);
        assertEquals(View.GONE, viewer.progressText.getVisibility());

        viewer.photoView.performLongClick();
        // The long press opens an AppDialog whose first option reads save_photo; clicking it
        // writes the same file as the load button.
        Button save = (Button) ((AppDialog) ShadowDialog.getLatestDialog()).optionLayout.getChildAt(0);
        assertEquals(viewer.getText(R.string.save_photo), save.getText());
        save.performClick();
        waitFor(saved::isFile);

        viewer.photoView.performClick();
        // A single tap on the photo closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPictureBiggerThanOneReadIsHeardWithItsWholeLengthAsTotal() throws Exception {
        // an origin that sends a 100,000-byte picture in 4,000-byte writes
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            // A fixed length of 100000 is sent as the Content-Length, so the client knows the
            // whole size before the first byte arrives.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream body = exchange.getResponseBody()) {
                // 25 writes of 4000 bytes make up the 100000 announced. Flushing after each write
                // lets the client read the body in many pieces rather than one.
                for (int i = 0; i < 25; i++) {
                    body.write(new byte[4000]);
                    body.flush();
                }
            }
        });
        origin.start();
        // Requests for this image origin are sent to the local server's port instead.
        ImageLoader.origins.put("https://i.pximg.net", "http://i.pximg.net:" + origin.getAddress().getPort());
        List<long[]> heard = new CopyOnWriteArrayList<>();
        AtomicBoolean cached = new AtomicBoolean();
        try {
            ImageDownloader.download(new String[]{PictureSite.originalUrl("300", 0)}, new String[]{null}, new String[]{null},
                    file -> cached.set(true), () -> { }, true, (done, total) -> heard.add(new long[]{done, total}));
            waitFor(cached::get);
        } finally {
            // Stopping in finally means a failed wait leaves no server bound; a delay of 0 closes
            // it at once.
            origin.stop(0);
        }
        // More than two reports show that the body came in over several reads.
        assertTrue(heard.size() > 2);
        // Every report, the first one included, carries the whole 100000 as its total, not just
        // the bytes read so far.
        for (long[] progress : heard)
            assertEquals(100000, progress[1]);
        // The last report has all 100000 bytes done.
        assertEquals(100000, heard.get(heard.size() - 1)[0]);
    }
}
