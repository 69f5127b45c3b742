/*
 * Dialog button handler that queues a download of the slot's preview url with type 2 through
 * PhotoSlot.startDownload; the dialog and view arguments are ignored.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class PreviewDownloadClick extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final PhotoViewPager.PhotoSlot slot;

    public PreviewDownloadClick(PhotoViewPager.PhotoSlot slot) {
        super(2);
        this.slot = slot;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        PhotoViewPager.PhotoSlot.startDownload(slot, slot.url, 2);
        return VoidResult.INSTANCE;
    }
}
