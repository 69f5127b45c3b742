/*
 * Extends AppDialog with the fields PhotoViewer sets. items and itemListeners are the very lists
 * extraTexts and extraListeners. onCreate copies canceledOnTouchOutside across before the dialog
 * is built, then may resize its window or turn off dimming.
 */
package net.dornedor;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

/**
 * AppDialog under the names PhotoViewer uses, with two window options: fullScreen fills the
 * screen, dim darkens what is behind.
 */
public class DialogBuilder extends AppDialog {

    public interface OnItemClickListener extends ClickListener {
    }

    public boolean canceledOnTouchOutside = true,
            fullScreen = false,
            dim = true;
    public final List<CharSequence> items = extraTexts;
    public final List<ClickListener> itemListeners = extraListeners;

    public DialogBuilder(Context context, Void unused) {
        super(context, unused);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cancelOnTouchOutside = canceledOnTouchOutside;
        super.onCreate(savedInstanceState);
        // These window changes come after super.onCreate, so they apply on top of whatever it
        // sets.
        if (fullScreen)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!dim)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
