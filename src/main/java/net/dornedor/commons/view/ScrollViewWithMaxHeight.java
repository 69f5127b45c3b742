/*
 * Caps a ScrollView's height by rewriting the height measure spec before the normal measure runs;
 * setMaxHeight stores the cap and asks for a new layout.
 */
package net.dornedor.commons.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView with a maximum height: taller content scrolls inside it.
 */
public class ScrollViewWithMaxHeight extends ScrollView {
    // -1: no maximum
    private int maxHeight = -1;

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // An unspecified height or one above the cap becomes the cap, always as AT_MOST; e.g.
            // a 900 px limit with cap 400 measures within 400.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > maxHeight)
                size = maxHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
