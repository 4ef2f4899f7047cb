package com.daldelix.majiang3.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.daldelix.mahjongai.third.R;

import listeners.RechargeClickListener;

/**
 * 充值引导。
 *
 * 只展示：
 *   1. 价格
 *   2. 客服微信号（点一键复制到剪贴板）
 */
public class RechargeGuideActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_guide);

        TextView priceText = findViewById(R.id.text_price);
        TextView wechatText = findViewById(R.id.text_wechat);
        Button copyBtn = findViewById(R.id.btn_copy_wechat);

        priceText.setText("¥2980");
        wechatText.setText("客服微信：" + "support_contact01");

        copyBtn.setOnClickListener(new RechargeClickListener(this, 0));
        findViewById(R.id.btn_back_top).setOnClickListener(new RechargeClickListener(this, 1));
    }

    // 供监听类调用的入口
    public static void handleCopyClick(RechargeGuideActivity activity, View v) {
        activity.onCopyClick("support_contact01", v);
    }

    public static void handleBackClick(RechargeGuideActivity activity, View v) {
        activity.onBackClick(v);
    }

    private void onCopyClick(String wechat, View v) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("wechat", wechat));
        Toast.makeText(this, "客服微信已复制：" + wechat, Toast.LENGTH_SHORT).show();
    }

    private void onBackClick(View v) {
        finish();
    }
}
