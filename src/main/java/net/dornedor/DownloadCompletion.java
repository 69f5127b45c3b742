package net.dornedor;

import android.content.Context;
import android.widget.Toast;

import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.pixiver.R;

/**
 * The end of a download resumed from its notification: invoked with the download once it has
 * ended, or complete() alone when it could not be found.
 */
public final class DownloadCompletion extends LambdaBase implements UnaryFunction<Download, VoidResult> {
    public final Context context;
    public Download download;

    public DownloadCompletion(Context context) {
        super(1);
        this.context = context;
    }

    @Override
    public VoidResult invoke(Download download) {
        this.download = download;
        complete();
        return VoidResult.INSTANCE;
    }

    /** Toasts how the download ended, or ding when there was none. */
    public void complete() {
        if (download == null) {
            Toast.makeText(context, R.string.ding, Toast.LENGTH_SHORT).show();
        } else {
            DownloadHelper.showResult(context, download);
        }
    }
}
