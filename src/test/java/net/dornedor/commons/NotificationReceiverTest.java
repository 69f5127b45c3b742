/*
 * Tests how NotificationReceiver acts on notification intents: it opens a finished download in a
 * viewer, cancels a running one, runs a failed one again, and shows the "ding" toast when no
 * download has the id. Most tests build the intent with receive() and call onReceive directly with
 * the application context. The resume test instead replays the intent held by the failed
 * download's posted notification. A DownloadSite is created before each test and stopped after it,
 * so every download is served locally.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.dornedor.DownloadHelper;
import net.dornedor.DownloadSite;
import net.dornedor.Downloads;
import net.dornedor.UiUtils;
import net.dornedor.UnaryFunction;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.Download_;
import net.dornedor.stub.PictureSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    /**
     * Robolectric's application. onReceive gets it as its context, and its shadow records the
     * activities the receiver starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned inside resumeRunsAFailedDownloadAgain so that tearDown always stops the site that
     * is currently live.
     */
    private DownloadSite site;

    @Before
    public void setUp() throws Exception {
        site = new DownloadSite();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /**
     * Every intent carries the download id under "n" and a fixed 1 under "i". The action letter
     * alone picks what the receiver does in each test.
     */
    private void receive(String action, long downloadId) {
        new NotificationReceiver().onReceive(app, new Intent(action).putExtra("n", downloadId).putExtra("i", 1));
    }

    @Test
    public void openHandsTheSavedFileToAViewer() throws Exception {
        // The file is written into Downloads.directory() after Downloads.init, so the record's
        // relative filePath "a.png" resolves to a real file.
        DownloadSite.forgetFileProviderFolders();
        Downloads.init(app);
        try (FileOutputStream out = new FileOutputStream(new File(Downloads.directory(), "a.png"))) {
            // A single byte is enough to make the file exist with content.
            out.write(1);
        }
        Download download = new Download();
        download.status = Download.DONE;
        download.filePath = "a.png";
        // The put assigns download.id, which the intent then carries.
        AppState.downloadBox.put(download);

        receive("o", download.id);

        // The viewer gets a content: URI rather than a file path, and a MIME type that matches the
        // .png name.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("image/png", viewer.getType());
    }

    @Test
    public void openOfADownloadThatIsGoneToastsDing() {
        // No stored download has id 999.
        receive("o", 999);

        assertEquals(app.getString(R.string.ding), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // started tells the test thread the download is running, and cancelled holds the download
        // thread there until the cancel intent has been delivered.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Blocks only on an IN_PROGRESS callback. That is the first point where the download is
        // known to be running.
        UnaryFunction<Download, Object> holdAtStart = d -> {
            if (d.status == Download.IN_PROGRESS) {
                started.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    // The lambda cannot throw the checked InterruptedException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return null;
        };
        // The listener goes into a shared static list. It is removed once the download has ended
        // so it does not outlive this test.
        DownloadHelper.progressListeners.add(holdAtStart);
        List<Download> ended = new ArrayList<>();
        Download download = new Download();
        download.url = PictureSite.originalUrl("100", 0);
        UiUtils.enqueueDownload(Robolectric.setupActivity(Activity.class), download, d -> ended.add(d));

        // The order matters: wait until running, send the cancel, release the hold, then wait for
        // the end callback.
        started.await();
        receive("x", download.id);
        cancelled.countDown();
        DownloadSite.await(() -> !ended.isEmpty());
        DownloadHelper.progressListeners.remove(holdAtStart);

        // A cancelled download ends as FAILED and leaves no file behind.
        assertEquals(Download.FAILED, ended.get(0).status);
        assertFalse(new File(Downloads.directory(), "100_p0.png").exists());
    }

    @Test
    public void resumeRunsAFailedDownloadAgain() throws Exception {
        // The process as Android makes it for the receiver: Application.onCreate has run, no screen.
        site.site.stop();
        // With the inner site stopped, this first attempt cannot fetch anything and must end as
        // FAILED.
        List<Download> ended = new ArrayList<>();
        Download failed = new Download();
        failed.url = PictureSite.originalUrl("100", 0);
        UiUtils.enqueueDownload(Robolectric.setupActivity(Activity.class), failed, ended::add);
        DownloadSite.await(() -> !ended.isEmpty());
        assertEquals(Download.FAILED, ended.get(0).status);
        // A fresh site is started so the retry can succeed.
        site.stop();
        site = new DownloadSite();

        // The failed download's notification is posted under its id cast to int. Its first
        // action's PendingIntent holds the intent that is replayed.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) failed.id);
        new NotificationReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // Polls the store until the same record reaches DONE.
        DownloadSite.await(() -> AppState.downloadBox.query().equal(Download_.id, failed.id).build().findFirst().status == Download.DONE);
        assertTrue(new File(app.getFilesDir(), "downloads/100_p0.png").length() > 0);
    }

    @Test
    public void resumeFirstStartsAnAppThatHasNotStarted() throws Exception {
        // The resume action with an id that matches no download.
        receive("r", 999);
        DownloadSite.await(() -> true);

        // The receiver starts the app before it looks up the download.
        assertTrue(App.started.get());
        // No download has that id.
        assertEquals(app.getString(R.string.ding), ShadowToast.getTextOfLatestToast());
    }
}
