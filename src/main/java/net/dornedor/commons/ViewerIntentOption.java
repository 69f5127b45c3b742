/*
 * One shared callback that sets the boolean extra "a" to true on the Intent it is given, then
 * returns the shared VoidResult.
 */
package net.dornedor.commons;

import android.content.Intent;

import net.dornedor.Callback;
import net.dornedor.LambdaBase;
import net.dornedor.VoidResult;

/**
 * Opens the pager processing every page (extra "a").
 */
public final class ViewerIntentOption extends LambdaBase implements Callback<Intent, VoidResult> {
    public static final ViewerIntentOption INSTANCE = new ViewerIntentOption();

    private ViewerIntentOption() {
        super(1);
    }

    @Override
    public VoidResult call(Intent intent) {
        intent.putExtra("a", true);
        return VoidResult.INSTANCE;
    }
}
