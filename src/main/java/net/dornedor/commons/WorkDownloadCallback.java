package net.dornedor.commons;

import android.app.Activity;

import net.dornedor.DownloadHelper;
import net.dornedor.LambdaBase;
import net.dornedor.NetworkUtils;
import net.dornedor.UnaryFunction;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;

/** Tells the page list or the pager how the download of the whole work ended, while it is still open. */
public final class WorkDownloadCallback extends LambdaBase implements UnaryFunction<Download, VoidResult> {
    public final Activity activity;

    public WorkDownloadCallback(PhotoViewTransition transition, PhotoViewTransition.PageViewHolder holder) {
        super(1);
        this.activity = transition;
    }

    public WorkDownloadCallback(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(1);
        this.activity = pager;
    }

    @Override
    public VoidResult invoke(Download ended) {
        if (!NetworkUtils.isInactive(activity)) DownloadHelper.showResult(activity, ended);
        return VoidResult.INSTANCE;
    }
}
