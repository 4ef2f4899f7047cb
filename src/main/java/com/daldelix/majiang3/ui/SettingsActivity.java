/*
 * Lets the user edit the backend base address. The field is filled from ApiClient.baseUrl, and
 * saving writes the trimmed text under ApiClient's file and key, shows the result and closes the
 * screen.
 */
package com.daldelix.majiang3.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.daldelix.mahjongai.third.R;

import net.ApiClient;

/** 设置页（登录页连击 logo 5 次进入）：后端服务器地址。 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        EditText baseEdit = findViewById(R.id.edit_api_base);
        baseEdit.setText(ApiClient.baseUrl(this));
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Uses the same preference file and key that ApiClient.baseUrl reads. A blank field
            // therefore falls back to the build default, which the toast shows. apply() updates
            // the in-memory value at once, so the toast's read already sees the new value.
            getApplicationContext().getSharedPreferences(ApiClient.SETTINGS, MODE_PRIVATE).edit()
                    .putString(ApiClient.KEY_BASE_URL, baseEdit.getText().toString().trim()).apply();
            Toast.makeText(this, "已保存：" + ApiClient.baseUrl(this), Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
