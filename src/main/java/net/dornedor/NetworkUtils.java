package net.dornedor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

/**
 * Small helpers shared by the screens: sharing and copying links, the activity state check the
 * dialogs rely on, dp conversion.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    // 分享链接（系统分享面板）
    public static void shareLink(Context context, String url, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(send, title));
    }

    public static void share(Context context, String url, String title) {
        shareLink(context, url, title);
    }

    public static void copyToClipboard(Context context, CharSequence label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    // true when there is no activity, or it is finishing or destroyed: nothing may be shown then
    public static boolean isInactive(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isFinishing(Activity activity) {
        return isInactive(activity);
    }

    public static boolean isGone(Activity activity) {
        return isInactive(activity);
    }

    public static float dipToPixels(Context context, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    // A two-argument function as a MessageDialog button: it gets the dialog and the button.
    public static MessageDialog.ButtonListener toButtonListener(Callback2<? super MessageDialog, ? super View, ?> function) {
        return (dialog, view) -> function.invoke((MessageDialog) dialog, view);
    }

    public static void preparePanel(int featureId, Menu menu) {
        UiUtils.preparePanel(featureId, menu);
    }
}
