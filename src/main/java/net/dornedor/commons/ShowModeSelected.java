/*
 * Callback run when a mode button is pressed in the show-mode dialog: it sets the pager's
 * showMode, stores or clears the remembered choice, then runs the dialog's completion action.
 */
package net.dornedor.commons;

import net.dornedor.BooleanHolder;
import net.dornedor.NullaryFunction;
import net.dornedor.UnaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class ShowModeSelected extends LambdaBase implements UnaryFunction<PhotoViewPager.ShowMode, VoidResult> {
    public final PhotoViewPager owner;
    public final BooleanHolder remember;
    public final NullaryFunction<VoidResult> onDone;

    public ShowModeSelected(PhotoViewPager owner, BooleanHolder remember, NullaryFunction<VoidResult> onDone) {
        super(1);
        this.owner = owner;
        this.remember = remember;
        this.onDone = onDone;
    }

    public VoidResult invoke(PhotoViewPager.ShowMode mode) {
        owner.showMode = mode;
        // Example: SHOW_ALL with the box checked stores "1", which fromSetting maps back to
        // SHOW_ALL on the next start; unchecked writes null.
        Prefs.putString("tr_ps", remember.value ? String.valueOf(mode.ordinal()) : null);
        if (onDone != null) {
            onDone.invoke();
            return VoidResult.INSTANCE;
        }
        // Without an onDone the result is null rather than VoidResult.INSTANCE.
        return null;
    }
}
