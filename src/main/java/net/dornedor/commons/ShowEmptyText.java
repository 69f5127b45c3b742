package net.dornedor.commons;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.VoidResult;
import net.dornedor.LambdaBase;
import net.dornedor.NullaryFunction;

/**
 * Sets a row's size label to the empty text. The holder must be a ViewHolder of DownloadAdapter,
 * or the cast fails.
 */
public final class ShowEmptyText extends LambdaBase implements NullaryFunction {
    public final RecyclerView.b0 holder;
    public final DownloaderActivity activity;

    public ShowEmptyText(RecyclerView.b0 holder, DownloaderActivity activity) {
        super(0);
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        ((DownloaderActivity.DownloadAdapter.ViewHolder) holder).sizeLabel
            .setText(activity.getText(R.string.empty));

        return VoidResult.INSTANCE;
    }
}
