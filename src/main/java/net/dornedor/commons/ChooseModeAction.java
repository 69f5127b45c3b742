package net.dornedor.commons;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class ChooseModeAction extends LambdaBase implements NullaryFunction<VoidResult> {
    public final PhotoViewPager.PhotoSlot slot;

    public ChooseModeAction(PhotoViewPager.PhotoSlot slot) {
        super(0);
        this.slot = slot;
    }

    /**
     * Shows the page's result again, in the mode just chosen. Nothing shows before it is ready.
     */
    public VoidResult invoke() {
        if (slot.onReady != null) slot.onReady.invoke();
        return VoidResult.INSTANCE;
    }
}
