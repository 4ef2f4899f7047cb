/*
 * Adapts ApiClient's callback to the register screen. It keeps the phone, password and username
 * entered when the request was sent and hands them, with the result, to
 * RegisterActivity.handleRegisterResult on the main thread.
 */
package listeners;

import com.daldelix.majiang3.ui.RegisterActivity;

import net.ApiClient;
import net.ApiResult;

/** 注册请求的回调。 */
public final class RegisterCallback implements ApiClient.Callback {
    public final RegisterActivity activity;
    public final String phone;
    public final String password;
    public final String username;

    public RegisterCallback(RegisterActivity activity, String phone, String password, String username) {
        this.activity = activity;
        this.phone = phone;
        this.password = password;
        this.username = username;
    }

    @Override
    public void onResult(ApiResult result) {
        RegisterActivity.handleRegisterResult(activity, phone, password, username, result);
    }
}
