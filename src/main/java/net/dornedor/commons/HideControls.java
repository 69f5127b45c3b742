/*
 * Action that hides the controls layout with View.GONE, so the hidden layout takes no space;
 * onCreate passes it to the text buttons and to the start actions.
 */
package net.dornedor.commons;

import android.view.View;
import android.widget.LinearLayout;

import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

public final class HideControls extends LambdaBase implements NullaryFunction<VoidResult> {
    public final LinearLayout layout;

    public HideControls(LinearLayout linearLayout) {
        super(0);
        layout = linearLayout;
    }

    public VoidResult invoke() {
        layout.setVisibility(View.GONE);
        return VoidResult.INSTANCE;
    }
}
