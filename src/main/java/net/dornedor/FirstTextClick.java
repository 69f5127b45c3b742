package net.dornedor;

import android.view.View;

import net.dornedor.commons.PhotoViewPager;

/**
 * Click on the first text of the controls panel: shows the second text when it waits for this
 * click (CLICK_AND_SHOW), else hides the panel.
 */
public final class FirstTextClick implements View.OnClickListener {
    public final NullaryFunction<VoidResult> hideAction;
    public final int kind;
    public final PhotoViewPager pager;

    public FirstTextClick(NullaryFunction<VoidResult> hideAction, int kind, PhotoViewPager pager) {
        this.hideAction = hideAction;
        this.kind = kind;
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        var secondScroll = pager.binding.controls.secondScroll;
        if (secondScroll.getVisibility() != View.VISIBLE) {
            secondScroll.setVisibility(View.VISIBLE);
        } else {
            hideAction.invoke();
        }
    }
}
