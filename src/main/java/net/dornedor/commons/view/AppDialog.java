package net.dornedor.commons.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import net.dornedor.Callback2;

/**
 * net.dornedor.AppDialog with buttons that run two-argument functions: a column of buttons, an
 * optional Cancel (showCancel) and checkbox (checked, onCheckChanged), no OK button.
 */
public class AppDialog extends net.dornedor.AppDialog implements OptionDialog {

    public static final class Builder {
        public final AppDialog dialog;

        public Builder(Context context) {
            dialog = new AppDialog(context);
        }

        public Builder addButton(int textRes, Callback2<? super AppDialog, ? super View, ?> action) {
            dialog.extraTexts.add(dialog.getContext().getText(textRes));
            dialog.extraListeners.add((d, view) -> action.invoke(dialog, view));
            return this;
        }
    }

    public boolean showCancel = true;
    // runs after each tap on the checkbox, when checked already holds the new state
    public Callback2<? super AppDialog, ? super View, ?> onCheckChanged;

    public AppDialog(Context context) {
        super(context, null);
        showPositive = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showNegative = showCancel;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == checkBox && onCheckChanged != null)
            onCheckChanged.invoke(this, v);
    }
}
