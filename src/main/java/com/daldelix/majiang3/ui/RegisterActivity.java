package com.daldelix.majiang3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import net.ApiClient;
import net.ApiResult;

import listeners.RegisterCallback;
import listeners.RegisterClickListener;

/**
 * 自助注册页。
 * 流程：手机号 + 用户名 + 密码（重复2次）+ 用户协议勾选 → 提交到 /api/register.php
 * 注册成功后保存账号信息，跳转主页。
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText phoneEdit, usernameEdit, passwordEdit, password2Edit;
    private CheckBox agreementCheck;
    private Button   registerBtn;
    private TextView errorText;
    private TextView agreementLink;
    private TextView privacyLink;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        phoneEdit       = findViewById(R.id.edit_phone);
        usernameEdit    = findViewById(R.id.edit_username);
        passwordEdit    = findViewById(R.id.edit_password);
        password2Edit   = findViewById(R.id.edit_password2);
        agreementCheck  = findViewById(R.id.check_agreement);
        registerBtn     = findViewById(R.id.btn_register);
        errorText       = findViewById(R.id.text_error);
        progress        = findViewById(R.id.progress);
        agreementLink   = findViewById(R.id.link_agreement);
        privacyLink     = findViewById(R.id.link_privacy);

        // 点击协议链接 → 弹对话框
        agreementLink.setOnClickListener(new RegisterClickListener(this, 0));

        privacyLink.setOnClickListener(new RegisterClickListener(this, 1));

        registerBtn.setOnClickListener(new RegisterClickListener(this, 2));

        findViewById(R.id.btn_back_top).setOnClickListener(new RegisterClickListener(this, 3));
    }

    // 供监听类与回调类调用的入口
    public static void handleRegisterResult(RegisterActivity activity, String phoneFinal, String pwdFinal, String nameFinal, ApiResult r) {
        activity.onRegisterResult(phoneFinal, pwdFinal, nameFinal, r);
    }

    public static void handlePrivacyClick(RegisterActivity activity, View v) {
        activity.onPrivacyClick(v);
    }

    public static void handleAgreementClick(RegisterActivity activity, View v) {
        activity.onAgreementClick(v);
    }

    public static void handleRegisterClick(RegisterActivity activity, View v) {
        activity.onRegisterClick(v);
    }

    public static void handleBackClick(RegisterActivity activity, View v) {
        activity.onBackClick(v);
    }

    private void onAgreementClick(View v) {
        showHtml("用户协议", "agreement.html");
    }

    private void onPrivacyClick(View v) {
        showHtml("隐私政策", "privacy.html");
    }

    private void onRegisterClick(View v) {
        doRegister();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void showHtml(String title, String file) {
        WebView wv = new WebView(this);
        wv.loadUrl("file:///android_asset/" + file);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(wv)
                .setPositiveButton("已阅读", null)
                .show();
    }

    private void doRegister() {
        String phone = phoneEdit.getText().toString().trim();
        String name  = usernameEdit.getText().toString().trim();
        String pwd1  = passwordEdit.getText().toString();
        String pwd2  = password2Edit.getText().toString();

        if (TextUtils.isEmpty(phone) || !phone.matches("^1\\d{10}$")) { showError("请输入正确的 11 位手机号"); return; }
        if (TextUtils.isEmpty(name)) { showError("请输入用户名"); return; }
        if (pwd1.length() < 6)      { showError("密码至少 6 位"); return; }
        if (!pwd1.equals(pwd2))     { showError("两次密码不一致"); return; }
        if (!agreementCheck.isChecked()) { showError("请先勾选同意《用户协议》和《隐私政策》"); return; }

        setBusy(true);
        ApiClient api = new ApiClient(this);
        RegisterCallback cb = new RegisterCallback(this, phone, pwd1, name);
        try {
            org.json.JSONObject body = new org.json.JSONObject()
                    .put("phone", phone)
                    .put("username", name)
                    .put("password", pwd1)
                    .put("password_confirm", pwd2);
            api.post("/api/register.php", body, cb);
        } catch (JSONException e) {
            cb.onResult(ApiResult.error("请求构造失败：" + e.getMessage()));
        }
    }

    private void onRegisterResult(String phoneFinal, String pwdFinal, String nameFinal, ApiResult r) {
        setBusy(false);
        if (r.exception != null) {
            showError("网络异常：".concat(r.message));
            return;
        }
        if (!r.isSuccess()) {
            showError(r.message);
            return;
        }
        JSONObject data  = r.data;
        String phone     = data.optString("phone", phoneFinal);
        String username  = data.optString("username", nameFinal);
        long   userId    = data.optLong("user_id", 0);
        long   now       = System.currentTimeMillis();

        getApplicationContext().getSharedPreferences("account_store", MODE_PRIVATE)
                .edit()
                .putString("phone", phone == null ? "" : phone)
                .remove("password")
                .putString("username", username == null ? "" : username)
                .putLong("user_id", userId)
                .putString("membership_start", "")
                .putString("membership_end", "")
                .putBoolean("is_active_member", false)
                .putLong("last_checked_at", now)
                .putString("session_token", "")
                .apply();

        Toast.makeText(this, "注册成功！请联系客服购买年卡", Toast.LENGTH_LONG).show();
        // 注册成功直接进入主页
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void setBusy(boolean busy) {
        registerBtn.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) errorText.setVisibility(View.GONE);
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }
}
