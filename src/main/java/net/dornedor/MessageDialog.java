/*
 * Gives AppDialog's settings the names the premium screen uses. The two button lists are the same
 * list objects as AppDialog's extraTexts and extraListeners. The positive listener and the
 * outside-touch flag are copied into AppDialog's fields in onCreate.
 */
package net.dornedor;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * AppDialog under the names PremiumActivity uses.
 */
public class MessageDialog extends AppDialog {

    public interface ButtonListener extends ClickListener {
    }

    public ButtonListener positiveListener;
    public boolean cancelableOnTouchOutside = true;
    public final List<CharSequence> buttonTexts = extraTexts;
    public final List<ClickListener> buttonListeners = extraListeners;

    public MessageDialog(Context context, Void unused) {
        super(context, unused);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are copied only here, so they must be set before the dialog is created. Later
        // changes are not seen.
        onPositive = positiveListener;
        cancelOnTouchOutside = cancelableOnTouchOutside;
        super.onCreate(savedInstanceState);
    }
}
