package net.dornedor;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class IconUtils {
    // The drawable of resId, or null when there is none.
    public static Drawable loadIcon(Context context, int resId) {
        if (resId == 0)
            return null;
        try {
            return ContextCompat.getDrawable(context, resId);
        } catch (Exception e) {
            return null;
        }
    }
}
