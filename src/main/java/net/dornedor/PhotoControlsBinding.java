/*
 * Holds the views of the pager's controls panel so that code reaches them by field instead of
 * looking them up; the constructor only stores its six arguments.
 */
package net.dornedor;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flyco.roundview.RoundTextView;

import net.dornedor.commons.view.ScrollViewWithMaxHeight;

/**
 * The controls panel of layout activity_photo_pager: a drag handle and two texts, each in its own
 * scroll view.
 */
public final class PhotoControlsBinding {
    public final LinearLayout root;
    public final ImageView handle;
    /**
     * ProcessTask puts the original's link in the first text and its size in the second. It shows
     * or hides the second through its scroll view, not through the text itself.
     */
    public final RoundTextView firstText;
    public final ScrollViewWithMaxHeight firstScroll;
    public final RoundTextView secondText;
    public final ScrollViewWithMaxHeight secondScroll;

    public PhotoControlsBinding(LinearLayout root, ImageView handle, RoundTextView firstText, ScrollViewWithMaxHeight firstScroll, RoundTextView secondText, ScrollViewWithMaxHeight secondScroll) {
        this.root = root;
        this.handle = handle;
        this.firstText = firstText;
        this.firstScroll = firstScroll;
        this.secondText = secondText;
        this.secondScroll = secondScroll;
    }
}
