/*
 * One listener class serves the four register-screen buttons; mode picks which static
 * RegisterActivity handler runs.
 */
package listeners;

import android.view.View;

import com.daldelix.majiang3.ui.RegisterActivity;

/** 注册页按钮：0 用户协议，1 隐私政策，2 注册，3 返回。 */
public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterActivity activity;
    public final int mode;

    public RegisterClickListener(RegisterActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 to 2 are matched; any other value, not only 3, is treated as back.
        switch (mode) {
            case 0: RegisterActivity.handleAgreementClick(activity, v); break;
            case 1: RegisterActivity.handlePrivacyClick(activity, v); break;
            case 2: RegisterActivity.handleRegisterClick(activity, v); break;
            default: RegisterActivity.handleBackClick(activity, v); break;
        }
    }
}
