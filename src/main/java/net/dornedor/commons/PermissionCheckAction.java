/*
 * Option-dialog callback that hands ViewerIntentOption.INSTANCE to the stored callback, but only
 * when UiUtils.checkPermission(transition) returns true; when it returns false nothing else
 * happens. Either way it returns VoidResult.INSTANCE.
 */
package net.dornedor.commons;

import android.content.Intent;
import android.view.View;

import net.dornedor.Callback2;
import net.dornedor.Callback;
import net.dornedor.LambdaBase;
import net.dornedor.UiUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.view.OptionDialog;

public final class PermissionCheckAction extends LambdaBase implements Callback2 {
    public final PhotoViewTransition transition;
    public final Callback<Callback<? super Intent, VoidResult>, VoidResult> callback;

    public PermissionCheckAction(PhotoViewTransition transition, Callback<? super Callback<? super Intent, VoidResult>, VoidResult> callback) {
        super(2);
        this.transition = transition;
        // The raw-type double cast drops the wildcard so call can take the option; it is unchecked
        // and tests nothing at runtime.
        this.callback = (Callback<Callback<? super Intent, VoidResult>, VoidResult>) (Callback) callback;
    }

    @Override
    public final Object invoke(Object v, Object v2) {
        OptionDialog dialog = (OptionDialog)v;
        View dialogView = (View)v2;

        if (UiUtils.checkPermission(transition)) {
            ViewerIntentOption action = ViewerIntentOption.INSTANCE;
            callback.call(action);
        }
        return VoidResult.INSTANCE;
    }
}
