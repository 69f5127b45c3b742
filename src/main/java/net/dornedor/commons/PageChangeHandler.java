package net.dornedor.commons;

import androidx.viewpager.widget.ViewPager;

import net.dornedor.NullaryFunction;
import net.dornedor.VoidResult;

/**
 * A new page hides the controls panel of the last one, becomes the current page and reports its
 * own status.
 */
public final class PageChangeHandler extends ViewPager.SimpleOnPageChangeListener {
    public final NullaryFunction<VoidResult> onHide;
    public final PhotoViewPager owner;

    public PageChangeHandler(NullaryFunction<VoidResult> onHide, PhotoViewPager owner) {
        this.onHide = onHide;
        this.owner = owner;
    }

    @Override
    public void onPageSelected(int position) {
        onHide.invoke();
        owner.currentIndex = position;
        var slots = owner.slots;
        if (slots != null && slots[position] != null) slots[position].updateStatusText();
    }
}
