/*
 * Gives AppDialog's settings the names the history screen uses. The item lists are the same list
 * objects as AppDialog's extraTexts and extraListeners. The positive listener and button
 * visibility are copied into AppDialog's fields in onCreate.
 */
package net.dornedor;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * AppDialog under the names HistoryActivity uses.
 */
public class MessageDialogBuilder extends AppDialog {

    public interface OnDialogClickListener extends ClickListener {
    }

    public OnDialogClickListener onPositiveClick;
    public boolean showPositiveButton = true;
    public final List<CharSequence> itemLabels = extraTexts;
    public final List<ClickListener> itemActions = extraListeners;

    public MessageDialogBuilder(Context context, Void unused) {
        super(context, unused);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are copied only here, so they must be set before the dialog is created. Later
        // changes are not seen.
        onPositive = onPositiveClick;
        showPositive = showPositiveButton;
        super.onCreate(savedInstanceState);
    }
}
