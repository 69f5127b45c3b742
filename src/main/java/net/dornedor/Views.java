package net.dornedor;

import android.view.View;

public final class Views {
    private Views() {
    }

    /**
     * The view with this id in parent's tree, or null.
     */
    public static View findById(View parent, int id) {
        return parent.findViewById(id);
    }
}
