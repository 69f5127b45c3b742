/*
 * Opens the stored file of the tapped download when that download is finished. The file is located
 * through Downloads once Downloads.init has run with the activity.
 */
package net.dornedor.commons;

import android.view.View;

import java.io.File;

import net.dornedor.Callback2;
import net.dornedor.Downloads;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;

/** A tap on a row opens a finished download's file. */
public final class ItemClickAction extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final DownloaderActivity.DownloadAdapter adapter;
    public final DownloaderActivity activity;

    public ItemClickAction(DownloaderActivity.DownloadAdapter adapter, DownloaderActivity activity) {
        super(2);
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        final Download download = adapter.list.get(position);

        // Rows in any status other than DONE fall straight through to the return and do nothing.
        if (download.status == Download.DONE) {
            // init is called before file on every tap, so keep that order if the lookup moves.
            Downloads.init(activity);
            final File file = Downloads.file(download);
            // Both a null file and a file removed from disk since the download ended lead to the
            // toast instead of opening.
            if (file != null && file.exists()) {
                UiUtils.openFile(activity, file);
            } else {
                UiUtils.toast(activity, R.string.ding);
            }
        }

        return VoidResult.INSTANCE;
    }
}
