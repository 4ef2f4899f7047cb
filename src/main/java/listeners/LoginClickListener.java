/*
 * One listener class serves the three login-screen buttons; mode picks which static LoginActivity
 * handler receives the click and view.
 */
package listeners;

import android.view.View;

import com.daldelix.majiang3.ui.LoginActivity;

/** 登录页按钮：0 登录，1 注册，2 logo。 */
public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int mode;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Only 0 and 1 are matched, so any other mode, not just 2, behaves as a logo tap.
        switch (mode) {
            case 0: LoginActivity.handleLoginClick(activity, v); break;
            case 1: LoginActivity.handleRegisterClick(activity, v); break;
            default: LoginActivity.handleLogoClick(activity, v); break;
        }
    }
}
