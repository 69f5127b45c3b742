package net.dornedor;

import net.dornedor.commons.DownloaderActivity;

/**
 * Redraws the running rows with their progress, then recounts them; the count schedules the next
 * run while any row is running.
 */
public final class ProgressRefreshTask implements Runnable {
    public final DownloaderActivity.DownloadAdapter adapter;

    /** @param index which of the list's tasks this is; there is only one (0) */
    public ProgressRefreshTask(int index, DownloaderActivity.DownloadAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.progressScheduled = false;
        for (final int position : adapter.activePositions) {
            adapter.notifyItemChanged(position);
        }
        adapter.refreshStatus();
    }
}
