/*
 * Passes a page download's result on to the transition screen. When the download ends, invoke
 * hands the ended Download to DownloadHelper.showResult, but only if NetworkUtils.isInactive does
 * not report the transition as inactive.
 */
package net.dornedor.commons;

import net.dornedor.DownloadHelper;
import net.dornedor.LambdaBase;
import net.dornedor.NetworkUtils;
import net.dornedor.UnaryFunction;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;

/** Tells the page list how the download of one of its pages ended, while it is still open. */
public final class DownloadResultCallback extends LambdaBase implements UnaryFunction<Download, VoidResult> {
    public final int position;
    public final String url;
    public final Download download;
    public final PhotoViewTransition.PageViewHolder holder;
    public final PhotoViewTransition transition;

    public DownloadResultCallback(int position, String url, Download download, PhotoViewTransition.PageViewHolder holder,
                                  PhotoViewTransition transition) {
        // The 1 matches invoke's single parameter.
        super(1);
        this.position = position;
        this.url = url;
        this.download = download;
        this.holder = holder;
        this.transition = transition;
    }

    @Override
    public VoidResult invoke(Download ended) {
        // The ended argument, not the download field given at construction, is what gets shown.
        if (!NetworkUtils.isInactive(transition)) DownloadHelper.showResult(transition, ended);
        return VoidResult.INSTANCE;
    }
}
