package net.dornedor.commons;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.VoidResult;
import net.dornedor.LambdaBase;
import net.dornedor.NullaryFunction;

/**
 * Sets a decoded thumbnail on a row. The holder must be a ViewHolder of DownloadAdapter.
 */
public final class BindThumbnail extends LambdaBase implements NullaryFunction {
    public final RecyclerView.b0 holder;
    public final Bitmap bitmap;

    public BindThumbnail(RecyclerView.b0 holder, Bitmap bitmap) {
        super(0);
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke() {
        ((DownloaderActivity.DownloadAdapter.ViewHolder) holder).thumbnail
            .setImageBitmap(bitmap);

        return VoidResult.INSTANCE;
    }
}
