/*
 * Relays download updates to the download list: invoke gets each changed Download and posts the
 * work to the screen's uiHandler, and update copies the new fields onto the matching list entry
 * and redraws its row. Each step removes the observer from DownloadHelper.progressListeners when
 * what it needs is gone.
 */
package net.dornedor.commons;

import java.lang.ref.WeakReference;
import java.util.List;

import net.dornedor.DownloadHelper;
import net.dornedor.LambdaBase;
import net.dornedor.UnaryFunction;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;

/**
 * Listens to the engine for the download list: a download that starts or ends is redrawn in
 * the list with its new state. Both the list and its screen are held weakly; once either is gone,
 * the observer leaves DownloadHelper.progressListeners.
 */
public final class ProgressObserver extends LambdaBase implements UnaryFunction<Download, VoidResult> {
    public final WeakReference<DownloaderActivity.DownloadAdapter> adapter;
    public final WeakReference<DownloaderActivity> activity;

    public ProgressObserver(WeakReference<DownloaderActivity.DownloadAdapter> adapter, DownloaderActivity activity) {
        super(1);
        this.adapter = adapter;
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public VoidResult invoke(Download download) {
        final DownloaderActivity screen = activity.get();
        if (screen == null) {
            DownloadHelper.progressListeners.remove(this);
        } else {
            // The list is changed only from a task run by uiHandler, not inside invoke itself.
            screen.uiHandler.post(() -> update(screen, download));
        }
        return VoidResult.INSTANCE;
    }

    private void update(DownloaderActivity screen, Download download) {
        final DownloaderActivity.DownloadAdapter listAdapter = adapter.get();
        // A screen still referenced but already destroyed also ends the listening.
        if (listAdapter == null || screen.isDestroyed()) {
            DownloadHelper.progressListeners.remove(this);
            return;
        }

        final List<Download> items = listAdapter.list;
        for (int position = 0; position < items.size(); position++) {
            final Download item = items.get(position);
            // Entries are matched by id and their fields overwritten; a download with no matching
            // entry changes nothing.
            if (item.id == download.id) {
                item.title = download.title;
                item.status = download.status;
                item.filePath = download.filePath;
                item.totalSize = download.totalSize;
                item.finishedSize = download.finishedSize;
                listAdapter.notifyItemChanged(position);
                // refreshStatus runs once per matched update, after the row redraw.
                listAdapter.refreshStatus();
                return;
            }
        }
    }
}
