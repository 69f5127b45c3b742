/*
 * Sends a click on a row's action view to the adapter's onItemAction, with the row's adapter
 * position read at click time.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.DownloaderActivity;

/** The delete button a swipe shows behind a row runs the adapter's onItemAction. */
public final class ItemActionClickListener implements View.OnClickListener {
    public final DownloaderActivity.DownloadAdapter.ViewHolder holder;
    public final DownloaderActivity.DownloadAdapter adapter;

    public ItemActionClickListener(DownloaderActivity.DownloadAdapter.ViewHolder holder, DownloaderActivity.DownloadAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Reading the position on click, not at bind time, follows rows that moved or were removed
        // after binding. NO_POSITION means the holder has no current place in the list, so the
        // click is dropped.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || adapter.onItemAction == null) return;
        adapter.onItemAction.invoke(view, position);
    }
}
