/*
 * Forwards every page event of the ViewPager to each entry of pageChangeListeners, through the one
 * listener the constructor registers. The list starts null and events are dropped until some
 * caller assigns it; entries added later get the events from then on.
 */
package net.dornedor.commons.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A ViewPager whose page-change listeners stand in a public list, made by its first user.
 */
public class PagerView extends ViewPager {
    public List<ViewPager.OnPageChangeListener> pageChangeListeners;

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Checked on each event because the list may still be unset.
                if (pageChangeListeners != null)
                    for (var listener : pageChangeListeners)
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListeners != null)
                    for (var listener : pageChangeListeners)
                        listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListeners != null)
                    for (var listener : pageChangeListeners)
                        listener.onPageScrollStateChanged(state);
            }
        });
    }
}
