package net.dornedor.commons;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.ne1;
import net.dornedor.o90;
import net.dornedor.zz;

/**
 * Sets a decoded thumbnail on a row. The holder must be a ViewHolder of DownloadAdapter.
 */
public final class BindThumbnail extends o90 implements zz {
    public final RecyclerView.b0 holder;
    public final Bitmap bitmap;

    public BindThumbnail(RecyclerView.b0 holder, Bitmap bitmap) {
        super(0);
        this.holder = holder;
        this.bitmap = bitmap;
    }

    @Override
    public final Object a() {
        ((DownloaderActivity.DownloadAdapter.ViewHolder) holder).thumbnail
            .setImageBitmap(bitmap);

        return ne1.a;
    }
}
