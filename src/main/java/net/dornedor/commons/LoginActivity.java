/*
 * Runs a sign-in screen whose single form switches between four modes, and hands button clicks to
 * LoginButtonListener, which reads the mode field and the inputs through this class. onCreate
 * first sends the user to MainActivity when AppConfig has no current user or reports a nonzero
 * status. Otherwise it sets the theme, wires the buttons, shows a greeting for the time of day,
 * starts in mode 0 and fills the form from the launching intent. The progressDialog field also
 * acts as a busy flag: showProgress refuses while a spinner is up, getValidEmail and
 * access$handleResponse close it, and handleIntent ignores links while it is set.
 */
package net.dornedor.commons;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.roundview.RoundTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public final class LoginActivity extends net.dornedor.BaseActivity {
    /**
     * Created on first use by findCachedView and maps a view id to the View found for it.
     */
    public HashMap _$_findViewCache;
    /**
     * Current form mode, 0 to 3, as last passed to updateMode; LoginButtonListener reads it to
     * choose what the main button sends.
     */
    public int mode;
    public Handler handler = new Handler();
    /**
     * Set by showProgress and cleared by dismissProgress or onDestroy. While it is non-null,
     * showProgress refuses a second spinner and handleIntent ignores links.
     */
    public net.dornedor.LoadingDialog progressDialog;

    /**
     * Shows and hides parts of the form for the given mode and relabels the two round buttons.
     * Mode 0 shows the password field and the forgot-password link with login and register labels.
     * Modes 1 and 2 hide both, show a hint specific to the mode, and use positive and negative
     * labels. Mode 3 shows the hint, the password field and the new-email field.
     */
    public final void updateMode(int mode) {
        if (mode == 0) {
            TextView textView = (TextView) findCachedView(net.dornedor.ViewIds.txt_hint);
            textView.setVisibility(View.GONE);
            TextInputLayout textInputLayout = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_password);
            textInputLayout.setVisibility(View.VISIBLE);
            TextView textView2 = (TextView) findCachedView(net.dornedor.ViewIds.btn_change_email);
            textView2.setVisibility(View.GONE);
            TextView textView3 = (TextView) findCachedView(net.dornedor.ViewIds.btn_forget_password);
            textView3.setVisibility(View.VISIBLE);
            TextInputLayout textInputLayout2 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_new_email);
            textInputLayout2.setVisibility(View.GONE);
            RoundTextView roundTextView = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_login);
            roundTextView.setText(getText(R.string.login));
            RoundTextView roundTextView2 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_register);
            roundTextView2.setText(getText(R.string.register));
        } else if (mode == 1) {
            TextView textView4 = (TextView) findCachedView(net.dornedor.ViewIds.txt_hint);
            textView4.setVisibility(View.VISIBLE);
            textView4.setText(getString(R.string.register_hint));
            TextInputLayout textInputLayout3 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_password);
            textInputLayout3.setVisibility(View.GONE);
            TextView textView5 = (TextView) findCachedView(net.dornedor.ViewIds.btn_change_email);
            textView5.setVisibility(View.GONE);
            TextView textView6 = (TextView) findCachedView(net.dornedor.ViewIds.btn_forget_password);
            textView6.setVisibility(View.GONE);
            TextInputLayout textInputLayout4 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_new_email);
            textInputLayout4.setVisibility(View.GONE);
            RoundTextView roundTextView3 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_login);
            roundTextView3.setText(getText(R.string.positive_button_label));
            RoundTextView roundTextView4 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_register);
            roundTextView4.setText(getText(R.string.negative_button_label));
        } else if (mode == 2) {
            TextView textView7 = (TextView) findCachedView(net.dornedor.ViewIds.txt_hint);
            textView7.setVisibility(View.VISIBLE);
            textView7.setText(getString(R.string.forget_password_hint));
            TextInputLayout textInputLayout5 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_password);
            textInputLayout5.setVisibility(View.GONE);
            TextView textView8 = (TextView) findCachedView(net.dornedor.ViewIds.btn_change_email);
            textView8.setVisibility(View.GONE);
            TextView textView9 = (TextView) findCachedView(net.dornedor.ViewIds.btn_forget_password);
            textView9.setVisibility(View.GONE);
            TextInputLayout textInputLayout6 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_new_email);
            textInputLayout6.setVisibility(View.GONE);
            RoundTextView roundTextView5 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_login);
            roundTextView5.setText(getText(R.string.positive_button_label));
            RoundTextView roundTextView6 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_register);
            roundTextView6.setText(getText(R.string.negative_button_label));
        } else if (mode == 3) {
            TextView txt_hint = (TextView) findCachedView(net.dornedor.ViewIds.txt_hint);
            txt_hint.setVisibility(View.VISIBLE);
            txt_hint.setText(getString(R.string.change_email_hint));
            TextInputLayout input_password = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_password);
            input_password.setVisibility(View.VISIBLE);
            TextView btn_change_email = (TextView) findCachedView(net.dornedor.ViewIds.btn_change_email);
            btn_change_email.setVisibility(View.GONE);
            TextView btn_forget_password = (TextView) findCachedView(net.dornedor.ViewIds.btn_forget_password);
            btn_forget_password.setVisibility(View.GONE);
            TextInputLayout input_new_email = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_new_email);
            input_new_email.setVisibility(View.VISIBLE);
            RoundTextView roundTextView7 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_login);
            roundTextView7.setText(getText(R.string.positive_button_label));
            RoundTextView roundTextView8 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_register);
            roundTextView8.setText(getText(R.string.negative_button_label));
        }
        // A value outside 0 to 3 changes no view but is still stored here.
        this.mode = mode;
    }

    /**
     * Calls findViewById only when the cache has no entry for the id. A null result is stored as
     * well, but get returns null for it again, so a missing view is looked up anew on each call.
     */
    public View findCachedView(int view) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap<>();
        }
        View viewById = (View) this._$_findViewCache.get(view);
        if (viewById == null) {
            viewById = findViewById(view);
            this._$_findViewCache.put(view, viewById);
        }
        return viewById;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The redirects finish the activity before setContentView runs, so no views exist on these
        // paths.
        if (net.dornedor.AppConfig.currentUser == null) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        } else if (net.dornedor.AppConfig.getStatus() != 0) {
            showToast(getText(R.string.user_deleted));
            Intent intent2 = new Intent();
            intent2.setClass(this, MainActivity.class);
            startActivity(intent2);
            finish();
            return;
        } else {
            // The theme has to be applied before setContentView inflates the layout. The "dm"
            // setting picks the dark variant.
            int i = net.dornedor.AppConfig.getBoolean("dm", false) ? R.style.App_Theme_Dark_NoActionBar : R.style.App_Theme_Light_NoActionBar;
            setTheme(i);
            setContentView(R.layout.activity_login);
            RoundTextView roundTextView = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_login);
            // The first argument picks the action in LoginButtonListener: 0 for the main button, 1
            // for the login/register toggle, 2 and 3 for the two mode links.
            roundTextView.setOnClickListener(new net.dornedor.commons.LoginButtonListener(0, this));
            RoundTextView roundTextView2 = (RoundTextView) findCachedView(net.dornedor.ViewIds.btn_register);
            roundTextView2.setOnClickListener(new net.dornedor.commons.LoginButtonListener(1, this));
            TextView textView = (TextView) findCachedView(net.dornedor.ViewIds.btn_forget_password);
            textView.setOnClickListener(new net.dornedor.commons.LoginButtonListener(2, this));
            TextView textView2 = (TextView) findCachedView(net.dornedor.ViewIds.btn_change_email);
            textView2.setOnClickListener(new net.dornedor.commons.LoginButtonListener(3, this));
            TextView textView3 = (TextView) findCachedView(net.dornedor.ViewIds.tvTimePeriod);
            Calendar instance = Calendar.getInstance();
            int hour = instance.get(Calendar.HOUR_OF_DAY);
            // Hours 4 to 11 give good morning, hours 12 to 18 give good afternoon, and any other
            // hour gives hello. For example, hour 11 is morning and hour 19 falls outside both
            // ranges, so it gets hello.
            String greeting = (4 > hour || 11 < hour) ? (12 > hour || 18 < hour) ? getString(R.string.hello) : getString(R.string.good_afternoon) : getString(R.string.good_morning);
            textView3.setText(greeting);
            // Sets the login form as the starting state before handleIntent may fill its fields
            // from a link.
            updateMode(0);
            handleIntent(getIntent());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissProgress does nothing once the activity is finishing, so the dialog goes here.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity is already running takes the same path as the one
        // that launched it.
        handleIntent(intent);
    }

    /**
     * Returns true only when it shows a new spinner, which cannot be cancelled and swallows every
     * key. It returns false while the activity is finishing or a spinner is already up, so callers
     * can drop repeated clicks during a request.
     */
    public final boolean showProgress(CharSequence charSequence) {
        if (net.dornedor.NetworkUtils.isFinishing(this) || this.progressDialog != null) {
            return false;
        }
        net.dornedor.LoadingDialog loadingDialog = new net.dornedor.LoadingDialog(this);
        loadingDialog.setTitle(getText(R.string.please_wait));
        loadingDialog.setMessage(charSequence);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setOnKeyListener(net.dornedor.commons.ConsumeKeyListener.INSTANCE);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        this.progressDialog = loadingDialog;
        return true;
    }

    /**
     * Returns true only when an open spinner was closed. It returns false while the activity is
     * finishing, which onDestroy then handles, or when no spinner was showing.
     */
    public final boolean dismissProgress() {
        if (net.dornedor.NetworkUtils.isFinishing(this)) {
            return false;
        }
        net.dornedor.LoadingDialog loadingDialog = this.progressDialog;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            this.progressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * Returns the e-mail text, or null when it fails Patterns.EMAIL_ADDRESS. On rejection it also
     * closes the spinner and shows a toast, because callers show progress before they validate and
     * simply stop on null.
     */
    public final String getValidEmail() {
        Editable text;
        TextInputLayout textInputLayout = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_email);
        EditText editText = textInputLayout.getEditText();
        String str = null;
        if (editText != null) {
            text = editText.getText();
        } else {
            text = null;
        }
        // A layout without an EditText gives null text, which isEmpty treats as empty, so it is
        // rejected like a blank field.
        if (TextUtils.isEmpty(text) || !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            dismissProgress();
            showToast(getString(R.string.invalid_email));
        } else {
            str = String.valueOf(text);
        }
        return str;
    }

    public final void showToast(CharSequence charSequence) {
        Toast.makeText(this, charSequence, Toast.LENGTH_SHORT).show();
    }

    // A login link carrying the e-mail ("m") and password ("p") fills the form; the user signs in
    // with the log-in button.
    public final void handleIntent(Intent intent) {
        Uri data;
        String email;
        String password;
        // The host must equal "login.app.example". A spinner being up, a missing data URI, another
        // host or a missing m or p each leaves the form untouched.
        if (this.progressDialog == null && intent != null && (data = intent.getData()) != null && net.dornedor.StringUtils.areEqual("login.app.example", data.getHost()) && (email = data.getQueryParameter("m")) != null && (password = data.getQueryParameter("p")) != null) {
            // Mode 0 makes the password field, which the link fills, visible.
            updateMode(0);
            TextInputLayout textInputLayout = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_email);
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                editText.setTextKeepState(email);
            }
            TextInputLayout textInputLayout2 = (TextInputLayout) findCachedView(net.dornedor.ViewIds.input_password);
            EditText editText2 = textInputLayout2.getEditText();
            if (editText2 != null) {
                editText2.setTextKeepState(password);
            }
        }
    }

    /**
     * Static entry that LoginButtonListener uses for the two mode-link clicks.
     */
    public static final void access$updateMode(net.dornedor.commons.LoginActivity loginActivity, int i) {
        loginActivity.updateMode(i);
    }

    /**
     * Closes the spinner, then returns true only for a non-null object whose "r" is 0. Otherwise
     * it shows the object's "m" text as a toast. A null object, a missing "r" or "m", or any JSON
     * error ends in the catch, which shows the network-error text. For example, {"r":1,"m":"x"}
     * shows x and {"r":1} shows the network error, and both return false.
     */
    public static final boolean access$handleResponse(net.dornedor.commons.LoginActivity loginActivity, JSONObject jSONObject) {
        loginActivity.dismissProgress();
        String str = null;
        try {
            if (jSONObject != null && jSONObject.getInt("r") == 0) {
                return true;
            }
            if (jSONObject != null) {
                str = jSONObject.getString("m");
            }
            if (str != null) {
                loginActivity.showToast(str);
                return false;
            }
            // With no message to show, this enters the catch so the generic error toast is used.
            throw new Exception();
        } catch (Exception unused) {
            loginActivity.showToast(loginActivity.getText(R.string.network_error));
            return false;
        }
    }
}
