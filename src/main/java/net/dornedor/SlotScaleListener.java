/*
 * Starts loading a page's original from the scale changes of its PhotoView, but only while the
 * slot's preview is done.
 */
package net.dornedor;

import com.github.chrisbanes.photoview.PhotoView;

import net.dornedor.commons.PhotoViewPager;

/**
 * Zooming into a page's preview loads its original.
 */
public final class SlotScaleListener implements PhotoView.OnScaleChangedListener {
    public final PhotoViewPager.PhotoSlot slot;

    public SlotScaleListener(PhotoViewPager.PhotoSlot slot) {
        this.slot = slot;
    }

    @Override
    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
        // A pinch fires many scale events; this check lets only those in PREVIEW_DONE start a
        // load.
        if (slot.loadState == PhotoViewPager.LoadState.PREVIEW_DONE)
            slot.loadOriginal();
    }
}
