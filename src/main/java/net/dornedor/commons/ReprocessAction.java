package net.dornedor.commons;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class ReprocessAction extends LambdaBase implements NullaryFunction<VoidResult> {
    public final PhotoViewPager.PhotoSlot slot;

    public ReprocessAction(PhotoViewPager.PhotoSlot slot) {
        super(0);
        this.slot = slot;
    }

    /**
     * Forgets the last outcome, so requestLoad, which starts only from NONE, processes the page
     * again.
     */
    public VoidResult invoke() {
        slot.downloadState = PhotoViewPager.DownloadState.NONE;
        slot.extraText = null;
        slot.onReady = null;
        slot.requestLoad();
        return VoidResult.INSTANCE;
    }
}
