/*
 * Start action for the tip path: it runs the pager start action, then shows the tip keyed
 * "tip_tr_a" only if owner.showTips is still true. onCreate runs it directly, or as the show-mode
 * dialog's completion when no mode is set.
 */
package net.dornedor.commons;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.PagerView;

public final class StartWithTip extends LambdaBase implements NullaryFunction<VoidResult> {
    public final PhotoViewPager owner;
    public final NullaryFunction<PagerView> loadAction;

    public StartWithTip(StartPager loadStartAction, PhotoViewPager owner) {
        super(0);
        loadAction = loadStartAction;
        this.owner = owner;
    }

    public VoidResult invoke() {
        loadAction.invoke();
        if (owner.showTips) {
            UiUtils.showTip(owner, "tip_tr_a", owner.getString(R.string.info_switch_mode));
        }
        return VoidResult.INSTANCE;
    }
}
