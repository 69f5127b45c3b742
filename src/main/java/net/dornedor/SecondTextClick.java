package net.dornedor;

import android.view.View;

import net.dornedor.commons.PhotoViewPager;

/**
 * Click on the second text of the controls panel: hides the panel.
 */
public final class SecondTextClick implements View.OnClickListener {
    public final NullaryFunction<VoidResult> hideAction;
    public final PhotoViewPager pager;

    public SecondTextClick(NullaryFunction<VoidResult> hideAction, PhotoViewPager pager) {
        this.hideAction = hideAction;
        this.pager = pager;
    }

    @Override
    public void onClick(View v) {
        hideAction.invoke();
    }
}
