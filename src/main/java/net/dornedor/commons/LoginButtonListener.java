/*
 * Handles clicks for the login screen's buttons and acts on the LoginActivity given as target,
 * with the action chosen by the type set at construction. Type 0 builds a request to "um" from the
 * form according to the activity's current mode, and types 1 to 3 only change the mode.
 */
package net.dornedor.commons;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public final class LoginButtonListener implements android.view.View.OnClickListener {
    /**
     * 0 is the main button, 1 the login/register toggle, and 2 and 3 switch to mode 2 or 3. Any
     * other value makes onClick throw a NullPointerException through throw null.
     */
    public final int type;
    /**
     * Cast to LoginActivity on every click, so it must be one.
     */
    public final java.lang.Object target;

    public LoginButtonListener(int i, java.lang.Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onClick(android.view.View view) {
        String password;
        int i = this.type;
        // For the main button, mode 0 sends action "l" with the e-mail and password, mode 1 sends
        // action "r" with the e-mail, and mode 2 sends action "s" with the e-mail. Mode 3 and any
        // other mode send nothing.
        if (i == 0) {
            net.dornedor.commons.LoginActivity loginActivity = (net.dornedor.commons.LoginActivity) this.target;
            int mode = loginActivity.mode;
            if (mode != 0) {
                if (mode != 1) {
                    if (mode != 2) {
                        return;
                    }
                    // showProgress runs first, so a click while a request is pending gets false
                    // and sends nothing. If validation then fails, getValidEmail has already
                    // closed the spinner.
                    if (loginActivity.showProgress(loginActivity.getString(R.string.processing))) {
                        String validEmail = loginActivity.getValidEmail();
                        if (validEmail != null) {
                            net.dornedor.AppConfig.request("um", net.dornedor.ParamEncoder.encode(new net.dornedor.KeyValuePair<>("a", "s"), new net.dornedor.KeyValuePair<>("m", validEmail)), new net.dornedor.ForgetPasswordCallback(loginActivity));
                            return;
                        }
                        return;
                    }
                    return;
                } else if (loginActivity.showProgress(loginActivity.getString(R.string.processing))) {
                    String validEmail = loginActivity.getValidEmail();
                    if (validEmail != null) {
                        net.dornedor.AppConfig.request("um", net.dornedor.ParamEncoder.encode(new net.dornedor.KeyValuePair<>("a", "r"), new net.dornedor.KeyValuePair<>("m", validEmail)), new net.dornedor.RegisterCallback(loginActivity));
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if (loginActivity.showProgress(loginActivity.getString(R.string.processing))) {
                String validEmail = loginActivity.getValidEmail();
                if (validEmail != null) {
                    TextInputLayout input_password = (TextInputLayout) loginActivity.findCachedView(net.dornedor.ViewIds.input_password);
                    EditText editText = input_password.getEditText();
                    Editable editable = null;
                    if (editText != null) {
                        editable = editText.getText();
                    }
                    // An empty password, or a layout without an EditText, closes the spinner and
                    // shows a warning here, and nothing is sent.
                    if (TextUtils.isEmpty(editable)) {
                        loginActivity.dismissProgress();
                        loginActivity.showToast(loginActivity.getString(R.string.password_cant_empty));
                        password = null;
                    } else {
                        password = String.valueOf(editable);
                    }
                    if (password != null) {
                        // The login callback gets the validated e-mail as well as the activity.
                        net.dornedor.AppConfig.request("um", net.dornedor.ParamEncoder.encode(new net.dornedor.KeyValuePair<>("a", "l"), new net.dornedor.KeyValuePair<>("m", validEmail), new net.dornedor.KeyValuePair<>("p", password)), new net.dornedor.LoginResponseCallback(loginActivity, validEmail));
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        } else if (i == 1) {
            net.dornedor.commons.LoginActivity loginActivity = (net.dornedor.commons.LoginActivity) this.target;
            // From mode 0 this goes to 1, and from any other mode, including 2 and 3, it goes back
            // to 0.
            loginActivity.updateMode(loginActivity.mode == 0 ? 1 : 0);
        } else if (i == 2) {
            net.dornedor.commons.LoginActivity.access$updateMode((net.dornedor.commons.LoginActivity) this.target, 2);
        } else if (i == 3) {
            net.dornedor.commons.LoginActivity.access$updateMode((net.dornedor.commons.LoginActivity) this.target, 3);
        } else {
            throw null;
        }
    }
}
