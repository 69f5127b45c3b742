/*
 * Reads the row's adapter position when tapped rather than when bound, since rows are recycled.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.DownloaderActivity;

/** A tap on a row: toggles its check box while selecting, else runs the adapter's onItemClick. */
public final class RowClickListener implements View.OnClickListener {
    public final DownloaderActivity.DownloadAdapter.ViewHolder holder;
    public final DownloaderActivity.DownloadAdapter adapter;

    public RowClickListener(DownloaderActivity.DownloadAdapter.ViewHolder holder, DownloaderActivity.DownloadAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        final int position = holder.getAdapterPosition();
        // NO_POSITION means the row has no current place in the adapter, for example while it is
        // being removed, so the tap is dropped.
        if (position == RecyclerView.NO_POSITION) return;
        if (adapter.selectable) {
            // Goes through the check box's own click, so the toggle runs whatever that box's click
            // handling does.
            holder.checkBox.performClick();
        } else if (adapter.onItemClick != null) {
            adapter.onItemClick.invoke(view, position);
        }
    }
}
