/*
 * Keeps the download list's selectedPositions in step with a row's check box. After the tap has
 * changed the box, its checked state decides whether the row's current adapter position is added
 * or removed.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.DownloaderActivity;

/** A row's check box: adds its position to the selection or takes it out. */
public final class CheckBoxClickAction implements View.OnClickListener {
    public final DownloaderActivity.DownloadAdapter.ViewHolder holder;
    public final DownloaderActivity.DownloadAdapter adapter;

    public CheckBoxClickAction(DownloaderActivity.DownloadAdapter.ViewHolder holder, DownloaderActivity.DownloadAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        final int position = holder.getAdapterPosition();
        // Rows being removed or rebound have no position, so the selection is left unchanged.
        if (position == RecyclerView.NO_POSITION) return;
        if (holder.checkBox.isChecked()) {
            adapter.selectedPositions.add(position);
        } else {
            adapter.selectedPositions.remove(position);
        }
    }
}
