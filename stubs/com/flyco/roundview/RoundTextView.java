// Stand-in for FlycoRoundView's RoundTextView (not served by Maven Central): a TextView whose
// background is a rounded rectangle described by its RoundDelegate.
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.dornedor.RoundDelegate;

public class RoundTextView extends TextView {
    private final RoundDelegate delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = new RoundDelegate(this);
    }

    public RoundDelegate getDelegate() {
        return delegate;
    }
}
