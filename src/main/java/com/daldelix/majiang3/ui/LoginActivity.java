package com.daldelix.majiang3.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.MainActivity;

import app.mahjong.ui.DisclaimerDialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.mahjong.assist.DialogClickListener;

import net.ApiClient;
import net.ApiResult;

import listeners.LoginCallback;
import listeners.LoginClickListener;

import app.support.CoreUtils;

import model.Account;

/**
 * 登录页。
 * 规则：没登录 → 必须先登录（手机号 + 密码）。
 * 用户必须输入有效账号才能进入主界面。
 *
 * <p>启动时弹出免责声明；连击 logo 5 次可进入设置页。
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phoneEdit;
    private EditText passwordEdit;
    private Button   loginBtn;
    private Button   registerBtn;
    private TextView errorText;
    private ProgressBar progress;
    private View logo;

    // 连击计数
    private int logoTapCount = 0;
    private long lastLogoTapMs = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 免责声明门禁：未接受前先弹出声明
        if (!getApplicationContext()
                .getSharedPreferences("app_legal", MODE_PRIVATE)
                .getBoolean("disclaimer_accepted_v1", false)) {
            final DisclaimerDialogHelper disclaimerGate =
                    new DisclaimerDialogHelper(5, this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.disclaimer_title)
                    .setMessage(R.string.disclaimer_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.disclaimer_btn_agree, new app.listeners.DialogClickListener(this, disclaimerGate, 2))
                    .setNegativeButton(R.string.disclaimer_btn_reject, new DialogClickListener(this, 1))
                    .show();
        } else {
            proceed();
        }
    }

    /** 免责声明同意后真正启动登录页（自动进入主页 or 显示登录表单）。 */
    private void proceed() {
        // 已有账号信息（本地缓存），直接进入主界面
        Account cached = CoreUtils.loadAccount(this);
        if (cached != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        phoneEdit    = findViewById(R.id.edit_phone);
        passwordEdit = findViewById(R.id.edit_password);
        loginBtn     = findViewById(R.id.btn_login);
        registerBtn  = findViewById(R.id.btn_register);
        errorText    = findViewById(R.id.text_error);
        progress     = findViewById(R.id.progress);
        logo         = findViewById(R.id.logo);

        loginBtn.setOnClickListener(new LoginClickListener(this, 0));

        registerBtn.setOnClickListener(new LoginClickListener(this, 1));

        // Logo 连击进入设置页
        logo.setOnClickListener(new LoginClickListener(this, 2));
    }

    // 供监听类与回调类调用的入口
    public static void handleLoginClick(LoginActivity activity, View v) {
        activity.onLoginClick(v);
    }

    public static void handleRegisterClick(LoginActivity activity, View v) {
        activity.onRegisterClick(v);
    }

    public static void handleLogoClick(LoginActivity activity, View v) {
        activity.onLogoClick(v);
    }

    public static void handleLoginResult(LoginActivity activity, String phoneFinal, String pwdFinal, ApiResult r) {
        activity.onLoginResult(phoneFinal, pwdFinal, r);
    }

    public static void handleProceed(LoginActivity activity) {
        activity.proceed();
    }

    private void onLogoClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastLogoTapMs > 1500) logoTapCount = 0; // 重置
        lastLogoTapMs = now;
        logoTapCount++;
        if (logoTapCount >= 5) {
            logoTapCount = 0;
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    private void onRegisterClick(View v) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void onLoginClick(View v) {
        doLogin();
    }

    private void doLogin() {
        String phone = phoneEdit.getText().toString().trim();
        String pwd   = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
            showError("请输入手机号和密码");
            return;
        }
        setBusy(true);
        ApiClient api = new ApiClient(this);
        String deviceModel = Build.MODEL == null ? "" : Build.MODEL;
        LoginCallback cb = new LoginCallback(this, phone, pwd);
        try {
            org.json.JSONObject creds = new org.json.JSONObject()
                    .put("phone", phone)
                    .put("password", pwd)
                    .put("device_model", deviceModel);
            api.post("/api/login.php", creds, cb);
        } catch (JSONException e) {
            cb.onResult(ApiResult.error("请求构造失败：" + e.getMessage()));
        }
    }

    private void onLoginResult(String phoneFinal, String pwdFinal, ApiResult r) {
        setBusy(false);
        if (r.exception != null) {
            showError("网络异常：".concat(r.message));
            return;
        }
        if (!r.isSuccess()) {
            showError(r.message);
            return;
        }
        JSONObject data = r.data;
        String phone      = data.optString("phone", phoneFinal);
        String username   = data.optString("username", "");
        long   userId     = data.optLong("user_id", 0);
        String startAt    = data.optString("membership_start", "");
        String endAt      = data.optString("membership_end", "");
        boolean isActive  = data.optBoolean("is_active_member", false);
        long now          = System.currentTimeMillis();

        android.content.SharedPreferences sp = getApplicationContext().getSharedPreferences("account_store", MODE_PRIVATE);
        String token = data.optString("session_token", "");
        sp.edit()
          .putString("phone", phone == null ? "" : phone)
          .remove("password")
          .putString("username", username == null ? "" : username)
          .putLong("user_id", userId)
          .putString("membership_start", startAt == null ? "" : startAt)
          .putString("membership_end",   endAt   == null ? "" : endAt)
          .putBoolean("is_active_member", isActive)
          .putLong("last_checked_at", now)
          .putString("session_token", token == null ? "" : token)
          .apply();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setBusy(boolean busy) {
        loginBtn.setEnabled(!busy);
        registerBtn.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy && errorText != null) errorText.setVisibility(View.GONE);
    }

    private void showError(String msg) {
        if (errorText != null) {
            errorText.setText(msg);
            errorText.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
