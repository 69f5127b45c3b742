package net.dornedor;

import net.dornedor.commons.PhotoViewPager;

/**
 * Runs on the main thread after a page's picture failed to load: kind 2 for the preview, 3 for
 * the original. PhotoSlot.showPreviewFailed handles both.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final PhotoViewPager.PhotoSlot slot;

    public DispatchTask(int kind, PhotoViewPager.PhotoSlot slot) {
        this.kind = kind;
        this.slot = slot;
    }

    @Override
    public void run() {
        slot.showPreviewFailed();
    }
}
