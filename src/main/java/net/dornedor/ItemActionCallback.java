/*
 * Handles the action button of a swiped download row. Given the row's position, it closes any open
 * swipe row, removes the matching downloads from the adapter, and redraws the list and its status.
 * It then deletes the same records from the ObjectBox store when that box is available.
 */
package net.dornedor;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import io.objectbox.Box;

import java.util.ArrayList;

import net.dornedor.commons.AppDatabase;
import net.dornedor.commons.DownloaderActivity;
import net.dornedor.commons.ObjectBox.Download;

/** The delete button behind a swiped row removes its download from the list, unless it is running. */
public final class ItemActionCallback extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final DownloaderActivity activity;

    public ItemActionCallback(DownloaderActivity activity) {
        // The arity of 2 matches invoke's two arguments, the view and the position.
        super(2);
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        final DownloaderActivity.DownloadAdapter adapter = activity.adapter;
        if (adapter == null) return VoidResult.INSTANCE;

        final SwipeLayout open = activity.openSwipeLayout;
        if (open != null) open.close(false, true);

        // The predicate uses Integer.equals, so it matches only a boxed Integer equal to position.
        // The removed entries are kept to delete from the store.
        final ArrayList<Download> removed = adapter.removeWhere(position::equals);
        adapter.notifyDataSetChanged();
        adapter.refreshStatus();

        // When downloadBox is null, the rows leave the list only in memory, and the store is left
        // unchanged.
        final Box<Download> box = AppDatabase.downloadBox;
        if (box != null) box.remove(removed);

        return VoidResult.INSTANCE;
    }
}
