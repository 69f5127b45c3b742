/*
 * A shared callback that sets the boolean extra "t" to true on the Intent passed to it, changing
 * that Intent in place.
 */
package net.dornedor.commons;

import android.content.Intent;

import net.dornedor.Callback;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

/**
 * Opens the pager processing its start page only (extra "t").
 */
public final class AltViewerIntentOption extends LambdaBase implements Callback<Intent, VoidResult> {
    public static final AltViewerIntentOption INSTANCE = new AltViewerIntentOption();

    /**
     * The constructor is private, so callers use INSTANCE; the callback holds no state.
     */
    private AltViewerIntentOption() {
        super(1);
    }

    @Override
    public VoidResult call(Intent intent) {
        intent.putExtra("t", true);
        return VoidResult.INSTANCE;
    }
}
