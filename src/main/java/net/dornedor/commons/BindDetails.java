package net.dornedor.commons;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.VoidResult;
import net.dornedor.LambdaBase;
import net.dornedor.NullaryFunction;

/**
 * Shows the record's time and size in the row's size label, with two spaces between them. The
 * holder must be a ViewHolder of DownloadAdapter.
 */
public final class BindDetails extends LambdaBase implements NullaryFunction {
    public final RecyclerView.b0 holder;
    public final DownloaderActivity activity;
    public final Download download;
    public final long size;

    public BindDetails(RecyclerView.b0 holder, DownloaderActivity activity, Download download, long size) {
        super(0);
        this.holder = holder;
        this.activity = activity;
        this.download = download;
        this.size = size;
    }

    @Override
    public final Object invoke() {
        final TextView sizeLabel = ((DownloaderActivity.DownloadAdapter.ViewHolder) holder).sizeLabel;

        final String time = activity.timeFormatter.getValue().format(new Date(download.timestamp));
        // A negative size means unknown and shows the unknown string instead of a megabyte value.
        final String sizeText = size < 0 ? activity.getString(R.string.unknown) : String.format(
            "%s MB", CommonUtils.toMegabytes(size)
        );

        final String status = String.format("%s  %s", time, sizeText);

        sizeLabel.setText(status);

        return VoidResult.INSTANCE;
    }
}
