/*
 * Checks two things: the main screen adds a page to AppConfig.historyBox once that page finishes
 * loading, and tapping its row in HistoryActivity makes the main screen load the page again.
 */
package net.dornedor.commons;

import static net.dornedor.commons.ListsTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.dornedor.AppConfig;
import net.dornedor.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The main screen records the pages it shows; History hands a tapped one back to it. */
@RunWith(RobolectricTestRunner.class)
public class VisitedPagesTest {
    @Test
    public void aFinishedPageIsListedAndItsRowOpensItAgain() throws Exception {
        BackendServer backend = new BackendServer(new JSONObject().put("mp", "https://www.pixiv.net/"));
        AppConfig.backendUrl = backend.url();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until the menu is built and the backend's config with "mp" has arrived, so the
            // page-finished calls below meet a ready screen.
            MainActivityTest.waitFor(() -> main.popupMenu != null && AppConfig.getConfig("mp") != null);
            ShadowWebView web = shadowOf(main.webView);
            String page = "https://www.pixiv.net/ranking.php";
            web.getWebViewClient().onPageFinished(main.webView, page);
            // The same page finished twice still leaves only one entry.
            web.getWebViewClient().onPageFinished(main.webView, page);
            assertEquals(1, AppConfig.historyBox.count());

            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            idle();
            history.historyList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ItemContainer).performClick();
            // Robolectric passes no result between activities by itself, so the test hands
            // History's result intent to the main screen here, under request code 8080.
            main.onActivityResult(8080, Activity.RESULT_OK, shadowOf(history).getResultIntent());
            assertEquals(page, web.getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }
}
