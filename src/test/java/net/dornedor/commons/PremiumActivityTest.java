/*
 * Exercises the premium-membership screen against the account server that AccountScreenTest
 * provides. Tests log in, mark the account paid with service.setPaid and sync, then open
 * PremiumActivity and read its expiry text, buttons, dialogs, popups and the cards built from the
 * server's sections. The screen loads in the background, so most checks go through waitFor or
 * through openLoaded, which waits for the cards. pull fakes a pull-to-refresh gesture with raw
 * touch events.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import net.dornedor.AppConfig;
import net.dornedor.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest extends AccountScreenTest {

    private static PremiumActivity open(Intent intent) {
        return Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
    }

    /** Opens the screen and waits until the server's cards are in and the round of replies is over. */
    private static PremiumActivity openLoaded(Intent intent) throws InterruptedException {
        PremiumActivity activity = open(intent);
        // pointsContainer is set once the cards are built. The retry count must also sit at a
        // multiple of 10, such as 0, 10 or 20, before the screen counts as settled.
        waitFor(() -> activity.pointsContainer != null && activity.auxRetries % 10 == 0);
        return activity;
    }

    private static ViewGroup cards(PremiumActivity activity) {
        return activity.findViewById(R.id.ExpandableCardViewContainer);
    }

    /** Pulls the content down past the refresh header and lets go. */
    private static void pull(PremiumActivity activity) {
        SmartRefreshLayout refreshLayout = activity.findViewById(R.id.refreshLayout);
        // The finger ends three header heights below where it started: with a 60 px header, y is
        // 280, a drag of 180 px.
        int y = 100 + 3 * refreshLayout.headerHeight;
        long time = SystemClock.uptimeMillis();
        // The gesture is a down, a short move, a long move to y and an up there. Each event is 10
        // ms after the last and all share one down time, as a real pull would.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** Logs in and buys: the membership is paid, but not yet on this device. */
    private void buy() throws Exception {
        logIn();
        // The server now records a paid expiry for the account, but the app learns of it only
        // through sync.
        service.setPaid(EMAIL, "2030-01-01");
        sync();
    }

    @Test
    public void unpaidMembershipStaysUnpaid() throws Exception {
        logIn();
        // Before any payment this call gets r = 1 from the server, and the sync after it leaves
        // the app unpaid.
        assertEquals(1, call("um", "a", "b").getInt("r"));
        sync();
        assertEquals(3, AppConfig.getMembershipType());
        assertFalse(AppConfig.premium);
        PremiumActivity activity = openLoaded(null);
        assertEquals(activity.getString(R.string.premium_none), text(activity.findViewById(R.id.txt_exp_time)));
        assertEquals(activity.getString(R.string.logout), text(activity.findViewById(R.id.btn_logout)));
        assertEquals(EMAIL, text(activity.findViewById(R.id.txt_user_email)));
        // hintText, whose click opens the buy help, stays visible while the account is unpaid.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hintText).getVisibility());
    }

    @Test
    public void withoutAccountTheButtonGoesToLogIn() throws Exception {
        PremiumActivity activity = openLoaded(null);
        assertEquals(activity.getString(R.string.not_logged_in), text(activity.findViewById(R.id.txt_user_email)));
        assertEquals(activity.getString(R.string.login), text(activity.findViewById(R.id.btn_logout)));
        activity.findViewById(R.id.btn_logout).performClick();
        // With no account, the same button starts LoginActivity and finishes this screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void memberSetByTheTestSeesTheExpiry() throws Exception {
        buy();
        // Unlike restoreOnThisDeviceFromTheDialog, this test makes the call and a second sync
        // before the screen opens. So the app is already premium here and no dialog is raised.
        call("um", "a", "b");
        sync();
        assertTrue(AppConfig.premium);
        PremiumActivity activity = openLoaded(null);
        assertEquals(String.format(activity.getString(R.string.premium_expires_on), "2030-01-01"), text(activity.findViewById(R.id.txt_exp_time)));
        assertEquals(View.GONE, activity.findViewById(R.id.hintText).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buyReturnsTheLinkToTheMainScreen() throws Exception {
        PremiumActivity activity = openLoaded(null);
        // Marks the screen as started for a result by MainActivity. The buy click then finishes it
        // with RESULT_OK and the server's premium link under "u".
        shadowOf(activity).setCallingActivity(new ComponentName(activity, MainActivity.class));
        activity.findViewById(R.id.btn_buy).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.url() + "premium", shadowOf(activity).getResultIntent().getStringExtra("u"));
    }

    @Test
    public void restoreOnThisDeviceFromTheDialog() throws Exception {
        buy();
        PremiumActivity activity = openLoaded(null);
        assertEquals(activity.getString(R.string.premium_not_on_this_device), text(activity.findViewById(R.id.txt_exp_time)));
        // The paid-elsewhere state raises a dialog when the screen opens, and its OK starts the
        // restore. The restore counts as done once type 1 is set and loadingDialog is cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
        waitFor(() -> AppConfig.getMembershipType() == 1 && activity.loadingDialog == null);
        waitFor(() -> text(activity.findViewById(R.id.txt_exp_time)).contains("2030-01-01"));
    }

    @Test
    public void launchFromAPurchaseRestoresAtOnce() throws Exception {
        buy();
        // An intent with action "b" makes the screen restore as soon as it opens.
        PremiumActivity activity = open(new Intent("b"));
        // No question first: the only dialog is the progress of the restore.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        waitFor(() -> text(activity.findViewById(R.id.txt_exp_time)).contains("2030-01-01"));
        assertTrue(AppConfig.premium);
    }

    @Test
    public void logOutTurnsTheBlockBackToLogIn() throws Exception {
        logIn();
        sync();
        PremiumActivity activity = openLoaded(null);
        activity.findViewById(R.id.btn_logout).performClick();
        // The click sets the progress dialog synchronously, and it is cleared once the logout
        // completes; the type is 0 after that.
        assertNotNull(activity.loadingDialog);
        waitFor(() -> activity.getString(R.string.login).equals(text(activity.findViewById(R.id.btn_logout))));
        assertEquals(0, AppConfig.getMembershipType());
        assertNull(activity.loadingDialog);
    }

    @Test
    public void serverCardsShowNoticeColoursOrdersAndDevices() throws Exception {
        buy();
        call("um", "a", "b");
        sync();
        PremiumActivity activity = openLoaded(null);
        ViewGroup cards = cards(activity);
        assertEquals(4, cards.getChildCount());
        assertNotNull(findText(cards, "Premium members get night mode and original-size downloads."));
        assertNotNull(findText(cards, "Premium on another device"));
        assertNotNull(findText(cards, "T1000"));
        assertNotNull(findText(cards, "Device 1"));
        assertNotNull(findText(cards, activity.getString(R.string.premium_this_device)));
        // The cards at pointsIndex and devicesIndex must both be shown for this paid account.
        assertEquals(View.VISIBLE, activity.expandableCards.get(activity.pointsIndex).getVisibility());
        assertEquals(View.VISIBLE, activity.expandableCards.get(activity.devicesIndex).getVisibility());
    }

    @Test
    public void cachedCardsShowAtOnceAndTheCacheIsRenewed() throws Exception {
        String cached = new JSONArray().put(new JSONObject().put("t", "Old").put("c", "Cached notice")).toString();
        // Cards cached under this key are shown when the screen opens, before the server answers.
        // The wait below ends when the reply replaces the cache with service.sections.
        AppConfig.putString("/um/a/j", cached);
        PremiumActivity activity = open(null);
        assertEquals(1, cards(activity).getChildCount());
        assertNotNull(findText(cards(activity), "Cached notice"));
        waitFor(() -> !cached.equals(AppConfig.getString("/um/a/j", null)));
        assertEquals(new JSONArray(service.sections).toString(), AppConfig.getString("/um/a/j", null));
        // No points card among them: a refresh still builds no second set of cards.
        pull(activity);
        assertEquals(1, cards(activity).getChildCount());
    }

    @Test
    public void removeADevice() throws Exception {
        logIn();
        // The login below runs under another requestKey, so the server lists a second device. The
        // app's own key is put back before syncing.
        String mine = AppConfig.requestKey;
        AppConfig.requestKey = "other device";
        call("um", "a", "l", "m", EMAIL, "p", PASSWORD);
        AppConfig.requestKey = mine;
        sync();
        PremiumActivity activity = openLoaded(null);
        assertNotNull(findText(cards(activity), "Device 2"));
        // Clicking a remove control drops Device 2 from the list, while Device 1 stays.
        findText(cards(activity), activity.getString(R.string.premium_remove)).performClick();
        waitFor(() -> findText(cards(activity), "Device 2") == null);
        assertNotNull(findText(cards(activity), "Device 1"));
    }

    @Test
    public void pullToRefreshSyncsTheMembership() throws Exception {
        logIn();
        sync();
        PremiumActivity activity = openLoaded(null);
        assertEquals(activity.getString(R.string.premium_none), text(activity.findViewById(R.id.txt_exp_time)));
        // The account is paid only after the screen is open, so only the refresh can bring the new
        // state in. Type 2 goes with the premium_not_on_this_device text.
        service.setPaid(EMAIL, "2030-01-01");
        pull(activity);
        waitFor(() -> activity.getString(R.string.premium_not_on_this_device).equals(text(activity.findViewById(R.id.txt_exp_time))));
        assertEquals(2, AppConfig.getMembershipType());
    }

    @Test
    public void failedRefreshShowsTheDefaultMessage() throws Exception {
        PremiumActivity activity = openLoaded(null);
        // With the server down, the refresh fails and the screen toasts network_error.
        server.stop();
        pull(activity);
        waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void helpBubbleShowsAndOkClosesIt() throws Exception {
        PremiumActivity activity = openLoaded(null);
        // The question text opens a help popup; hintText then opens a second one, and its OK
        // button dismisses it.
        activity.findViewById(R.id.wtf_text).performClick();
        PopupWindow bubble = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertNotNull(findText(bubble.getContentView(), activity.getString(R.string.premium_what_is_help)));

        activity.findViewById(R.id.hintText).performClick();
        bubble = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertNotNull(findText(bubble.getContentView(), activity.getString(R.string.premium_buy_help)));
        findText(bubble.getContentView(), activity.getString(R.string.ok)).performClick();
        assertFalse(bubble.isShowing());
    }
}
