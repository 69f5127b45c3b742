/*
 * Runs MainActivity under Robolectric against a BackendServer stub whose JSON config each test can
 * change before start-up. It covers start-up, account and message checks, the toolbar, Back,
 * popup-menu entries, incoming links, activity results and the two script bridges. Each test
 * starts the activity with start, or with startSession when it needs the session set up, then acts
 * through the popup menu, dialogs or the WebView shadow. The helpers share the backend, controller
 * and activity fields. They wait with waitFor because config sync and account checks finish later
 * than the calls that start them.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dornedor.AppConfig;
import net.dornedor.AppDialog;
import net.dornedor.PageBridge;
import net.dornedor.ScriptBridge;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.stub.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home page that the stub config serves under mp; tests expect it to load once the session is
     * set up.
     */
    static final String HOME = "https://www.pixiv.net/";
    /**
     * Asset page loaded first; the session starts from its call to the page bridge.
     */
    static final String START = "file:///android_asset/pages/start.html";

    BackendServer backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        // Base config for every test; individual tests add keys with putConfig before starting.
        // ua_d feeds the user-agent test, and psu, faq and hp feed the menu tests.
        backend = new BackendServer(new JSONObject().put("mp", HOME).put("u_vc", "20200504")
                .put("psu", "https://www.pixiv.net/novel/").put("faq", "https://www.pixiv.net/faq")
                .put("hp", "https://www.pixiv.net/info").put("ua_d", "DesktopUA"));
        // The static backendUrl points the app at this stub for the whole test.
        AppConfig.backendUrl = backend.url();
    }

    @After
    public void stopBackend() {
        // Stopped after each test; some tests stop it earlier to force network failures.
        backend.stop();
    }

    // Start-up as the launcher does it, with the settings synced.
    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Start-up counts as done once the popup menu exists and the synced config holds mp.
        waitFor(() -> activity.popupMenu != null && AppConfig.getConfig("mp") != null);
        return activity;
    }

    // ... and with the session set up, as start.html's call to the page bridge starts it.
    MainActivity startSession(Intent intent) {
        start(intent);
        ((PageBridge) web().getJavascriptInterface("__PIXIV_CRUSADER")).start();
        // The session is ready once a user id is set, the progress dialog is gone and the web view
        // has left the start page.
        waitFor(() -> AppConfig.userId != null && activity.progressDialog == null && !START.equals(web().getLastLoadedUrl()));
        return activity;
    }

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to ten seconds. Each round first idles the main looper so that callbacks
        // posted from other threads run, then reads the condition, then sleeps 20 ms. Past the
        // deadline the test fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static View findText(View view, String text) {
        // Unlike the list helper's version, this one matches on a text prefix and ignores
        // visibility. It returns the first hit found depth-first.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    // Opens the popup menu and taps the rows named by their string ids (a parent, then its child).
    void menu(int... rows) {
        // Each row is looked up by the text of its string. A missing row makes findText return
        // null, and the click then throws.
        activity.popupMenu.show();
        for (int row : rows)
            findText(activity.popupMenu.window.getContentView(), activity.getString(row)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void icon(int id) {
        activity.popupMenu.show();
        // Icons are found by view id instead of by text.
        activity.popupMenu.window.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AppDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is an AppDialog that is showing.
        assertTrue(d instanceof AppDialog && d.isShowing());
        return (AppDialog) d;
    }

    static void answer(String input) {
        AppDialog d = dialog();
        // A null input leaves the field as it is, for dialogs that only ask for confirmation.
        if (input != null)
            ((EditText) d.findViewById(R.id.et_dlg)).setText(input);
        d.findViewById(R.id.btn_dlg_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openPage(String url) {
        activity.openUrl(url);
        // The entry is also pushed onto the shadow's history, so Back and forward handling find
        // the page there.
        web().pushEntryToHistory(url);
    }

    // Start

    @Test
    public void startLoadsStartPageThenSessionOpensHomePage() {
        start(null);
        // Before the session starts, start.html is loaded with the default user agent.
        assertEquals(START, web().getLastLoadedUrl());
        assertEquals(activity.defaultUserAgent, activity.webView.getSettings().getUserAgentString());

        startSession(null);
        assertEquals(HOME, web().getLastLoadedUrl());
        // The session also hands the user id to the crash reporter.
        assertEquals(AppConfig.userId, com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().userId);
    }

    @Test
    public void startupErrorToastsAndExits() {
        // A static start-up error makes onCreate toast data_deleted and finish. It is cleared in
        // finally so that later tests start without it.
        App.startupError = new Exception("store");
        try {
            controller = Robolectric.buildActivity(MainActivity.class).create();
            assertEquals(app().getString(R.string.data_deleted), ShadowToast.getTextOfLatestToast());
            assertTrue(controller.get().isFinishing());
        } finally {
            App.startupError = null;
        }
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void accountCheckFailureOffersRetry() {
        start(null);
        backend.stop();
        // With the backend stopped, the account check ends in a non-cancelable dialog showing
        // network_not_available.
        activity.verifyAccount();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog);
        assertEquals(activity.getText(R.string.network_not_available), dialog().message);
        assertFalse(dialog().cancelable);
    }

    @Test
    public void serverMessageShowsAsDialogAndIsAcknowledged() throws Exception {
        backend.addMessage(new JSONObject().put("id", "7").put("ct", "Maintenance tonight").put("fc", true)
                .put("url", "https://www.pixiv.net/info"));
        start(null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog);
        assertEquals("Maintenance tonight", dialog().message);
        assertFalse(dialog().cancelable);
        // Waits until the stub's message list, fetched with the request key, comes back as an
        // empty array. A fetch that throws counts as not yet.
        waitFor(() -> {
            try {
                return "[]".equals(AppConfig.fetch(AppConfig.messagesUrl, AppConfig.requestKey));
            } catch (Exception e) {
                return false;
            }
        });
        // Confirming the message loads the address the message carries.
        answer(null);
        assertEquals("https://www.pixiv.net/info", web().getLastLoadedUrl());
    }

    @Test
    public void updateDialogWhenConfigNamesNewerVersion() throws Exception {
        // A version code above the app's, together with a version name and a download address,
        // brings up the update dialog.
        backend.putConfig("u_vc", "20990101");
        backend.putConfig("u_vn", "2099.01.01");
        backend.putConfig("u_u", "https://example.app/pixiver.apk");
        start(null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog);
        // The title ends with a space, a v and the version name.
        assertTrue(dialog().title.toString().endsWith(" v2099.01.01"));
        answer(null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.app/pixiver.apk"), open.getData());
        // Confirming starts an activity for the download address and finishes this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscriptionRecheckFailureOffersRetry() {
        startSession(null);
        backend.stop();
        // With the backend stopped, the subscription recheck ends with the progress dialog gone
        // and the persistent_server_error message showing.
        activity.checkSubscription();
        waitFor(() -> activity.progressDialog == null);
        assertEquals(activity.getString(R.string.persistent_server_error), dialog().message);
    }

    @Test
    public void premiumPromptCountsStartsAndCanBeSilenced() throws Exception {
        // With pl_sm and pl_uc set this way, the premium prompt shows on the first session start.
        backend.putConfig("pl_sm", "true");
        backend.putConfig("pl_uc", "1");
        startSession(null);
        assertEquals(activity.getString(R.string.premium_prompt), dialog().message);
        AppDialog d = dialog();
        // Ticking the box before cancelling stores true under the local key pl_ns.
        d.checkBox.performClick();
        d.findViewById(R.id.btn_dlg_cancel).performClick();
        assertEquals("true", AppConfig.getLocal("pl_ns", null));
    }

    @Test
    public void promotionOpensPremium() throws Exception {
        // With pr_d at 0 the premium_message dialog comes up after session setup. The wait checks
        // the message, not only that some dialog is showing.
        backend.putConfig("pr_d", "0");
        startSession(null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog && dialog().message.equals(activity.getText(R.string.premium_message)));
        answer(null);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // PremiumActivity is started with action b.
        assertEquals("b", premium.getAction());
    }

    // Toolbar, pull to refresh, Back

    @Test
    public void toolbarTapScrollsToTop() {
        startSession(null);
        // Tapping the toolbar scrolls the page back to 0; a second of looper time lets the posted
        // scroll finish.
        activity.webView.scrollTo(0, 800);
        activity.toolbar.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, activity.webView.getScrollY());
    }

    @Test
    public void pullDownReloads() {
        startSession(null);
        long t = 0;
        // All events share time 0. The finger goes down at y 10 and drags to 900, so lifting it
        // must reload exactly once.
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 60, 0));
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 900, 0));
        activity.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void backGoesBackElsePressAgainToExit() {
        startSession(null);
        // start.html's second call checks the account and sets up the session no second time
        activity.webView.loadUrl(START);
        ((PageBridge) web().getJavascriptInterface("__PIXIV_CRUSADER")).start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.progressDialog);

        // History ends as start.html, then home, then the ranking page on top.
        web().pushEntryToHistory(START);
        web().pushEntryToHistory(HOME);
        openPage("https://www.pixiv.net/ranking.php");
        // Back steps back in the web view, here to the home page.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertEquals(HOME, activity.webView.getUrl());

        // the home page opened over start.html: Back asks to press again
        activity.onBackPressed();
        // At the home page the first Back only toasts, and the second Back finishes the activity.
        assertEquals(activity.getString(R.string.double_tap_to_exit_the_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Popup menu

    @Test
    public void menuButtonAndMenuKeyOpenThePopup() {
        start(null);
        // The menu key opens the toolbar's overflow; selecting the menu_btn item then shows the
        // popup menu.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.toolbar.isOverflowMenuShowing());
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.menu_btn));
        assertTrue(activity.popupMenu.isShowing());
    }

    @Test
    public void forwardGoesForward() {
        startSession(null);
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory("https://www.pixiv.net/ranking.php");
        // Going back from the second entry leaves one entry to go forward to.
        activity.webView.goBack();
        icon(R.id.popup_forward);
        assertEquals(1, web().getGoForwardInvocations());
    }

    @Test
    public void bookmarkAddsThenRenames() {
        startSession(null);
        openPage("https://www.pixiv.net/ranking.php");
        icon(R.id.popup_bookmark);
        // The first tap on an unsaved page asks for a name and adds one bookmark with the page's
        // address.
        answer("Ranking");
        List<Bookmark> all = activity.bookmarkBox.getAll();
        assertEquals(1, all.size());
        assertEquals("https://www.pixiv.net/ranking.php", all.get(0).url);

        // A second tap on the same page asks to rename the existing bookmark instead of adding a
        // new one.
        icon(R.id.popup_bookmark);
        assertEquals(activity.getText(R.string.modify_bookmark_name), dialog().message);
        answer("Daily ranking");
        assertEquals("Daily ranking", activity.bookmarkBox.getAll().get(0).title);
    }

    @Test
    public void emptyBookmarkNameIsRefused() {
        startSession(null);
        openPage("https://www.pixiv.net/ranking.php");
        icon(R.id.popup_bookmark);
        // An empty name stores nothing.
        answer("");
        assertEquals(0, activity.bookmarkBox.count());
    }

    @Test
    public void shareHomeRefresh() {
        startSession(null);
        openPage("https://www.pixiv.net/ranking.php");
        icon(R.id.popup_share);
        // Share goes through a chooser that wraps a send intent, whose text is the page address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.pixiv.net/ranking.php", send.getStringExtra(Intent.EXTRA_TEXT));

        icon(R.id.popup_home);
        assertEquals(HOME, web().getLastLoadedUrl());

        // Counted relative to the value before the tap, so reloads from earlier steps do not
        // matter.
        int reloads = web().getReloadInvocations();
        icon(R.id.popup_refresh);
        assertEquals(reloads + 1, web().getReloadInvocations());
    }

    @Test
    public void helpAboutAndScreensOpen() {
        startSession(null);
        // help is a top-level row, while about_app sits under more_settings, so both rows are
        // tapped in order.
        menu(R.string.help);
        assertEquals("file:///android_asset/pages/help.html", web().getLastLoadedUrl());
        menu(R.string.more_settings, R.string.about_app);
        assertEquals("file:///android_asset/pages/about.html", web().getLastLoadedUrl());

        // History and premium are both started for a result.
        menu(R.string.view_history);
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu(R.string.premium);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void goToArtworkIllustratorAndUserSubmitted() {
        startSession(null);
        // The artwork and illustrator entries ask for an id and build an address around it. The
        // user_submitted entry opens the config's psu address with no dialog.
        menu(R.string.go_to_url, R.string.artwork);
        answer("12345");
        assertEquals("https://www.pixiv.net/artworks/12345", web().getLastLoadedUrl());
        menu(R.string.go_to_url, R.string.illustrator);
        answer("678");
        assertEquals("https://www.pixiv.net/member.php?id=678", web().getLastLoadedUrl());
        menu(R.string.go_to_url, R.string.user_submitted);
        assertEquals("https://www.pixiv.net/novel/", web().getLastLoadedUrl());
    }

    @Test
    public void setHomePageOpensValidUrlAndRefusesInvalid() {
        startSession(null);
        menu(R.string.set_home_page);
        // A valid address loads at once and becomes the page that Home opens.
        answer("https://www.pixiv.net/ranking.php");
        assertEquals("https://www.pixiv.net/ranking.php", web().getLastLoadedUrl());
        openPage(HOME);
        icon(R.id.popup_home);
        assertEquals("https://www.pixiv.net/ranking.php", web().getLastLoadedUrl());

        menu(R.string.set_home_page);
        // An address on another host is refused with invalid_url, and nothing new loads.
        answer("https://example.com/");
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.pixiv.net/ranking.php", web().getLastLoadedUrl());
    }

    @Test
    public void saveDirectoryStoresFolderOrOpensChooser() {
        // Storage permissions are granted up front so that choosing a folder needs no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        startSession(null);
        menu(R.string.more_settings, R.string.save_directory);
        // Option 1 stores the public DCIM directory plus a fixed subfolder under dp; option 3
        // opens PathChooserActivity instead.
        dialog().optionLayout.getChildAt(1).performClick();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Pixiv",
                AppConfig.getLocal("dp", null));

        menu(R.string.more_settings, R.string.save_directory);
        dialog().optionLayout.getChildAt(3).performClick();
        assertEquals(PathChooserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pathChooserStoresTheChosenFolder() {
        File dir = new File(app().getFilesDir(), "Art");
        dir.mkdirs();
        // The saved folder's last part does not exist, so the chooser opens its existing parent,
        // dir.
        AppConfig.putLocal("dp", dir + "/gone");
        PathChooserActivity chooser = Robolectric.buildActivity(PathChooserActivity.class).setup().get();
        assertEquals(dir, chooser.directory);
        // choose stores the absolute path of the shown folder and finishes.
        chooser.choose();
        assertEquals(dir.getAbsolutePath(), AppConfig.getLocal("dp", null));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void nightModeIsGatedWhenUnpaid() {
        startSession(null);
        menu(R.string.more_settings, R.string.night_mode);
        // For an unpaid user, night mode shows the unlocking message and dm stays false.
        assertEquals(activity.getString(R.string.unlocking_message), dialog().message);
        assertFalse(AppConfig.getLocalBoolean("dm", false));
    }

    @Test
    public void nightModeSwitchesForPaidMember() throws Exception {
        startSession(null);
        // Marks this request key as paid with membership type 1 on the stub, then refreshes the
        // settings until the config flag ntmd turns true.
        backend.setMembership(AppConfig.requestKey, 1, "2099-01-01");
        activity.refreshSettings(false, false);
        waitFor(() -> AppConfig.getConfigBoolean("ntmd", false));
        menu(R.string.more_settings, R.string.night_mode);
        // The switch runs under a progress dialog, and the dialog's dismissal marks the end.
        waitFor(() -> activity.progressDialog == null);
        assertTrue(AppConfig.getLocalBoolean("dm", false));
        assertEquals(activity.getString(R.string.switch_mode_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoloadOriginalToggles() {
        startSession(null);
        // Each tap flips aloi.
        menu(R.string.more_settings, R.string.autoload_original_image);
        assertTrue(AppConfig.getLocalBoolean("aloi", false));
        menu(R.string.more_settings, R.string.autoload_original_image);
        assertFalse(AppConfig.getLocalBoolean("aloi", false));
    }

    @Test
    public void clearAllDataClearsAndGoesHome() {
        startSession(null);
        openPage("https://www.pixiv.net/ranking.php");
        menu(R.string.more_settings, R.string.clear_all_data);
        // Confirming clears the cache, sets minBackIndex to 1 and loads the home page.
        answer(null);
        assertTrue(web().wasClearCacheCalled());
        assertEquals(1, activity.minBackIndex);
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void userAgentSwitches() {
        startSession(null);
        // Toggles between the config's ua_d agent and the default agent the activity started with.
        menu(R.string.more_settings, R.string.user_agent_qr_code);
        assertEquals("DesktopUA", activity.webView.getSettings().getUserAgentString());
        menu(R.string.more_settings, R.string.user_agent_qr_code);
        assertEquals(activity.defaultUserAgent, activity.webView.getSettings().getUserAgentString());
    }

    @Test
    public void faqHomepageAndUpdateSettings() {
        startSession(null);
        menu(R.string.more_settings, R.string.q_and_a);
        assertEquals("https://www.pixiv.net/faq", web().getLastLoadedUrl());
        menu(R.string.more_settings, R.string.homepage);
        assertEquals("https://www.pixiv.net/info", web().getLastLoadedUrl());
        // With the base config's version, the update check ends in a dialog titled latest_version.
        menu(R.string.more_settings, R.string.click_to_update_settings);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog && dialog().isShowing());
        assertEquals(activity.getText(R.string.latest_version), dialog().title);
    }

    @Test
    public void quitLeaves() {
        startSession(null);
        menu(R.string.quit);
        // Quit finishes after a delay; half a second of looper time lets that happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    // Links and results

    @Test
    public void incomingLinkOpensAfterSessionSetUp() {
        // A link in the launch intent waits for the session and then loads; onNewIntent loads a
        // later link with no such wait.
        startSession(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pixiv.net/artworks/42")));
        assertEquals("https://www.pixiv.net/artworks/42", web().getLastLoadedUrl());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pixiv.net/artworks/43")));
        assertEquals("https://www.pixiv.net/artworks/43", web().getLastLoadedUrl());
    }

    @Test
    public void clipboardLinkIsOffered() {
        startSession(null);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "https://www.pixiv.net/artworks/99"));
        // Pausing and resuming makes the activity read the clipboard and offer the link.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.open_clipboard_url), dialog().message.toString());
        answer(null);
        assertEquals("https://www.pixiv.net/artworks/99", web().getLastLoadedUrl());
    }

    @Test
    public void premiumLinkAndResultUrls() {
        startSession(null);
        activity.openUrl("pxvr://prem-act/");
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Request code 8080 with RESULT_OK loads the address in the u extra.
        activity.onActivityResult(8080, Activity.RESULT_OK, new Intent().putExtra("u", "https://www.pixiv.net/artworks/5"));
        assertEquals("https://www.pixiv.net/artworks/5", web().getLastLoadedUrl());
    }

    @Test
    public void fileChooserCancelledGivesNothing() {
        startSession(null);
        // The slot starts non-null, so the later null check proves the callback ran with null.
        Uri[][] chosen = {new Uri[0]};
        web().getWebChromeClient().onShowFileChooser(activity.webView, uris -> chosen[0] = uris, null);
        // The chooser is started with request code 27. Cancelling it answers the callback with
        // null and clears filePathCallback.
        assertEquals(27, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(27, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        assertNull(activity.filePathCallback);
    }

    // Bridges

    @Test
    public void scriptBridgeOnlyOnInternalPages() {
        startSession(null);
        assertNotNull(web().getJavascriptInterface("__PIXIV_CRUSADER"));
        // JOJO is added on asset pages and removed again on site pages, while the page bridge
        // stays.
        activity.openUrl("file:///android_asset/pages/help.html");
        assertNotNull(web().getJavascriptInterface("JOJO"));
        activity.openUrl(HOME);
        assertNull(web().getJavascriptInterface("JOJO"));
    }

    @Test
    public void scriptBridgeListsDeletesAndOpensBookmarks() throws Exception {
        startSession(null);
        activity.bookmarkBox.put(new Bookmark("Ranking", "https://www.pixiv.net/ranking.php"));
        activity.bookmarkBox.put(new Bookmark("Home", HOME));
        ScriptBridge bridge = activity.scriptBridge;
        // bml returns JSON with the count under bmc and the first entry under bm0, whose title is
        // under bmt.
        JSONObject list = new JSONObject(bridge.StardustCrusaders("bml", ""));
        assertEquals(2, list.getInt("bmc"));
        assertEquals("Ranking", list.getJSONObject("bm0").getString("bmt"));

        // bmd with an index past the end answers no, while index 0 deletes the first bookmark.
        assertEquals("no", bridge.StardustCrusaders("bmd", "5"));
        bridge.StardustCrusaders("bmd", "0");
        assertEquals(1, activity.bookmarkBox.count());

        // bmg's load shows up only after the main looper runs, hence the idle.
        bridge.StardustCrusaders("bmg", "https://www.pixiv.net/ranking.php");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.pixiv.net/ranking.php", web().getLastLoadedUrl());
    }

    @Test
    public void scriptBridgeGivesPagesTextsColoursAndIcon() {
        backend.putConfig("fb_backend", "fb1");
        start(null);
        ScriptBridge bridge = activity.scriptBridge;
        // DiamondisnotCrash answers config keys, string resources and colours, and echoes an
        // unknown key back.
        assertEquals("fb1", bridge.DiamondisnotCrash("fb_backend"));
        assertEquals(activity.getString(R.string.bookmark_list), bridge.DiamondisnotCrash("bookmark_list"));
        assertEquals("#ffffff", bridge.DiamondisnotCrash("bm_color_bg"));
        assertEquals("unknown", bridge.DiamondisnotCrash("unknown"));
        assertFalse(bridge.STEELBALLRUN().isEmpty());
        assertTrue(bridge.StoneOcean().endsWith("%"));
        // FateUBW opens the feedback page once the looper runs.
        bridge.FateUBW();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/pages/feedback.html", web().getLastLoadedUrl());
    }

    @Test
    public void assetPagesExist() throws Exception {
        Context c = app();
        // open throws for a missing asset, which fails the test.
        for (String page : new String[]{"pages/start.html", c.getString(R.string.help_url_appended),
                c.getString(R.string.about_url_appended), c.getString(R.string.feedback_page)})
            c.getAssets().open(page).close();
    }
}
