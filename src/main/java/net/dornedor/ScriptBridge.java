/*
 * Gives the JavaScript of the activity's WebView a set of @JavascriptInterface calls, each
 * answering with a string or asking the activity to act. A lookup by key returns localized
 * strings, theme colours as "#rrggbb" text or RemoteConfig values, while other calls return the
 * display scale, an icon as Base64 PNG, or the bookmarks as JSON. Navigation, from FateUBW and the
 * "bmg" bookmark call, goes through openUrl as a message to the activity's handler, because bridge
 * calls arrive on a WebView thread, not the activity's.
 */
package net.dornedor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.dornedor.commons.MainActivity;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.pixiver.R;

import org.json.JSONArray;
import org.json.JSONObject;

final public class ScriptBridge {

    /**
     * The activity whose resources, theme, handler and bookmark box the bridge calls use; set once
     * by the constructor.
     */
    private MainActivity activity;

    public ScriptBridge(MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Queues a message with what 2 and the URL as obj on the activity's handler and returns
     * without waiting; the handler decides how the URL opens.
     */
    private void openUrl(String url) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = url;
        activity.handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String StoneOcean() {

        float density = activity.getResources().getDisplayMetrics().density;
        // Density divided by 4, as a percentage: density 2.0 gives 50 and returns "50%", while
        // 2.625 gives 65.625, which rounds to 66 and returns "66%".
        double percent = density * 1.0f / 4 * 100;
        percent = Math.round(percent);
        String rtn = (int) percent + "%";
        return rtn;
    }

    @JavascriptInterface
    public String STEELBALLRUN() {

        // decodeResource returns null when the mipmap can't be decoded into a bitmap, which sends
        // control to the app-icon fallback.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.updatebar);

        if (bitmap == null){

            Drawable drawable = IconUtils.loadIcon(activity, activity.getApplicationInfo().icon);
            if (drawable == null)
                bitmap = null;
            else {

                // Draws the icon into an ARGB_8888 bitmap of its intrinsic size, with bounds set
                // to the whole canvas so the icon fills it.
                bitmap = Bitmap.createBitmap(
                        drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }

        // Neither the mipmap nor the icon gave a picture, so the page gets an empty string.
        if (bitmap == null) return "";

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // Base64.DEFAULT breaks the output into lines, so the page receives text with newlines in
        // it.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Resolves a theme attribute, following references, to its colour int. For 0xFF336699,
     * toHexString gives "ff336699", substring(2) drops the alpha "ff", and the result is
     * "#336699".
     */
    private String resolveThemeColor(int attrId){

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        return "#" + Integer.toHexString(typedValue.data).substring(2);
    }

    @JavascriptInterface
    public String DiamondisnotCrash(String key) {

        // A key not listed below comes back unchanged, so the page shows the key text itself.
        // Several keys share one string, for example feedback and feedback_title.
        switch (key) {
            case "app_name":
                return activity.getString(R.string.app_name);

            case "yes":
                return activity.getString(R.string.yes);

            case "no":
                return activity.getString(R.string.no);

            case "sure":
                return activity.getString(R.string.sure);

            case "remove_bookmark":
                return activity.getString(R.string.remove);

            case "bookmark_title":
                return activity.getString(R.string.bookmark_title);

            case "bookmark_list":
                return activity.getString(R.string.bookmark_list);

            case "no_bookmark":
                return activity.getString(R.string.no_bookmark);

            case "goto":
                return activity.getString(R.string.go);

            case "lost_my_mind":
                return RemoteConfig.apiKey;

            case "fb_backend":
                return RemoteConfig.fbId;

            case "fb_photo_maxsize":
                return String.valueOf(RemoteConfig.uploadLimit);

            case "feedback":
                return activity.getString(R.string.feedback);

            case "feedback_title":
                return activity.getString(R.string.feedback);

            case "input_title":
                return activity.getString(R.string.title);

            case "textarea_title":
                return activity.getString(R.string.enter_detail_title);

            case "enter_detail_start":
                return activity.getString(R.string.enter_detail_start);

            case "enter_detail_stop":
                return activity.getString(R.string.enter_detail_stop);

            case "enter_detail_at_least":
                return activity.getString(R.string.enter_detail_at_least);

            case "submit":
                return activity.getString(R.string.submit);

            case "about_list":
                return activity.getString(R.string.about);

            case "version":
                // The version label is the localized version text followed by a fixed suffix.
                return activity.getString(R.string.version_num) + " 20191020";

            case "licence_info":
                return activity.getString(R.string.licence_info);

            case "licence_title":
                return activity.getString(R.string.licence_info);

            case "name":
                return activity.getString(R.string.name);

            case "modification":
                return activity.getString(R.string.is_modified);

            case "licence":
                return activity.getString(R.string.licence);

            case "bm_color_bg":
                return resolveThemeColor(R.attr.WebThemeBookmarkBackgroundColor);

            case "bm_color_font":
                return resolveThemeColor(R.attr.WebThemeBookmarkFontColor);

            case "bm_color_panelHeader":
                return resolveThemeColor(R.attr.WebThemeBookmarkPanelHeaderColor);

            case "bm_color_panelCollapse":
                return resolveThemeColor(R.attr.WebThemeBookmarkPanelCollapseColor);

            case "bm_color_boder":
                return resolveThemeColor(R.attr.WebThemeBookmarkBorderColor);

            case "release_note_title":
                return activity.getString(R.string.release_note);

            case "service_statement_title":
                return activity.getString(R.string.service_statement);

            case "release_note":
                return activity.getString(R.string.release_note);

            case "give_a_mark":
                return activity.getString(R.string.give_a_mark);

            case "service_statement":
                return activity.getString(R.string.service_statement);

            case "fb_contact_title":
                return activity.getString(R.string.fb_contact_title);

            case "fb_add_photos":
                return activity.getString(R.string.fb_add_photos);

            case "enter_email_please":
                return activity.getString(R.string.enter_email_please);

            default:
                return key;
        }
    }

    @JavascriptInterface
    public String Aha() {

        // Wraps RemoteConfig.localeRules in a JSONArray and returns its JSON text.
        JSONArray jsonArray = new JSONArray(RemoteConfig.localeRules);
        return jsonArray.toString();
    }

    @JavascriptInterface
    public void FateUBW() {

        // Points at the feedback page inside the app's assets; the page's file name comes from a
        // string resource.
        String url = "file:///android_asset/" + activity.getString(R.string.feedback_page);

        openUrl(url);
    }

    @JavascriptInterface
    public String StardustCrusaders(String method, String args) {

        // Every branch reads the whole list first, and "bmd" indexes into it, so an index from the
        // page means a position in getAll's order at the time of this call.
        List<Bookmark> result = activity.bookmarkBox.getAll();
        int totalResults = result.size();
        int index = -1;

        // "bml" answers {"bm0": {"bmu": url, "bmt": title}, ..., "bmc": count}, keyed by position.
        if (method.compareTo("bml") == 0) {

            JSONObject root = new JSONObject();

            for (Bookmark s : result) {

                // index starts at -1, so the first bookmark becomes bm0.
                index++;
                try {
                    JSONObject bm = new JSONObject();
                    bm.put("bmu", s.url);
                    bm.put("bmt", s.title);
                    root.put("bm" + String.valueOf(index), bm);
                } catch (Exception exception) {

                }
            }

            try {
                // bmc lets the page loop over bm0 to bm(bmc-1).
                root.put("bmc", totalResults);
            } catch (Exception exception) {

            }

            return root.toString();
        } else if (method.compareTo("bmd") == 0) {

            try {
                // A non-numeric or null args ends up at -1 and is refused below.
                index = Integer.parseInt(args);
            } catch (Exception exception) {

                index = -1;
            }

            // With 3 bookmarks, "3" or "-1" returns "no", and "1" removes the second bookmark.
            if (index < 0 || index >= totalResults) return "no";
            activity.bookmarkBox.remove(result.get(index));
        } else if (method.compareTo("bmg") == 0) {

            openUrl( args);
        }
        // A successful delete, "bmg" and any unknown method all return null.
        return null;
    }

    @JavascriptInterface
    public void StarFlyer() {

        // Asks the activity to refresh its settings, with the flags false and true.
        activity.refreshSettings(false, true);
    }
}
