package net.dornedor;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog LoginActivity and PremiumActivity show while a request runs.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
