package net.dornedor.commons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dornedor.AppConfig;
import net.dornedor.PageBridge;
import net.dornedor.stub.BackendServer;
import net.dornedor.stub.PictureSite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host (Robolectric) with the backend and picture-site stand-ins running and prints what the
 * main screen shows. Run it with: mvn -q test -Dtest=StartMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainScreen {
    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(new JSONObject().put("mp", "https://www.pixiv.net/").put("u_vc", "20200504"));
        AppConfig.backendUrl = backend.url();
        // The picture site's hosts (and the proxy's DNS servers) point at its stand-in on this machine.
        PictureSite site = PictureSite.install();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView web = shadowOf(activity.webView);
            web.performSuccessfulPageLoadClientCallbacks();
            System.out.println("Start page: " + web.getLastLoadedUrl());
            // Robolectric's WebView runs no scripts: make start.html's call to the app in its place.
            ((PageBridge) web.getJavascriptInterface("__PIXIV_CRUSADER")).start();
            long end = System.currentTimeMillis() + 15000;
            while (web.getLastLoadedUrl().equals(PageBridge.START_PAGE) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Title: " + activity.toolbar.getTitle());
            System.out.println("Loaded URL: " + web.getLastLoadedUrl());
            System.out.println("User: " + AppConfig.userId);
            activity.popupMenu.show();
            System.out.println("Menu: " + items(activity.popupMenu.window.getContentView(), new StringBuilder()));
        } finally {
            site.stop();
            backend.stop();
        }
    }

    // The popup's icons (by their descriptions) and rows, in order.
    private static StringBuilder items(View view, StringBuilder out) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0)
            out.append(out.length() == 0 ? "" : " | ").append(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                items(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
