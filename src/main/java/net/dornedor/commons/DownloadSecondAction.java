package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.OptionDialog;

/**
 * Dialog action that downloads the originalUrls entry at index getAdapterPosition() with type 1. It is the counterpart
 * of DownloadFirstAction's previewUrls with type 2.
 */
public final class DownloadSecondAction extends LambdaBase implements Callback2 {
    public final PhotoViewTransition.PageViewHolder holder;

    public DownloadSecondAction(PhotoViewTransition.PageViewHolder holder) {
        super(2);
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object v, Object v2) {
        OptionDialog dialog = (OptionDialog)v;
        View dialogView = (View)v2;

        PhotoViewTransition.PageViewHolder holder = this.holder;
        int position = holder.getAdapterPosition();
        String downloadLink = holder.pageData.originalUrls[position];

        PhotoViewTransition.PageViewHolder.startDownload(holder, downloadLink, position, 1);
        return VoidResult.INSTANCE;
    }
}
