package com.daldelix.majiang3.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.daldelix.mahjongai.third.R;

import model.Account;

import app.mahjong.assist.DialogClickListener;

import listeners.MemberClickListener;
import listeners.TargetCallback;

import app.support.CoreUtils;
import app.support.MemberStatus;

/**
 * 会员中心。
 * 显示：手机号、用户名、会员状态、剩余天数、充值引导、退出登录。
 */
public class MemberActivity extends AppCompatActivity {

    private TextView phoneText, usernameText, statusText, daysText;
    private Button rechargeBtn, logoutBtn, refreshBtn;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        phoneText    = findViewById(R.id.text_phone);
        usernameText = findViewById(R.id.text_username);
        statusText   = findViewById(R.id.text_status);
        daysText     = findViewById(R.id.text_days);
        rechargeBtn  = findViewById(R.id.btn_recharge);
        logoutBtn    = findViewById(R.id.btn_logout);
        refreshBtn   = findViewById(R.id.btn_refresh);
        progress     = findViewById(R.id.progress);

        rechargeBtn.setOnClickListener(new MemberClickListener(this, 0));

        logoutBtn.setOnClickListener(new MemberClickListener(this, 1));

        refreshBtn.setOnClickListener(new MemberClickListener(this, 2));
        findViewById(R.id.btn_back_top).setOnClickListener(new MemberClickListener(this, 3));

        renderFromCache();
        refreshStatus();   // 进来先拉一次最新状态
    }

    // 供监听类与回调类调用的入口
    public static void handleRechargeClick(MemberActivity activity, View v) {
        activity.onRechargeClick(v);
    }

    public static void handleRefreshClick(MemberActivity activity, View v) {
        activity.onRefreshClick(v);
    }

    public static void handleBackClick(MemberActivity activity, View v) {
        activity.onBackClick(v);
    }

    public static void handleLogoutConfirm(MemberActivity activity, DialogInterface d, int which) {
        activity.onLogoutConfirm(d, which);
    }

    public static void handleLogoutClick(MemberActivity activity, View v) {
        activity.onLogoutClick(v);
    }

    public static ProgressBar accessProgress(MemberActivity activity) {
        return activity.progress;
    }

    public static TextView accessStatusText(MemberActivity activity) {
        return activity.statusText;
    }

    public static void accessRenderFromCache(MemberActivity activity) {
        activity.renderFromCache();
    }

    private void onRechargeClick(View v) {
        startActivity(new Intent(this, RechargeGuideActivity.class));
    }

    private void onLogoutClick(View v) {
        confirmLogout();
    }

    private void onRefreshClick(View v) {
        refreshStatus();
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderFromCache();
    }

    /** 拉取最新会员状态。 */
    private void refreshStatus() {
        progress.setVisibility(View.VISIBLE);
        MemberStatus.checkMember(this, new TargetCallback(14, this));
    }

    private void renderFromCache() {
        Account a = CoreUtils.loadAccount(this);
        if (a == null) {
            // 账号被清空，跳登录
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        phoneText.setText("手机号：" + a.phone);
        usernameText.setText("用户名：" + a.username);
        statusText.setText(MemberStatus.describe(a));
        int days = MemberStatus.remainingDays(a);
        daysText.setText(a.isActiveMember ? "剩余 " + days + " 天" : "未付费 / 已过期");
    }

    private void onLogoutConfirm(DialogInterface d, int which) {
        getApplicationContext().getSharedPreferences("account_store", MODE_PRIVATE).edit().clear().apply();
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("确认退出")
                .setMessage("退出后将清除本地账号信息，下次使用需重新登录")
                .setPositiveButton("退出", new DialogClickListener(this, 2))
                .setNegativeButton("取消", null)
                .show();
    }
}
