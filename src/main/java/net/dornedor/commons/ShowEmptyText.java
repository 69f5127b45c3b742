package net.dornedor.commons;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.ne1;
import net.dornedor.o90;
import net.dornedor.zz;

/**
 * Sets a row's size label to the empty text. The holder must be a ViewHolder of DownloadAdapter,
 * or the cast fails.
 */
public final class ShowEmptyText extends o90 implements zz {
    public final RecyclerView.b0 holder;
    public final DownloaderActivity activity;

    public ShowEmptyText(RecyclerView.b0 holder, DownloaderActivity activity) {
        super(0);
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        ((DownloaderActivity.DownloadAdapter.ViewHolder) holder).sizeLabel
            .setText(activity.getText(R.string.empty));

        return ne1.a;
    }
}
