package net.dornedor;

import android.view.View;

/**
 * A click listener that calls the callback with null.
 */
public final class CallbackClickListener implements View.OnClickListener {
    // which listener of the screen this is; the callback alone decides what happens
    public final int kind;
    public final Callback<?, ?> action;

    public CallbackClickListener(int kind, Callback<?, ?> action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.call(null);
    }
}
