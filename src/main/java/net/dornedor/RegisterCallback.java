package net.dornedor;

import net.dornedor.commons.LoginActivity;

/**
 * Reply to a registration ("um" a=r): on success the server has mailed the password, so the
 * screen goes back to the log-in form with the server's message, as after "forgot password".
 */
public final class RegisterCallback extends ForgetPasswordCallback {
    public RegisterCallback(LoginActivity loginActivity) {
        super(loginActivity);
    }
}
