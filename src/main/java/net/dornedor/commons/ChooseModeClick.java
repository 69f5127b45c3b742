/*
 * Dialog button handler that acts only when UiUtils.checkPermission accepts the pager. It then
 * opens the pager's show-mode dialog and passes a ChooseModeAction built for this slot as the
 * callback to run after a mode is picked. Both arguments are ignored, and the handler always
 * returns VoidResult.INSTANCE.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class ChooseModeClick extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final PhotoViewPager pager;
    public final PhotoViewPager.PhotoSlot slot;

    public ChooseModeClick(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(2);
        this.pager = pager;
        this.slot = slot;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        if (UiUtils.checkPermission(pager)) {
            var callback = new ChooseModeAction(slot);
            pager.showModeDialog(callback);
        }
        return VoidResult.INSTANCE;
    }
}
