/*
 * Failure callback that posts a DispatchTask with code 2 for its slot to the pager's main handler,
 * so the failure handling runs on the main looper.
 */
package net.dornedor.commons;

import net.dornedor.NullaryFunction;
import net.dornedor.DispatchTask;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class PostFailCallback extends LambdaBase implements NullaryFunction<VoidResult> {
    public final PhotoViewPager pager;
    public final PhotoViewPager.PhotoSlot slot;

    public PostFailCallback(PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(0);
        this.pager = pager;
        this.slot = slot;
    }

    public VoidResult invoke() {
        pager.mainHandler.post(new DispatchTask(2, slot));
        return VoidResult.INSTANCE;
    }
}
