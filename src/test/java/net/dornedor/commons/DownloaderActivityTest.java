/*
 * Robolectric tests for DownloaderActivity's download list. The helpers first write Download
 * records into AppState.downloadBox, and for running downloads a progress entry into
 * DownloadHelper.activeDownloads, so each test must set up its data before open() starts the
 * activity. open() idles the main looper and lays the RecyclerView out at a fixed size, so that
 * row() can find holders. The tests then drive the screen through toolbar items, the search view,
 * the filter dialog and row clicks. They check the adapter's titles, the row views and the box
 * count, and tearDown empties the static activeDownloads map.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dornedor.DownloadHelper;
import net.dornedor.DownloadSite;
import net.dornedor.Downloads;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.view.MessageDialog;
import net.dornedor.stub.PictureSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    /**
     * The trailing L makes the product a long, so it can be added to and subtracted from
     * millisecond timestamps; noon - 2 * DAY falls two calendar days before today.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own value. Offsets of a
     * minute or less from noon keep a timestamp on today's date: noon + 60000 is 12:01, so
     * "running" and "done" share one day header.
     */
    private final long noon = noonToday();
    private DownloaderActivity activity;

    /**
     * Only the hour and the minute are set. Seconds and milliseconds stay as they are now, so the
     * value is noon plus up to a minute, which is still well inside today.
     */
    private static long noonToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    @After
    public void tearDown() {
        // activeDownloads is static, so without this the progress entries that running() adds
        // would leak into later tests.
        DownloadHelper.activeDownloads.clear();
    }

    /**
     * The record is stored at once, so the box and the activity see it when open() runs. running()
     * reads download.id after this put.
     */
    private static Download record(String title, int status, long timestamp) {
        Download download = new Download();
        download.title = title;
        download.status = status;
        download.timestamp = timestamp;
        AppState.downloadBox.put(download);
        return download;
    }

    /**
     * The progress entry is keyed by the record's id and supplies the row's bar and size label.
     * For example, 512 of 2048 bytes shows as 25. A fileSize of -1 is used for a download whose
     * size is not known.
     */
    private static Download running(String title, long timestamp, long bytes, long fileSize) {
        Download download = record(title, Download.IN_PROGRESS, timestamp);
        DownloadHelper.DownloadProgress progress = new DownloadHelper.DownloadProgress();
        progress.bytes = bytes;
        progress.fileSize = fileSize;
        DownloadHelper.activeDownloads.put(download.id, progress);
        return download;
    }

    /**
     * Downloads.init must run before directory() is read. A real 20x10 PNG is written so the tap
     * and thumbnail tests find a decodable image. filePath holds only the name relative to that
     * folder, and the record is put again so the stored copy has it.
     */
    private static File savedImage(Download download, String name) throws Exception {
        Downloads.init(RuntimeEnvironment.getApplication());
        try (FileOutputStream out = new FileOutputStream(new File(Downloads.directory(), name))) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        download.filePath = name;
        AppState.downloadBox.put(download);
        return new File(Downloads.directory(), name);
    }

    private void open() {
        activity = Robolectric.setupActivity(DownloaderActivity.class);
        layOut();
    }

    private void layOut() {
        // Runs any work posted to the main looper before the list is sized, so the rows reflect
        // the data that has been loaded.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.binding.recyclerView;
        // findViewHolderForAdapterPosition only returns holders for rows that have been laid out.
        // Measuring and laying out at 1080x1920 gives the list room for every row these tests add;
        // without this, row() would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's current list rather than the box, so the result reflects the active
        // search, filter or deletion.
        for (Download download : activity.adapter.list) titles.add(download.title);
        return titles;
    }

    /**
     * Returns null for a position that has no laid-out holder. After the list changes, call
     * layOut() again before using this.
     */
    private DownloaderActivity.DownloadAdapter.ViewHolder row(int position) {
        return (DownloaderActivity.DownloadAdapter.ViewHolder)
                activity.binding.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Calls the activity's handler directly instead of clicking the view, then idles so that
        // any dialog the item opens is showing before confirm().
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.ma_search).getActionView()).setQuery(text, false);
    }

    private static void confirm() {
        // Clicks OK on whichever dialog opened last, so call it right after the action that opens
        // the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
    }

    @Test
    public void theListIsNewestFirstWithDayHeadersAndRunningRowsShowTheirProgress() {
        record("older", Download.FAILED, noon - 2 * DAY);
        record("done", Download.DONE, noon);
        running("running", noon + 60000, 512, 2048);

        open();

        assertEquals(List.of("running", "done", "older"), titles());
        assertEquals(View.VISIBLE, row(0).dateHeader.getVisibility());
        assertEquals(View.GONE, row(1).dateHeader.getVisibility());
        assertEquals(View.VISIBLE, row(2).dateHeader.getVisibility());
        assertEquals(25, row(0).progressBar.getProgress());
        assertEquals(DownloadHelper.sizes(activity, 512, 2048), row(0).sizeLabel.getText().toString());
        assertEquals(activity.getString(R.string.not_started), row(2).sizeLabel.getText().toString());
        assertEquals(activity.getString(R.string.active_downloads, 1), activity.binding.runningText.getText().toString());
        assertTrue(activity.binding.headerText.getText().toString().startsWith(activity.getString(R.string.today)));
    }

    @Test
    public void searchKeepsTheDownloadsWhoseNameHoldsTheText() {
        record("Sea waves", Download.DONE, noon);
        record("Mountain", Download.DONE, noon);
        open();

        search("sea");

        assertEquals(List.of("Sea waves"), titles());
    }

    @Test
    public void theFilterShowsUnfinishedOrDoneDownloadsAndNamesItself() {
        record("done", Download.DONE, noon);
        record("failed", Download.FAILED, noon - 1);
        open();

        activity.filterDialog.show();
        // In the filter dialog, option 2 keeps DONE records and option 1 keeps the unfinished
        // ones. Picking an option also sets actionText to the filter's name.
        activity.filterDialog.optionLayout.getChildAt(2).performClick();
        assertEquals(List.of("done"), titles());
        assertEquals(activity.getString(R.string.filter_done), activity.binding.actionText.getText().toString());

        // Clicking the filter name in actionText is how this test gets back to the options.
        activity.binding.actionText.performClick();
        activity.filterDialog.optionLayout.getChildAt(1).performClick();
        assertEquals(List.of("failed"), titles());
    }

    @Test
    public void clearAllKeepsRunningDownloads() {
        record("failed", Download.FAILED, noon - 2);
        record("done", Download.DONE, noon - 1);
        // A running download of unknown size (-1) must survive Clear all. Afterwards the box holds
        // only that one record.
        running("running", noon, 0, -1);
        open();

        menu(R.id.ma_clear);
        confirm();

        assertEquals(List.of("running"), titles());
        assertEquals(1, AppState.downloadBox.count());
    }

    @Test
    public void aLongPressSelectsARowAndClearRemovesOnlyTheSelected() {
        record("failed", Download.FAILED, noon - 1);
        record("done", Download.DONE, noon);
        open();

        // Row 1 is "failed", the older record. A long press enters selection mode, so Clear asks
        // through a MessageDialog and removes only the selected row.
        row(1).itemView.findViewById(R.id.main).performLongClick();
        assertTrue(activity.selectionMode);
        menu(R.id.ma_clear);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        confirm();

        assertEquals(List.of("done"), titles());
        assertEquals(1, AppState.downloadBox.count());

        // A search replaces the list: the row selected in the old one is not cleared from the new one.
        record("fallen", Download.FAILED, noon - 2);
        layOut();
        row(0).itemView.findViewById(R.id.main).performLongClick();
        search("fa");
        menu(R.id.ma_clear);
        confirm();
        assertEquals(List.of("fallen"), titles());
        // Clear removed nothing: the box still holds "done" and "fallen".
        assertEquals(2, AppState.downloadBox.count());
    }

    @Test
    public void theSwipedDeleteButtonRemovesItsRow() {
        record("first", Download.DONE, noon);
        record("second", Download.DONE, noon - 1);
        open();

        // The delete button is clicked without swiping first. Clicking it alone removes both the
        // row and the stored record.
        row(0).itemView.findViewById(R.id.del_img).performClick();

        assertEquals(List.of("second"), titles());
        assertEquals(1, AppState.downloadBox.count());
    }

    @Test
    public void aTapOpensADoneDownloadsFile() throws Exception {
        DownloadSite.forgetFileProviderFolders();
        savedImage(record("done", Download.DONE, noon), "done.png");
        open();

        row(0).itemView.findViewById(R.id.main).performClick();

        // A tap on a DONE row starts an ACTION_VIEW intent typed from the saved file, which is
        // image/png for done.png.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
    }

    @Test
    public void doneRowsShowTheirThumbnailAndSizeOrThatTheFileIsMissing() throws Exception {
        savedImage(record("saved", Download.DONE, noon), "saved.png");
        // "gone" has a filePath but no file on disk, so its row shows the R.string.empty text
        // instead of a size.
        Download gone = record("gone", Download.DONE, noon - 1);
        gone.filePath = "gone.png";
        AppState.downloadBox.put(gone);
        open();

        TextView saved = row(0).sizeLabel;
        TextView missing = row(1).sizeLabel;
        // The size labels are filled in asynchronously, so the test waits for both: the saved
        // file's size ending in " MB" and the empty text for the missing file.
        DownloadSite.await(() -> saved.getText().toString().endsWith(" MB")
                && missing.getText().toString().equals(activity.getString(R.string.empty)));

        // The thumbnail is decoded from the saved PNG.
        assertTrue(row(0).thumbnail.getDrawable() instanceof BitmapDrawable);
    }
}
