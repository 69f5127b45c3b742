/*
 * A no-argument function for one photo slot: each invoke calls requestLoad on it and returns the
 * shared VoidResult.
 */
package net.dornedor.commons;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class ProcessAction extends LambdaBase implements NullaryFunction<VoidResult> {
    public final PhotoViewPager.PhotoSlot slot;

    public ProcessAction(PhotoViewPager.PhotoSlot slot) {
        super(0);
        this.slot = slot;
    }

    public VoidResult invoke() {
        slot.requestLoad();
        return VoidResult.INSTANCE;
    }
}
