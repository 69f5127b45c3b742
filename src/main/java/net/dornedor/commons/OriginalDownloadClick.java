/*
 * Dialog button handler that queues a download of the slot's original URL with type 1 through
 * PhotoSlot.startDownload; the dialog and view arguments are ignored.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class OriginalDownloadClick extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final PhotoViewPager.PhotoSlot slot;

    public OriginalDownloadClick(PhotoViewPager.PhotoSlot slot) {
        super(2);
        this.slot = slot;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        PhotoViewPager.PhotoSlot.startDownload(slot, slot.originalUrl, 1);
        return VoidResult.INSTANCE;
    }
}
