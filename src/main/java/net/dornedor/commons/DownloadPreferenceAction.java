/*
 * Option-dialog callback that queues a download of the whole work when the boolean setting "egd"
 * is true, passing a WorkDownloadCallback bound to the activity and the row; otherwise it shows
 * the download-disabled notice.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.view.OptionDialog;

public final class DownloadPreferenceAction extends LambdaBase implements Callback2 {
    public final PhotoViewTransition transition;
    public final PhotoViewTransition.PageViewHolder holder;

    public DownloadPreferenceAction(PhotoViewTransition transition, PhotoViewTransition.PageViewHolder holder) {
        super(2);
        this.transition = transition;
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object v, Object v2) {
        OptionDialog dialog = (OptionDialog)v;
        View dialogView = (View)v2;

        // Defaults to false, so an unset key takes the disabled branch.
        boolean prefs = AppSettings.getBoolean("egd", false);
        PhotoViewTransition transition = this.transition;

        if (prefs) {
            Download download = new Download();

            PhotoViewTransition.PageViewHolder holder = this.holder;
            // Only workId and type 1 are set; unlike startDownload, no url, referer or page index
            // is filled in.
            download.workId = holder.workId;
            download.type = 1;

            UiUtils.enqueueDownload(transition, download, new WorkDownloadCallback(transition, holder));
        } else {
            UiUtils.showDownloadDisabled(transition);
        }
        return VoidResult.INSTANCE;
    }
}
