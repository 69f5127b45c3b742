package net.dornedor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.dornedor.commons.AppState;
import net.dornedor.commons.DownloaderActivity;
import net.dornedor.commons.MainActivity;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.PremiumActivity;
import net.dornedor.pixiver.R;

/**
 * Static UI helpers of the screens (UiHelper is the same helper under another name: its callers
 * use this class).
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void toast(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a link in the main screen: a screen started for a result hands it back as extra "u"
     * (MainActivity opens it), any other starts MainActivity with the link. finish closes this
     * screen afterwards.
     */
    public static void openUrl(Activity activity, String url, boolean finish) {
        if (activity.getCallingActivity() != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("u", url));
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .setClass(activity, MainActivity.class));
        }
        if (finish)
            activity.finish();
    }

    // The list screens' theme: dark when the local setting "dm" is on. Call before setContentView.
    public static void applyTheme(Activity activity) {
        activity.setTheme(AppConfig.getBoolean("dm", false) ? R.style.InnerTheme_Dark : R.style.InnerTheme);
    }

    // Shows message once per key; later calls with that key show nothing.
    public static void showTip(Activity activity, String key, String message) {
        if (AppConfig.getLocalBoolean(key, false))
            return;
        AppConfig.putLocal(key, "true");
        AppDialog dialog = new AppDialog(activity, null);
        dialog.showTitle = false;
        dialog.showNegative = false;
        dialog.message = message;
        dialog.show();
    }

    public static void setGroupedByDay(Context context, boolean grouped) {
        AppState.putValue("gbd", grouped);
    }

    // The premium features' gate: true when they are unlocked, else shows the unlock dialog.
    public static boolean checkPermission(Activity activity) {
        if (AppState.featuresUnlocked)
            return true;
        showUnlockDialog(activity);
        return false;
    }

    // Asks to unlock the premium features; OK opens the premium screen.
    public static void showUnlockDialog(Activity activity) {
        AppDialog dialog = new AppDialog(activity, null);
        dialog.title = activity.getText(R.string.upgrade_now);
        dialog.message = activity.getText(R.string.unlocking_message);
        dialog.onPositive = (d, v) -> activity.startActivity(
                new Intent(activity, PremiumActivity.class));
        dialog.show();
    }

    // Before a picture loads: the local proxy takes its host as in use (ImageLoader.recordHostTime).
    public static void noteLoading(Activity activity, String url) {
        ImageLoader.recordHostTime(Uri.parse(url).getHost());
    }

    /**
     * Decodes an image, halving its size until width * height * 4 fits maxBytes. null when the
     * data is no image.
     */
    public static Bitmap decodeBitmap(FileDescriptor fd, long maxBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) * 4 > maxBytes)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    // Options menus show their items' icons in the overflow too.
    public static void preparePanel(int featureId, Menu menu) {
        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
    }

    public static void prepareMenu(int featureId, Menu menu) {
        preparePanel(featureId, menu);
    }

    /** The filter menu of the download list: all, unfinished or done downloads. */
    public static List<MenuDialog.Item> buildMenu(Activity activity, DownloadHelper.MenuCallback callback) {
        int[] texts = {R.string.filter_all, R.string.filter_unfinished, R.string.filter_done};
        List<MenuDialog.Item> menu = new ArrayList<>();
        for (DownloaderActivity.FilterMode mode : DownloaderActivity.FilterMode.values()) {
            int text = texts[mode.ordinal()];
            menu.add(new MenuDialog.Item(activity.getText(text), callback.select(mode, text)));
        }
        return menu;
    }

    // The menu belongs to the activity: it shows only while that is open.
    public static void attachMenu(Activity activity, MenuDialog menu) {
        menu.owner = activity;
        menu.setOwnerActivity(activity);
    }

    /** Queues the download (see Downloads); onEnd hears on the main thread how it ended. */
    public static void enqueueDownload(Activity activity, Download download, UnaryFunction<? super Download, ?> onEnd) {
        Downloads.enqueue(activity, download, onEnd);
        toast(activity, R.string.download_queued);
    }

    public static void showDownloadDisabled(Activity activity) {
        toast(activity, R.string.download_disabled);
    }

    /** Opens the file in an app that shows its type; a toast tells when there is none. */
    public static void openFile(Context context, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
            context.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type == null ? "*/*" : type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            toast(context, R.string.no_app_for_link);
        }
    }
}
