/*
 * Every UI step of the log-in reply runs through the login screen's handler. If handleResponse
 * accepts the reply, the e-mail is stored under "m_e" and a membership sync starts. The premium
 * screen opens from that sync's callback, so opening waits until the sync answers.
 */
package net.dornedor;

import android.content.Intent;

import net.dornedor.commons.LoginActivity;
import net.dornedor.commons.PremiumActivity;

import org.json.JSONObject;

/**
 * Reply to a log-in ("um" a=l). On success the e-mail is this device's account from now on: the
 * membership is synced and the premium screen shows it; otherwise the server's message is shown.
 */
public final class LoginResponseCallback implements AppConfig.Callback {
    public final LoginActivity loginActivity;
    public final String email;

    public LoginResponseCallback(LoginActivity loginActivity, String email) {
        this.loginActivity = loginActivity;
        this.email = email;
    }

    @Override
    public void onResult(Object response) {
        // The reply must be a JSONObject (or null). Any other type throws ClassCastException on
        // the thread that delivered it.
        final JSONObject reply = (JSONObject) response;
        loginActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (LoginActivity.access$handleResponse(loginActivity, reply)) {
                    AppConfig.putString("m_e", email);
                    // The sync's result is not checked. The premium screen opens whenever the
                    // callback runs.
                    AppConfig.syncMembership(true, new AppConfig.Callback() {
                        @Override
                        public void onResult(Object synced) {
                            loginActivity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.setClass(loginActivity, PremiumActivity.class);
                                    // Calling finish right after startActivity takes the login
                                    // screen off the back stack, so Back from the premium screen
                                    // does not return to it.
                                    loginActivity.startActivity(intent);
                                    loginActivity.finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
