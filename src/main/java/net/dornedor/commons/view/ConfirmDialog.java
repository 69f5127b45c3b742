/*
 * Adds nothing to MessageDialog; its Builder only makes a ConfirmDialog and exposes it for the
 * caller to fill.
 */
package net.dornedor.commons.view;

import android.content.Context;

/**
 * MessageDialog under the name BookmarkActivity uses.
 */
public class ConfirmDialog extends MessageDialog {

    public static final class Builder {
        public final ConfirmDialog dialog;

        public Builder(Context context) {
            dialog = new ConfirmDialog(context);
        }
    }

    public ConfirmDialog(Context context) {
        super(context);
    }
}
