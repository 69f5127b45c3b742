package net.dornedor.commons;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Consumes every key so the progress dialog cannot be dismissed.
public final class ConsumeKeyListener implements DialogInterface.OnKeyListener {
    public static final ConsumeKeyListener INSTANCE = new ConsumeKeyListener();

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return true;
    }
}
