package net.dornedor;

import android.graphics.Bitmap;
import android.view.View;

import net.dornedor.commons.PhotoViewTransition;

/**
 * Main-thread end of a row's load: the row stops showing progress and shows the picture, if there
 * is one (null when the load or the decoding failed).
 */
public final class BitmapApplyTask implements Runnable {
    public final PhotoViewTransition.PageViewHolder holder;
    public final Bitmap bitmap;

    public BitmapApplyTask(PhotoViewTransition.PageViewHolder holder, Bitmap bitmap) {
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        holder.progressBar.setVisibility(View.GONE);
        if (bitmap != null) holder.imageView.setImageBitmap(bitmap);
    }
}
