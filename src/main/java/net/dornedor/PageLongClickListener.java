/*
 * Builds and shows a fresh AppDialog on each long press of a row, with five buttons. Each button
 * is backed by an action object given the row's holder, the transition screen or the viewer
 * opener. The builder is made per press, so presses share nothing beyond the three fields set once
 * in the constructor.
 */
package net.dornedor;

import android.view.View;

import net.dornedor.commons.DownloadFirstAction;
import net.dornedor.commons.DownloadPreferenceAction;
import net.dornedor.commons.DownloadSecondAction;
import net.dornedor.commons.OpenViewerAction;
import net.dornedor.commons.PermissionCheckAction;
import net.dornedor.commons.PermissionCheckAltAction;
import net.dornedor.commons.PhotoViewTransition;
import net.dornedor.commons.R;
import net.dornedor.commons.view.AppDialog;

/**
 * Long press on a row: save the page, its full size or the whole work, or open the pager
 * processing every page or this one.
 */
public final class PageLongClickListener implements View.OnLongClickListener {
    public final PhotoViewTransition transition;
    public final PhotoViewTransition.PageViewHolder holder;
    public final OpenViewerAction openViewer;

    public PageLongClickListener(PhotoViewTransition transition, PhotoViewTransition.PageViewHolder holder, OpenViewerAction openViewer) {
        this.transition = transition;
        this.holder = holder;
        this.openViewer = openViewer;
    }

    @Override
    public boolean onLongClick(View v) {
        var builder = new AppDialog.Builder(transition);
        // Title and message are hidden so the dialog shows only its buttons.
        builder.dialog.showTitle = false;
        builder.dialog.showMessage = false;
        builder.addButton(R.string.save_page, new DownloadFirstAction(holder));
        builder.addButton(R.string.save_original, new DownloadSecondAction(holder));
        builder.addButton(R.string.save_work, new DownloadPreferenceAction(transition, holder));
        builder.addButton(R.string.open_process_all, new PermissionCheckAction(transition, openViewer));
        builder.addButton(R.string.open_process_this, new PermissionCheckAltAction(transition, openViewer));
        builder.dialog.show();
        // Returning true consumes the long press, so the view does not also treat it as a click.
        return true;
    }
}
