/*
 * Draws a progress bar by hand: setProgress clamps and stores the percentage and asks for a
 * redraw, and onDraw paints the filled line, the text and the rest of the track from it.
 */
package net.dornedor.commons.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Number progress bar: a horizontal bar with the percentage written at the end of the filled part.
 */
public class NumberProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 scaled pixels, so the label follows the user's font size.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getProgress() {
        return progress;
    }

    // 0..100; values outside are clamped
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = paint.measureText(text);
        float middle = getHeight() / 2f;
        // The text width is taken out first so the label still fits at 100%; e.g. width 300, text
        // 40 and 50% give reached 130.
        float reached = (getWidth() - textWidth) * progress / 100f;
        paint.setColor(Color.rgb(0x00, 0x96, 0xFA));
        canvas.drawRect(0, middle - 2, reached, middle + 2, paint);
        canvas.drawText(text, reached, middle - (paint.descent() + paint.ascent()) / 2, paint);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(reached + textWidth, middle - 1, getWidth(), middle + 1, paint);
    }
}
