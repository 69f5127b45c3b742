package net.dornedor;

import net.dornedor.commons.LoginActivity;

import org.json.JSONObject;

/**
 * Reply to "forgot password" ("um" a=s): on success the server has mailed the password, so the
 * screen goes back to the log-in form with the server's message; otherwise that message is shown.
 */
public class ForgetPasswordCallback implements AppConfig.Callback {
    public final LoginActivity loginActivity;

    public ForgetPasswordCallback(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onResult(Object response) {
        final JSONObject reply = (JSONObject) response;
        loginActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (LoginActivity.access$handleResponse(loginActivity, reply)) {
                    LoginActivity.access$updateMode(loginActivity, 0);
                    loginActivity.showToast(reply.optString("m"));
                }
            }
        });
    }
}
