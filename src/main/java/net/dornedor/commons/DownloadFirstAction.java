/*
 * Option-dialog callback tied to one page row: when invoked, it looks up the row's current
 * position and passes that position's preview link and type 2 to PageViewHolder.startDownload,
 * then returns VoidResult.INSTANCE.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.OptionDialog;

/**
 * Dialog action that downloads the previewUrls entry at index getAdapterPosition() with type 2. DownloadSecondAction
 * uses originalUrls with type 1 instead.
 */
public final class DownloadFirstAction extends LambdaBase implements Callback2 {
    public final PhotoViewTransition.PageViewHolder holder;

    public DownloadFirstAction(PhotoViewTransition.PageViewHolder holder) {
        super(2);
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object v, Object v2) {
        OptionDialog dialog = (OptionDialog)v;
        View dialogView = (View)v2;

        PhotoViewTransition.PageViewHolder holder = this.holder;
        // Read when the action runs rather than when it is built, so a holder rebound to another
        // row downloads the page it now shows.
        int position = holder.getAdapterPosition();
        String firstLink = holder.pageData.previewUrls[position];

        PhotoViewTransition.PageViewHolder.startDownload(holder, firstLink, position, 2);
        return VoidResult.INSTANCE;
    }
}
