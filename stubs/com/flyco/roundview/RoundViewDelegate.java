// Part of the RoundTextView stand-in (see RoundTextView): FlycoRoundView's delegate, the background
// of a round view. Set the fields, then update() draws them.
package com.flyco.roundview;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class RoundViewDelegate {
    private final View view;
    public int backgroundColor;
    public int strokeColor;
    /** In pixels, like cornerRadius; toPixels converts from dp. */
    public int strokeWidth;
    public int cornerRadius;

    public RoundViewDelegate(View view) {
        this.view = view;
    }

    public void update() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke(strokeWidth, strokeColor);
        background.setCornerRadius(cornerRadius);
        view.setBackground(background);
    }

    public int toPixels(int dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
