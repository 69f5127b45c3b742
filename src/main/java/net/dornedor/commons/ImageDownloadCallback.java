/*
 * Passes a picture download's result on to the photo pager. invoke calls DownloadHelper.showResult
 * with the pager and the ended Download, and skips the call when NetworkUtils.isInactive reports
 * the pager as inactive.
 */
package net.dornedor.commons;

import net.dornedor.DownloadHelper;
import net.dornedor.LambdaBase;
import net.dornedor.NetworkUtils;
import net.dornedor.UnaryFunction;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;

/** Tells the pager how the download of one of its pictures ended, while it is still open. */
public final class ImageDownloadCallback extends LambdaBase implements UnaryFunction<Download, VoidResult> {
    public final String url;
    public final Download download;
    public final PhotoViewPager.PhotoSlot slot;
    public final PhotoViewPager pager;

    public ImageDownloadCallback(String url, Download download, PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        // The 1 matches invoke's single parameter.
        super(1);
        this.url = url;
        this.download = download;
        this.slot = slot;
        this.pager = pager;
    }

    @Override
    public VoidResult invoke(Download ended) {
        // It shows the ended argument it was called with, not the download field stored here.
        if (!NetworkUtils.isInactive(pager)) DownloadHelper.showResult(pager, ended);
        return VoidResult.INSTANCE;
    }
}
