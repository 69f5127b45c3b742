/*
 * Dialog button handler for the first show-mode choice: pressing it hands ShowMode.CLICK_AND_SHOW
 * to the ShowModeSelected callback it was built with, and the dialog and view arguments are
 * ignored.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.UnaryFunction;
import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class ClickAndShowChoice extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final UnaryFunction<PhotoViewPager.ShowMode, VoidResult> onSelect;

    public ClickAndShowChoice(ShowModeSelected selectCallback) {
        super(2);
        onSelect = selectCallback;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        // The choice itself is stored, and optionally remembered, by ShowModeSelected, not here.
        onSelect.invoke(PhotoViewPager.ShowMode.CLICK_AND_SHOW);
        return VoidResult.INSTANCE;
    }
}
