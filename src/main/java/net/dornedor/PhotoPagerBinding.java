/*
 * Groups the pager screen's root layout, its page view and the controls panel, which ProcessTask
 * reaches through pager.binding.controls.
 */
package net.dornedor;

import android.widget.RelativeLayout;

import net.dornedor.commons.view.PagerView;

/**
 * The views of layout activity_photo_pager.
 */
public final class PhotoPagerBinding {
    public final RelativeLayout root;
    public final PagerView pager;
    public final PhotoControlsBinding controls;

    public PhotoPagerBinding(RelativeLayout root, PagerView pager, PhotoControlsBinding controls) {
        this.root = root;
        this.pager = pager;
        this.controls = controls;
    }
}
