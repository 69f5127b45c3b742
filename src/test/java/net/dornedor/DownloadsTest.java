/*
 * Runs the download path end to end under Robolectric. Each test builds a Download record and
 * queues it through UiUtils.enqueueDownload the way the screens do, then waits until the
 * completion callback has fired. It then reads the stored record back from the object box and
 * checks its status, relative file path, sizes and the notification left behind. setUp starts a
 * fresh DownloadSite before every test and tearDown stops it. The helpers sent and notification
 * find that notification by the download id and pull out the intent behind its tap or its first
 * action button.
 */
package net.dornedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dornedor.commons.AppState;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.Download_;
import net.dornedor.stub.PictureSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private DownloadSite site;
    /**
     * Filled by the completion callback. download() polls until it holds an entry, so the download
     * has ended before any assertion runs.
     */
    private final List<Download> ended = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        site = new DownloadSite();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    /** Queues the download as the screens do and returns its stored record once it has ended. */
    private Download download(Download download) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.enqueueDownload(activity, download, d -> ended.add(d));
        DownloadSite.await(() -> !ended.isEmpty());
        // Once the callback has fired, no download may remain in DownloadHelper.activeDownloads,
        // so the helper has released this one.
        assertTrue(DownloadHelper.activeDownloads.isEmpty());
        // Reads the record again by id, so the checks see what was persisted rather than the
        // object that was handed to enqueueDownload.
        return AppState.downloadBox.query().equal(Download_.id, download.id).build().findFirst();
    }

    private static Intent sent(Notification notification, boolean tap) {
        // A tap sends the body's contentIntent; otherwise the first action button's intent is
        // used. getSavedIntent returns the Intent that the PendingIntent wraps.
        return shadowOf(tap ? notification.contentIntent : notification.actions[0].actionIntent).getSavedIntent();
    }

    private static Notification notification(Download download) {
        NotificationManager manager = Robolectric.setupActivity(Activity.class).getSystemService(NotificationManager.class);
        // The notification id is the download id cast to int, so an id above Integer.MAX_VALUE
        // would wrap to a different id.
        return shadowOf(manager).getNotification((int) download.id);
    }

    @Test
    public void anImageIsSavedFromItsUrlAndATapOnItsNotificationOpensIt() throws Exception {
        Download download = new Download();
        download.url = PictureSite.originalUrl("100", 1);
        download.refUrl = "https://www.pixiv.net/artworks/100";
        download.type = Download.TYPE_ORIGINAL;

        Download stored = download(download);

        assertEquals(Download.DONE, stored.status);
        // For a single image URL the path is just the file name, here page 1 of work "100".
        assertEquals("100_p1.png", stored.filePath);
        File file = Downloads.file(stored);
        assertTrue(file.length() > 0);
        assertEquals(file.length(), stored.totalSize);
        assertEquals(file.length(), stored.finishedSize);
        Intent open = sent(notification(stored), true);
        // A tap sends action "o" and carries the record's id under extra "n".
        assertEquals("o", open.getAction());
        assertEquals(stored.id, open.getLongExtra("n", 0));
    }

    @Test
    public void aWholeWorkSavesEveryPageUnderTheWorksTitle() throws Exception {
        Download download = new Download();
        download.workId = "100";
        download.type = Download.TYPE_ORIGINAL;

        Download stored = download(download);

        assertEquals(Download.DONE, stored.status);
        assertEquals("Sea", stored.title);
        // A whole work is stored in a folder named by its id. filePath points at page 0 inside
        // that folder.
        assertEquals("100" + File.separator + "100_p0.png", stored.filePath);
        File folder = new File(Downloads.directory(), "100");
        String[] pages = folder.list();
        java.util.Arrays.sort(pages);
        assertArrayEquals(new String[]{"100_p0.png", "100_p1.png"}, pages);
        // totalSize is the sum of both page files on disk.
        assertEquals(new File(folder, pages[0]).length() + new File(folder, pages[1]).length(), stored.totalSize);
    }

    @Test
    public void aPageTheSiteDoesNotHoldFailsAndItsNotificationOffersResume() throws Exception {
        Download download = new Download();
        download.url = PictureSite.originalUrl("100", 7);

        Download stored = download(download);

        assertEquals(Download.FAILED, stored.status);
        assertNull(stored.filePath);
        assertEquals(0, stored.finishedSize);
        // The failed download's notification offers action "r" on its first button rather than "o"
        // on a tap.
        assertEquals("r", sent(notification(stored), false).getAction());
    }
}
