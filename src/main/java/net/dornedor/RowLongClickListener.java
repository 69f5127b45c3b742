/*
 * Like the row click listener, it reads the position at press time and passes the view and
 * position to the adapter's callback.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.DownloaderActivity;

/** A long press on a row runs the adapter's onItemLongClick. */
public final class RowLongClickListener implements View.OnLongClickListener {
    public final DownloaderActivity.DownloadAdapter.ViewHolder holder;
    public final DownloaderActivity.DownloadAdapter adapter;

    public RowLongClickListener(DownloaderActivity.DownloadAdapter.ViewHolder holder, DownloaderActivity.DownloadAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view) {
        final int position = holder.getAdapterPosition();
        // Returning false when there is no position or no callback leaves the press unconsumed, so
        // the row's default handling goes on.
        if (position == RecyclerView.NO_POSITION || adapter.onItemLongClick == null) return false;
        adapter.onItemLongClick.invoke(view, position);
        return true;
    }
}
