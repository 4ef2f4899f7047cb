/*
 * Adapts ApiClient's callback to the login screen. It captures the phone and password entered when
 * the request was made and passes them, with the result, to LoginActivity.handleLoginResult on the
 * main thread, where ApiClient delivers results.
 */
package listeners;

import com.daldelix.majiang3.ui.LoginActivity;

import net.ApiClient;
import net.ApiResult;

/** 登录请求的回调。 */
public final class LoginCallback implements ApiClient.Callback {
    public final LoginActivity activity;
    public final String phone;
    public final String password;

    public LoginCallback(LoginActivity activity, String phone, String password) {
        this.activity = activity;
        this.phone = phone;
        this.password = password;
    }

    @Override
    public void onResult(ApiResult result) {
        LoginActivity.handleLoginResult(activity, phone, password, result);
    }
}
