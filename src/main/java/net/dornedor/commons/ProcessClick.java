/*
 * Dialog button handler that acts only when UiUtils.checkPermission accepts the pager. It builds a
 * ProcessAction for the slot and runs it at once when a show mode is already set. Otherwise it
 * opens the mode dialog with the action as its completion, so processing starts after the user
 * picks a mode.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class ProcessClick extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final PhotoViewPager pager;
    public final PhotoViewPager.PhotoSlot slot;

    public ProcessClick(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(2);
        this.pager = pager;
        this.slot = slot;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        if (UiUtils.checkPermission(pager)) {
            var callback = new ProcessAction(slot);
            if (pager.showMode == null) {
                pager.showModeDialog(callback);
            } else {
                callback.invoke();
            }
        }
        return VoidResult.INSTANCE;
    }
}
