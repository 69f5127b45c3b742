/*
 * A dialog whose OK action comes from onConfirm, wired up when the dialog is created.
 */
package net.dornedor.commons.view;

import android.content.Context;
import android.os.Bundle;

import net.dornedor.AppDialog;
import net.dornedor.Callback2;

/**
 * A confirmation: title, message, OK and Cancel; OK runs onConfirm with (this dialog, the button).
 */
public class MessageDialog extends AppDialog {

    public static final class Builder {
        public final MessageDialog dialog;

        public Builder(Context context) {
            dialog = new MessageDialog(context);
        }
    }

    @SuppressWarnings("rawtypes")
    public Callback2 onConfirm;

    public MessageDialog(Context context) {
        super(context, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // onConfirm is read only here in onCreate, so it must be set before the first show; when
        // it is null, onPositive is left as it was.
        if (onConfirm != null)
            onPositive = (dialog, view) -> onConfirm.invoke(this, view);
        super.onCreate(savedInstanceState);
    }
}
