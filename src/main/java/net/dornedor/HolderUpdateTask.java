package net.dornedor;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.DownloaderActivity;
import net.dornedor.commons.ObjectBox.Download;

/**
 * Runs a row update on the main thread, unless the row has been bound to another record since
 * the update was made.
 */
public final class HolderUpdateTask implements Runnable {
    public final RecyclerView.ViewHolder holder;
    public final Download download;
    public final NullaryFunction<?> update;

    /** @param index which of the list's tasks this is; there is only one (0) */
    public HolderUpdateTask(RecyclerView.ViewHolder holder, Download download, NullaryFunction<?> update, int index) {
        this.holder = holder;
        this.download = download;
        this.update = update;
    }

    @Override
    public void run() {
        if (((DownloaderActivity.DownloadAdapter.ViewHolder) holder).download == download) {
            update.invoke();
        }
    }
}
