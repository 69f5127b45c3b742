/*
 * Checkbox listener for the show-mode dialog: on each change it copies the checkbox state into the
 * shared BooleanHolder, and ShowModeSelected reads that holder later. A null checkbox counts as
 * unchecked.
 */
package net.dornedor.commons;

import android.view.View;

import net.dornedor.BooleanHolder;
import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.AppDialog;

public final class RememberChoiceListener extends LambdaBase implements Callback2<AppDialog, View, VoidResult> {
    public final BooleanHolder remember;

    public RememberChoiceListener(BooleanHolder remember) {
        super(2);
        this.remember = remember;
    }

    public VoidResult invoke(AppDialog dialog, View any) {
        var cb = dialog.checkBox;
        boolean checked = cb != null ? cb.isChecked() : false;
        remember.value = checked;
        return VoidResult.INSTANCE;
    }
}
