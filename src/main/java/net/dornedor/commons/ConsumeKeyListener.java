/*
 * Implements a dialog key listener that reports every key event as handled by returning true from
 * onKey, whatever the key code or event, so the dialog's default key handling, such as closing on
 * the back key, does not run.
 */
package net.dornedor.commons;

import android.content.DialogInterface;
import android.view.KeyEvent;

//=============================================================================
// Consumes every key so the progress dialog cannot be dismissed.
public final class ConsumeKeyListener
implements DialogInterface.OnKeyListener {
//-----------------------------------------------------------------------------

    public static final ConsumeKeyListener INSTANCE;

    static {
        // The shared instance is created once, when the class loads. It can serve any number of
        // dialogs because onKey neither reads nor keeps any state.
        INSTANCE = new ConsumeKeyListener();
    }

    //-------------------------------
    public ConsumeKeyListener() {
        //-------------------------------
    }

    //-------------------------------
    @Override final public boolean onKey(
        DialogInterface dialogI,
        int keyCode,
        KeyEvent event
    ) {
        //-------------------------------

        return true;

    }
}
