/*
 * Exercises LoginActivity under Robolectric against the service and server that AccountScreenTest
 * supplies. Each test opens the screen, fills the e-mail and password fields, taps a button, then
 * checks the toast, the mode, the next started activity or what AppConfig stored. Results that
 * depend on the service are awaited with waitFor or waitForToast rather than read right after the
 * click. The validation tests read the toast at once because the screen refuses the input before
 * any request. Tests that need an existing account add it to the service before opening the
 * screen.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import net.dornedor.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AccountScreenTest {

    /**
     * setup() runs create, start and resume; a null intent is a plain launch.
     */
    private static LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(LoginActivity activity, int input, String text) {
        ((TextInputLayout) activity.findViewById(input)).getEditText().setText(text);
    }

    private static String started(LoginActivity activity) {
        // Class name of the next activity the screen started. One must have been started, or
        // getComponent is called on null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Polls until the text of the latest toast equals text exactly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutSessionGoesToTheMainScreen() {
        // With no current user the screen does not stay: it finishes and hands over to
        // MainActivity.
        AppConfig.currentUser = null;
        LoginActivity activity = open(null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void opensInLogInModeWithTheGreetingOfTheHour() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        LoginActivity activity = open(null);
        // Same bands as the screen uses: hours 4 to 11 give the morning greeting, 12 to 18 the
        // afternoon one, and any other hour, such as 3 or 19, the plain hello.
        int greeting = hour >= 4 && hour <= 11 ? R.string.good_morning : hour >= 12 && hour <= 18 ? R.string.good_afternoon : R.string.hello;
        assertEquals(activity.getString(greeting), text(activity.findViewById(R.id.tvTimePeriod)));
        // Log-in mode shows the password field and hides the change-e-mail button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_change_email).getVisibility());
    }

    @Test
    public void logInOpensThePremiumScreenForTheAccount() throws Exception {
        service.addAccount(EMAIL, PASSWORD);
        LoginActivity activity = open(null);
        type(activity, R.id.input_email, EMAIL);
        type(activity, R.id.input_password, PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        // Finishing marks that the log-in answer arrived and the next screen was started.
        waitFor(activity::isFinishing);
        assertEquals(PremiumActivity.class.getName(), started(activity));
        // The typed e-mail is saved in the config under m_e.
        assertEquals(EMAIL, AppConfig.getString("m_e"));
        // Logged in, nothing paid: a member without membership.
        assertEquals(3, AppConfig.getMembershipType());
        assertFalse(AppConfig.premium);
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        LoginActivity activity = open(null);
        // "ann" is not a valid e-mail address. A null progressDialog afterwards shows that no
        // request was started.
        type(activity, R.id.input_email, "ann");
        type(activity, R.id.input_password, PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
    }

    @Test
    public void emptyPasswordIsRefused() {
        LoginActivity activity = open(null);
        type(activity, R.id.input_email, EMAIL);
        // Only the e-mail is typed, so the password field stays empty.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.password_cant_empty), ShadowToast.getTextOfLatestToast());
        assertNull(activity.progressDialog);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        service.addAccount(EMAIL, PASSWORD);
        LoginActivity activity = open(null);
        type(activity, R.id.input_email, EMAIL);
        type(activity, R.id.input_password, "guess");
        activity.findViewById(R.id.btn_login).performClick();
        // The toast carries the message text the service sent back, not a string resource.
        waitForToast("Wrong e-mail or password.");
        assertFalse(activity.isFinishing());
        // A failed log-in leaves the membership type at 0 and the screen open.
        assertEquals(0, AppConfig.getMembershipType());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() throws Exception {
        // Stopping the server makes the request fail. The screen must then show network_error and
        // dismiss its progress dialog.
        server.stop();
        LoginActivity activity = open(null);
        type(activity, R.id.input_email, EMAIL);
        type(activity, R.id.input_password, PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        waitForToast(activity.getString(R.string.network_error));
        assertNull(activity.progressDialog);
    }

    @Test
    public void registerMailsAPasswordAndReturnsToLogIn() throws Exception {
        LoginActivity activity = open(null);
        activity.findViewById(R.id.btn_register).performClick();
        // Register is mode 1, and it hides the password field because the service mails a
        // password.
        assertEquals(1, activity.mode);
        assertEquals(View.GONE, activity.findViewById(R.id.input_password).getVisibility());
        type(activity, R.id.input_email, EMAIL);
        activity.findViewById(R.id.btn_login).performClick();
        waitForToast("Your password has been sent to " + EMAIL + ".");
        // Once the mail is sent, the screen drops back to log-in mode, 0.
        assertEquals(0, activity.mode);
        // The service makes the password, so only the mail's prefix is checked.
        assertTrue(service.mail(EMAIL).startsWith("Your password: "));
    }

    @Test
    public void forgotPasswordMailsThePassword() throws Exception {
        service.addAccount(EMAIL, PASSWORD);
        LoginActivity activity = open(null);
        activity.findViewById(R.id.btn_forget_password).performClick();
        // Forgot-password is mode 2; the mail it triggers holds the account's existing password.
        assertEquals(2, activity.mode);
        type(activity, R.id.input_email, EMAIL);
        activity.findViewById(R.id.btn_login).performClick();
        waitForToast("Your password has been sent to " + EMAIL + ".");
        assertEquals("Your password: " + PASSWORD, service.mail(EMAIL));
    }

    @Test
    public void loginLinkFillsTheFormAndTheButtonLogsIn() throws Exception {
        service.addAccount(EMAIL, PASSWORD);
        // The link's m query parameter is the encoded e-mail and p is the password; opening the
        // link fills the form.
        LoginActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.app.example/?m=" + Uri.encode(EMAIL) + "&p=" + PASSWORD)));
        assertEquals(EMAIL, ((TextInputLayout) activity.findViewById(R.id.input_email)).getEditText().getText().toString());
        // Nothing is sent, not even the progress dialog shown, before the button is tapped.
        assertNull(ShadowDialog.getLatestDialog());

        // The first request goes out only on this tap.
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        assertEquals(PremiumActivity.class.getName(), started(activity));
        assertEquals(EMAIL, AppConfig.getString("m_e"));
    }
}
