package net.dornedor;

import android.view.View;

/**
 * A click listener that runs a function of no arguments.
 */
public final class ClickAction implements View.OnClickListener {
    // which listener of the screen this is; the function alone decides what happens
    public final int kind;
    public final NullaryFunction<VoidResult> action;

    public ClickAction(int kind, NullaryFunction<VoidResult> action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.invoke();
    }
}
