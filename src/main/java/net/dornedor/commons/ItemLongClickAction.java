/*
 * Starts selection mode when it is off by sending the toolbar's select item through the activity's
 * own onOptionsItemSelected. It then adds the pressed row to the adapter's selected positions and
 * redraws only that row.
 */
package net.dornedor.commons;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

/** A long press on a row starts selection mode (as the select menu item does) with that row selected. */
public final class ItemLongClickAction extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final DownloaderActivity.DownloadAdapter adapter;
    public final DownloaderActivity activity;

    public ItemLongClickAction(DownloaderActivity.DownloadAdapter adapter, DownloaderActivity activity) {
        super(2);
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        // When selection mode is already on, the long press only adds this row.
        if (!activity.selectionMode) {
            final Toolbar toolbar = activity.findViewById(R.id.toolbar);
            final MenuItem select = toolbar.getMenu().findItem(R.id.ma_select);
            // If the toolbar menu has no select item, the method returns early: selection mode
            // stays off and nothing is selected.
            if (select == null) return VoidResult.INSTANCE;
            activity.onOptionsItemSelected(select);
        }
        adapter.selectedPositions.add(position);
        // Only this row is redrawn, not the whole list.
        adapter.notifyItemChanged(position);
        return VoidResult.INSTANCE;
    }
}
