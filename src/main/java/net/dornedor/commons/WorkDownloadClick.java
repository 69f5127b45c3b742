/*
 * Dialog button handler that queues a download for the whole work, not one page. When the "egd"
 * option is on, it enqueues a Download that carries only the slot's workId and type 1, with a
 * WorkDownloadCallback. When the option is off, it calls UiUtils.showDownloadDisabled.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.view.AppDialog;

public final class WorkDownloadClick extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final PhotoViewPager pager;
    public final PhotoViewPager.PhotoSlot slot;

    public WorkDownloadClick(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(2);
        this.pager = pager;
        this.slot = slot;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        if (Prefs.getOption("egd", false)) {
            var download = new Download();
            download.workId = slot.workId;
            download.type = 1;
            UiUtils.enqueueDownload(pager, download, new WorkDownloadCallback(slot, pager));
        } else {
            UiUtils.showDownloadDisabled(pager);
        }
        return VoidResult.INSTANCE;
    }
}
