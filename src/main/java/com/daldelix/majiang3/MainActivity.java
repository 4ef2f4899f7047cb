/*
 * Runs the app's main screen: it sends users without a stored account to login, and otherwise
 * shows permission, calibration and service status, a grid of calibration profile slots, and the
 * switches that control AssistantService behaviour. Starting recognition follows a fixed chain:
 * overlay permission check, a MemberStatus membership check with a callback, the system
 * screen-capture consent (launched through the startProjection bridge), a POST for a model key,
 * and finally a START intent carrying the capture result and key. Views get listener objects from
 * app.listeners that hold this activity and an integer selector, and those listeners reach the
 * private handlers through the public static bridge methods. Switch states are rebuilt from
 * SharedPreferences together with the live accessibility setting in onCreate and again in
 * onResume, because the user can change that permission in system settings while away.
 */
package com.daldelix.majiang3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import model.Account;

import net.ApiClient;
import net.ApiResult;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.service.AssistantService;
import com.daldelix.majiang3.service.AutoTapService;
import com.daldelix.majiang3.ui.LoginActivity;
import com.daldelix.majiang3.ui.MemberActivity;
import com.daldelix.majiang3.ui.RechargeGuideActivity;

import java.util.ArrayList;

import app.listeners.ActivityResultCallback;
import app.listeners.CheckedChangeListener;
import app.listeners.ContextClickListener;
import app.listeners.DialogClickListener;
import app.listeners.MainActivityCallbacks;
import app.listeners.MainClickListener;
import app.listeners.MainDialogClickListener;
import app.listeners.TextInputDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

import overlay.CalibrationOverlay;

import app.mahjong.assist.SavedProfile;
import app.mahjong.assist.ServerEvent;
import app.mahjong.assist.TableState;

import app.support.MemberStatus;
import app.support.CoreUtils;

import common.Pair;

/** 主界面 */
public class MainActivity extends AppCompatActivity {

    /**
     * Registered in onCreate, as AndroidX requires result launchers to be registered before the
     * activity is started; launchProjection relies on it being non-null.
     */
    private ActivityResultLauncher<Intent> projectionLauncher;
    private ApiClient apiClient;
    private TextView statusText;
    private TextView memberStatusBar;
    private TextView profileTitleText;
    private SwitchCompat overlaySwitch;
    private SwitchCompat allowRonSwitch;
    private SwitchCompat autoDiscardSwitch;
    private SwitchCompat autoReactSwitch;
    /**
     * Per-instance flag, set once and never reset, so the expiry dialog appears at most once for
     * each activity instance even though the membership check runs again.
     */
    private boolean expiringWarningShown = false;

    /**
     * Position i pairs with slots.get(i) in renderProfileSlots; only the first nine slots can be
     * shown, and views beyond the slot count are left as they were.
     */
    private static final int[] SLOT_VIEW_IDS = {
            R.id.profile_slot_1, R.id.profile_slot_2, R.id.profile_slot_3,
            R.id.profile_slot_4, R.id.profile_slot_5, R.id.profile_slot_6,
            R.id.profile_slot_7, R.id.profile_slot_8, R.id.profile_slot_9,
    };

    /**
     * At most one calibration overlay is kept; launchCalibration replaces it, onPause hides it,
     * and clearCalibration only drops the reference.
     */
    private CalibrationOverlay activeCalibration;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);

        // 未登录则跳转登录页
        if (CoreUtils.loadAccount(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // 顶部免责声明提示条（点击弹出详情）
        TextView warn = findViewById(R.id.text_disclaimer_warn);
        // Null-guarded because findViewById returns null when the inflated layout has no view with
        // this id.
        if (warn != null) warn.setOnClickListener(new MainClickListener(this, 2));

        apiClient = new ApiClient(this);
        statusText = findViewById(R.id.status_text);
        memberStatusBar = findViewById(R.id.text_member_status);
        profileTitleText = findViewById(R.id.text_profile_title);
        Button btnPerm = findViewById(R.id.btn_perm_overlay);
        Button btnStart = findViewById(R.id.btn_start);
        Button btnStop = findViewById(R.id.btn_stop);
        overlaySwitch = findViewById(R.id.switch_toggle_overlay);
        allowRonSwitch = findViewById(R.id.switch_allow_ron);
        Button btnMember = findViewById(R.id.btn_member);
        TextView appVer = findViewById(R.id.text_app_version);
        if (appVer != null) appVer.setText("版本 v0.3.22");

        // Each listener gets this activity and a numeric selector; the listener classes decide
        // which static bridge each selector reaches.
        btnPerm.setOnClickListener(new MainClickListener(this, 3));
        btnStart.setOnClickListener(new MainClickListener(this, 4));
        btnStop.setOnClickListener(new MainClickListener(this, 5));
        overlaySwitch.setOnClickListener(new MainClickListener(this, 6));
        // 「点炮胡提示」：开=点炮胡也提示；关=只提示自摸胡（默认关）
        allowRonSwitch.setChecked(getApplicationContext()
                .getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE)
                .getBoolean("allow_ron", false));
        // The listener is attached only after setChecked, so restoring the saved value does not
        // write the preference again or show a toast.
        allowRonSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        // 「自动出牌」开关：初始状态 = 已保存偏好且已开启无障碍
        autoDiscardSwitch = findViewById(R.id.switch_auto_discard);
        if (autoDiscardSwitch != null) {
            autoDiscardSwitch.setVisibility(View.VISIBLE); // 常驻显示
            // The saved preference is ANDed with the live accessibility state but is not
            // rewritten: with auto_discard=true and accessibility off the switch shows off, and
            // after the user enables accessibility onResume turns it back on.
            setAutoDiscardChecked(getApplicationContext()
                    .getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE)
                    .getBoolean("auto_discard", false) && isAccessibilityEnabled());
        }
        // 「自动碰杠胡」同理
        autoReactSwitch = findViewById(R.id.switch_auto_react);
        if (autoReactSwitch != null) {
            autoReactSwitch.setVisibility(View.VISIBLE);
            setAutoReactChecked(getApplicationContext()
                    .getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE)
                    .getBoolean("auto_react", false) && isAccessibilityEnabled());
        }
        btnMember.setOnClickListener(new MainClickListener(this, 0));
        // The projection consent result is delivered to onProjectionResult, which continues the
        // start chain.
        projectionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onProjectionResult);

        // refreshStatus also redraws the member bar and the overlay switch, so this one call fills
        // all status views.
        refreshStatus();
        renderProfileSlots();
        // 会员状态检查
        MemberStatus.checkMember(this, new MainActivityCallbacks(this, 0));
    }

    @Override public void onResume() {
        super.onResume();
        // Checked again on each resume because the stored account can be cleared while this
        // activity is in the background, for example by the kicked-off handling.
        if (CoreUtils.loadAccount(this) == null) {
            startActivity(new Intent(this, LoginActivity.class)); finish(); return;
        }
        refreshStatus();
        renderProfileSlots();
        // 从系统设置回到 APP：同步「自动出牌」开关 = 真实持久化偏好（且仍需无障碍权限）
        if (autoDiscardSwitch != null) {
            // Re-reads the stored preference rather than the switch, so a switch that was forced
            // off for missing accessibility comes back on once the permission is granted.
            boolean pref = MemberStatus.prefs(this)
                    .getBoolean("auto_discard", false);
            setAutoDiscardChecked(pref && isAccessibilityEnabled());
        }
        if (autoReactSwitch != null) {
            boolean pref = MemberStatus.prefs(this)
                    .getBoolean("auto_react", false);
            setAutoReactChecked(pref && isAccessibilityEnabled());
        }
    }

    @Override public void onPause() {
        super.onPause();
        // The calibration overlay is dropped when the activity leaves the foreground; coming back
        // requires a fresh tap to open a new one.
        if (activeCalibration != null) { activeCalibration.hideOverlay(); activeCalibration = null; }
    }

    // ===== 供外部回调类调用 =====
    public static void clearCalibration(MainActivity activity) {
        activity.activeCalibration = null;
    }

    public static void kickOff(MainActivity activity, String message) {
        activity.handleKickedOff(message);
    }

    public static void startProjection(MainActivity activity) {
        activity.launchProjection();
    }

    public static void showExpiringWarning(MainActivity activity, Account account) {
        activity.maybeShowExpiringWarning(account);
    }

    public static void reloadServiceProfile(MainActivity activity) {
        activity.notifyServiceReloadProfile();
    }

    public static void updateStatus(MainActivity activity) {
        activity.refreshStatus();
    }

    public static void updateMemberBar(MainActivity activity) {
        activity.renderMemberBar();
    }

    public static void updateProfileSlots(MainActivity activity) {
        activity.renderProfileSlots();
    }

    public static void promptRecharge(MainActivity activity, String message) {
        activity.showRechargePrompt(message);
    }

    public static void toastNetworkError(MainActivity activity) {
        activity.toast("网络异常，使用本地会员状态");
    }

    // ===== 供 app.listeners 监听类调用 =====
    public static void callOnModelKeyResult(MainActivity activity, int resultCode, Intent data, ApiResult r) {
        activity.onModelKeyResult(resultCode, data, r);
    }

    public static void callOnAutoDiscardChanged(MainActivity activity, CompoundButton btn, boolean checked) {
        activity.onAutoDiscardChanged(btn, checked);
    }

    public static void callOnAutoReactChanged(MainActivity activity, CompoundButton btn, boolean checked) {
        activity.onAutoReactChanged(btn, checked);
    }

    public static void callOnAllowRonChanged(MainActivity activity, CompoundButton btn, boolean checked) {
        activity.onAllowRonChanged(btn, checked);
    }

    public static void callOnSlotTap(MainActivity activity, SavedProfile sp, View v) {
        activity.onSlotTap(sp);
    }

    public static void callOnSlotLongPressChoice(MainActivity activity, SavedProfile sp, DialogInterface d, int which) {
        activity.onSlotLongPressChoice(sp, which);
    }

    public static void callOnRenameConfirm(MainActivity activity, EditText et, SavedProfile sp, DialogInterface d, int which) {
        activity.onRenameConfirm(et, sp);
    }

    public static void callOnDeleteConfirm(MainActivity activity, SavedProfile sp, DialogInterface d, int which) {
        activity.onDeleteConfirm(sp);
    }

    public static void callOnMemberClick(MainActivity activity, View v) {
        activity.startActivity(new Intent(activity, MemberActivity.class));
    }

    public static void callOnDisclaimerClick(MainActivity activity, View v) {
        activity.onDisclaimerClick(v);
    }

    public static void callOnRequestOverlayClick(MainActivity activity, View v) {
        activity.requestOverlayPermission();
    }

    public static void callOnPermissionClick(MainActivity activity, View v) {
        activity.requestProjectionAndStart();
    }

    public static void callOnStopClick(MainActivity activity, View v) {
        activity.stopService();
    }

    public static void callOnOverlaySwitchClick(MainActivity activity, View v) {
        activity.onOverlaySwitchClick(v);
    }

    public static void callOnSyncSwitchClick(MainActivity activity, View v) {
        activity.onSyncSwitchClick(v);
    }

    public static void callOnExpiringWarningConfirm(MainActivity activity, DialogInterface d, int which) {
        activity.startActivity(new Intent(activity, RechargeGuideActivity.class));
    }

    public static void callOnRechargePromptConfirm(MainActivity activity, DialogInterface d, int which) {
        activity.startActivity(new Intent(activity, RechargeGuideActivity.class));
    }

    public static void callOnAccessibilityGuideConfirm(MainActivity activity, DialogInterface d, int which) {
        activity.openAccessibilitySettings();
    }

    // ===== 会员到期提醒 =====
    private void maybeShowExpiringWarning(Account acc) {
        // Skips when the warning was already shown for this instance or there is no active
        // membership.
        if (expiringWarningShown) return;
        if (acc == null || !acc.isActiveMember || !acc.isActiveMember) return;
        int days = MemberStatus.remainingDays(acc);
        // Warns only with 1 to 7 days left inclusive: 7 days shows the dialog, while 0 or 8 days
        // shows nothing and leaves the flag unset so a later call can still warn.
        if (days > 0 && days <= 7) {
            expiringWarningShown = true;
            int d = MemberStatus.remainingDays(acc);
            new AlertDialog.Builder(this)
                    .setTitle("会员即将到期")
                    .setMessage("您的会员还剩 " + d + " 天到期（" + acc.membershipEnd + "）\n请及时联系客服续费")
                    .setPositiveButton("去续费", new MainDialogClickListener(this, 0))
                    .setNegativeButton("知道了", null)
                    .show();
        }
    }

    // ===== 单设备登录被踢下线处理（提示 + 停服务 + 返回登录页） =====
    private void handleKickedOff(String msg) {
        // A null or empty server message falls back to the default "logged in on another device"
        // text.
        toast(msg == null || msg.isEmpty() ? "账号已在其他设备登录,请重新登录" : msg);
        // 停后台服务
        if (AssistantService.isAlive()) {
            Intent it = new Intent(this, AssistantService.class);
            it.setAction("com.daldelix.majiang3.STOP");
            startService(it);
        }
        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back on the login
        // screen cannot return to this screen.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void renderMemberBar() {
        Account acc = CoreUtils.loadAccount(this);
        // Returns quietly when logged out or when the bar view is missing, which leaves the
        // previous text in place.
        if (acc == null || memberStatusBar == null) return;
        memberStatusBar.setText(acc.username + " · " + MemberStatus.describe(acc));
    }

    private void renderProfileSlots() {
        ArrayList<SavedProfile> slots = CoreUtils.listSlots(this);
        String currentName = null;
        // Stops at whichever is shorter, the nine views or the slot list; if several slots are
        // flagged current, the title uses the last non-empty one.
        for (int i = 0; i < SLOT_VIEW_IDS.length && i < slots.size(); i++) {
            TextView v = findViewById(SLOT_VIEW_IDS[i]);
            if (v == null) continue;
            SavedProfile sp = slots.get(i);
            if (sp.current && !sp.isEmpty()) currentName = sp.name;
            renderSlotCell(v, sp);
        }
        if (profileTitleText != null) {
            profileTitleText.setText(currentName == null ? "校准方案"
                    : ("校准方案 · 当前: " + currentName));
        }
    }

    private void renderSlotCell(TextView v, SavedProfile sp) {
        // Sizes are in dp scaled by screen density; at density 3.0 the corners get an 18px radius
        // and the current slot a 6px border.
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(6 * dp);

        if (sp.isEmpty()) {
            // The slot number comes from the key, so "slot_4" displays as "#4".
            v.setText("+ 空槽\n#" + sp.key.replace("slot_", ""));
            v.setTextColor(0xFF888888);
            bg.setStroke((int)(1 * dp), 0xFF666666);
            bg.setColor(0x33000000);
        } else if (sp.current) {
            v.setText(sp.name + "\n✓ 当前");
            v.setTextColor(0xFF64B5F6);
            bg.setStroke((int)(2 * dp), 0xFF1976D2);
            bg.setColor(0x331976D2);
        } else {
            v.setText(sp.name);
            v.setTextColor(0xFFFFFFFF);
            bg.setStroke((int)(1 * dp), 0xFFCCCCCC);
            bg.setColor(0x22FFFFFF);
        }
        v.setBackground(bg);
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(new ContextClickListener(this, sp, 0));
        // Returning true consumes the long press, so the click listener does not also fire when
        // the finger lifts.
        v.setOnLongClickListener(vv -> { onSlotLongPress(sp); return true; });
    }

    private void onSlotTap(SavedProfile sp) {
        // Tapping an empty slot starts calibration straight into that slot's key instead of
        // switching to it.
        if (sp.isEmpty()) { launchCalibration(sp.key); return; }
        if (sp.current) {
            toast("「" + sp.name + "」已是当前方案"); return;
        }
        // 切换 current 槽位
        if (CoreUtils.slotIndex(sp.key) >= 0) {
            Pair<String, ArrayList<ServerEvent>> store = CoreUtils.loadZoneStore(this);
            store.first = sp.key;
            CoreUtils.saveZoneStore(this, store);
        }
        // 通知 AssistantService 重新加载校准方案
        notifyServiceReloadProfile();
        toast("已切换到「" + sp.name + "」");
        renderProfileSlots();
        refreshStatus();
    }

    private void onSlotLongPress(SavedProfile sp) {
        if (sp.isEmpty()) {
            // 空槽长按 = 直接进入校准
            launchCalibration(sp.key);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(sp.name)
            .setItems(new String[]{"重新校准", "重命名", "删除"}, new DialogClickListener(this, sp, 1))
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * which is the index into the long-press items array: 0 recalibrate, 1 rename, 2 delete; any
     * other value does nothing.
     */
    private void onSlotLongPressChoice(SavedProfile sp, int which) {
                switch (which) {
                    case 0:
                        launchCalibration(sp.key);
                        break;
                    case 1:
                        showRenameDialog(sp);
                        break;
                    case 2:
                        showDeleteConfirm(sp);
                        break;
                }
    }

    private void showRenameDialog(SavedProfile sp) {
        EditText et = new EditText(this);
        et.setText(sp.name == null ? "" : sp.name);
        // Places the cursor after the existing name so typing appends to it.
        et.setSelection(et.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("重命名「" + sp.name + "」")
                .setView(et)
                .setPositiveButton("确定", new TextInputDialogListener(this, et, sp, 0))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onRenameConfirm(EditText et, SavedProfile sp) {
                    String newName = et.getText().toString().trim();
                    // A blank or whitespace-only entry reverts to the slot's default label instead
                    // of saving an empty name.
                    if (newName.isEmpty()) newName = CoreUtils.slotLabel(sp.key);
                    int idx = CoreUtils.slotIndex(sp.key);
                    if (idx >= 0) {
                        Pair<String, ArrayList<ServerEvent>> store = CoreUtils.loadZoneStore(this);
                        ArrayList<ServerEvent> slots = store.second;
                        ServerEvent old = slots.get(idx);
                        // The entry is replaced with a new ServerEvent that keeps the old
                        // timestamp and payload; a null (empty) entry saves nothing.
                        if (old != null) {
                            slots.set(idx, new ServerEvent(
                                    newName, old.timestamp(), old.payload()));
                            CoreUtils.saveZoneStore(this, store);
                        }
                    }
                    renderProfileSlots();
                    toast("已重命名为「" + newName + "」");
    }

    private void showDeleteConfirm(SavedProfile sp) {
        boolean wasCurrent = sp.current;
        String key = sp.key;
        new AlertDialog.Builder(this)
                .setTitle("删除「" + sp.name + "」?")
                .setMessage(wasCurrent
                        ? "这是当前方案,删除后会自动切到其它方案;数据无法恢复。确定删除?"
                        : "删除后该方案数据无法恢复,确定?")
                .setPositiveButton("删除", new DialogClickListener(this, sp, 0))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Re-reads the current flag and key from the profile captured when the dialog was built.
     */
    private void onDeleteConfirm(SavedProfile sp) {
        boolean wasCurrent = sp.current;
        String key = sp.key;
                    int idx = CoreUtils.slotIndex(key);
                    if (idx >= 0) {
                        Pair<String, ArrayList<ServerEvent>> store = CoreUtils.loadZoneStore(this);
                        ArrayList<ServerEvent> slots = store.second;
                        // The slot is cleared before the scan below, so a deleted current slot can
                        // never be picked as its own replacement.
                        slots.set(idx, null);
                        // 删掉的是当前方案：改选第一个非空槽
                        if (key.equals(store.first)) {
                            String nextKey = null;
                            // Scans by 0-based list index but builds keys with slotKey(i + 1): if
                            // slot_2 was current, slot_1 is empty and slot_3 is filled, index 2
                            // matches and slot_3 becomes current; if every slot is empty, the
                            // current key becomes null.
                            for (int i = 0; i < CoreUtils.SLOT_COUNT; i++) {
                                if (slots.get(i) != null) {
                                    nextKey = CoreUtils.slotKey(i + 1);
                                    break;
                                }
                            }
                            store.first = nextKey;
                        }
                        CoreUtils.saveZoneStore(this, store);
                    }
                    // The service is told to reload only when the deleted profile was current,
                    // since deleting any other slot does not change what it uses.
                    if (wasCurrent) notifyServiceReloadProfile();
                    renderProfileSlots();
                    refreshStatus();
                    toast("已删除「" + sp.name + "」");
    }

    private void launchCalibration(String slotKey) {
        // The calibration overlay needs draw-over-apps permission, so without it only a toast is
        // shown.
        if (!canDrawOverlay()) { toast("请先申请悬浮窗权限"); return; }
        // Hides any open overlay first so two calibration overlays never stack.
        if (activeCalibration != null) {
            activeCalibration.hideOverlay(); activeCalibration = null;
        }
        activeCalibration = new CalibrationOverlay(this, new MainActivityCallbacks(this, 2), false, slotKey);
        activeCalibration.showOverlay();
    }

    private void notifyServiceReloadProfile() {
        // Sending the action to a stopped service would start it, so the intent is sent only while
        // it is alive.
        if (!AssistantService.isAlive()) return;
        Intent it = new Intent(this, AssistantService.class);
        it.setAction("com.daldelix.majiang3.RELOAD_PROFILE");
        startService(it);
    }

    private void refreshStatus() {
        boolean overlayGranted = canDrawOverlay();
        TableState st = TableState.load(this);
        // Calibration counts as done only when the table state is complete and also has a laizi
        // position.
        boolean calibrated = st.isComplete() && st.hasLaizi();
        boolean running = AssistantService.isAlive();

        StringBuilder sb = new StringBuilder();
        sb.append("悬浮窗权限：").append(overlayGranted ? "已授予" : "未授予").append('\n');
        sb.append("校准：").append(calibrated ? "已完成" : "未完成").append('\n');
        sb.append("屏幕识别：").append(running ? "运行中" : "未启动").append('\n');
        sb.append("\n").append("提示：长按悬浮窗进入校准模式。");
        if (statusText != null) statusText.setText(sb.toString());
        renderMemberBar();
        syncOverlaySwitch();
    }

    private boolean canDrawOverlay() {
        return Settings.canDrawOverlays(this);
    }

    private void requestOverlayPermission() {
        if (canDrawOverlay()) { toast("悬浮窗权限已授予"); return; }
        // The "package:" URI opens the overlay permission page for this app directly instead of
        // the full app list.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }

    private void requestProjectionAndStart() {
        // Overlay permission is checked before the membership request so no network call is made
        // when starting would fail anyway.
        if (!canDrawOverlay()) { toast("请先申请悬浮窗权限"); return; }
        // 先检查会员状态,结果交给回调处理
        MemberStatus.checkMember(this, new MainActivityCallbacks(this, 1));
    }

    /** 申请录屏授权 */
    private void launchProjection() {
        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent cap;
        // On API 34+, createConfigForDefaultDisplay asks for capture of the whole default display
        // instead of letting the user pick a single app window.
        if (Build.VERSION.SDK_INT >= 34) {
            cap = mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            cap = mpm.createScreenCaptureIntent();
        }
        projectionLauncher.launch(cap);
    }

    private void onProjectionResult(ActivityResult r) {
        int resultCode = r.getResultCode();
        // Only RESULT_OK with non-null result data continues; cancellation or missing data both
        // end with the refusal toast.
        if (resultCode == RESULT_OK) {
            Intent data = r.getData();
            if (data != null) {
                fetchModelKeyThenStart(resultCode, data);
                return;
            }
        }
        toast("录屏授权被拒绝");
    }

    /**
     * 调 model_key.php 获取模型密钥,成功后启动 AssistantService。
     */
    private void fetchModelKeyThenStart(int resultCode, Intent data) {
        Account acc = CoreUtils.loadAccount(this);
        // The account is reloaded here because its phone, password and session token form the
        // request body.
        if (acc == null) { toast("请先登录"); return; }

        toast("正在获取模型…");
        // Built before the try so a failure while building the JSON body is reported through the
        // same callback as a server reply, as an error result.
        ApiClient.Callback callback = new ActivityResultCallback(this, resultCode, data);
        try {
            apiClient.post("/api/model_key.php",
                    new JSONObject()
                            .put("phone", acc.phone)
                            .put("password", acc.password)
                            .put("session_token", acc.sessionToken)
                            .put("app_version", "0.3.22"),
                    callback);
        } catch (JSONException e) {
            callback.onResult(ApiResult.error("请求构造失败：" + e.getMessage()));
        }
    }

    private void onModelKeyResult(int resultCode, Intent data, ApiResult r) {
        // A kicked-off reply clears the "account_store" preferences and leaves through
        // handleKickedOff, so nothing else here runs.
        if (r.kickedOff) {
            getApplicationContext().getSharedPreferences("account_store", MODE_PRIVATE).edit().clear().apply();
            handleKickedOff(r.message);
            return;
        }
        String key = "";
        // The key stays empty unless the call succeeded with a data object containing a "key"
        // field.
        if (r.isSuccess() && r.data != null) key = r.data.optString("key", "");

        if (key.isEmpty()) {
            // 未取到密钥：弹提示,可跳转购买
            String err = r.exception != null ? "网络异常" : (r.message.isEmpty() ? "服务器拒绝" : r.message);
            showRechargePrompt("无法获取模型密钥（" + err + "）。请检查网络与会员状态后重试");
            return;
        }

        toast(key.isEmpty() ? "未取到云端密钥，debug 本地兜底" : "模型获取成功");

        // 服务端下发的 satori_key / satori_url 写入偏好；全为空白字符则清除
        if (r.isSuccess() && r.data != null) {
            String satoriKey = r.data.optString("satori_key", "");
            if (!satoriKey.isEmpty()) {
                String trimmed = satoriKey.trim();
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE).edit();
                boolean blank = true;
                // trim() drops only characters up to U+0020, so a value made only of U+3000
                // ideographic spaces survives it; walking code points with Character.isWhitespace
                // still finds it blank and removes the entry.
                for (int i = 0; i < trimmed.length(); ) {
                    int cp = trimmed.codePointAt(i);
                    if (!Character.isWhitespace(cp)) { blank = false; break; }
                    i += Character.charCount(cp);
                }
                if (blank) editor.remove("api_key"); else editor.putString("api_key", trimmed);
                editor.apply();
            }
            String satoriUrl = r.data.optString("satori_url", "");
            if (!satoriUrl.isEmpty()) {
                String trimmed = satoriUrl.trim();
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE).edit();
                boolean blank = true;
                for (int i = 0; i < trimmed.length(); ) {
                    int cp = trimmed.codePointAt(i);
                    if (!Character.isWhitespace(cp)) { blank = false; break; }
                    i += Character.charCount(cp);
                }
                if (blank) editor.remove("api_url"); else editor.putString("api_url", trimmed);
                editor.apply();
            }
        }

        // The capture result code and Intent travel as extras, so the service receives the user's
        // consent along with the model key.
        Intent it = new Intent(this, AssistantService.class);
        it.setAction("com.daldelix.majiang3.START");
        it.putExtra("result_code", resultCode);
        it.putExtra("result_data", data);
        it.putExtra("model_key", key);
        // Started as a foreground service, so it can keep running while another app is in front.
        startForegroundService(it);

        refreshStatus();
    }

    /** 弹「无法启动识别」提示,可跳转充值引导页 */
    private void showRechargePrompt(String body) {
        new AlertDialog.Builder(this)
                .setTitle("无法启动识别")
                .setMessage(body)
                .setPositiveButton("去购买年卡", new MainDialogClickListener(this, 2))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Unlike handleKickedOff, STOP is sent without checking isAlive, and the toast shows either
     * way.
     */
    private void stopService() {
        Intent it = new Intent(this, AssistantService.class);
        it.setAction("com.daldelix.majiang3.STOP");
        startService(it);
        toast("已停止");
    }

    // ===== 免责声明（详情弹窗） =====
    private void onDisclaimerClick(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_body)
                .setPositiveButton(R.string.disclaimer_btn_close, null)
                .show();
    }

    // ===== 悬浮窗显隐开关 =====
    private void syncOverlaySwitch() {
        // The switch shows on only when the service is alive and reports its boxes as shown.
        if (overlaySwitch == null) return;
        boolean alive = AssistantService.isAlive();
        boolean showing = AssistantService.isShowingBoxes();
        // The listener is detached while the checked state is set from code, then reattached with
        // selector 1.
        overlaySwitch.setOnClickListener(null);
        overlaySwitch.setChecked(alive && showing);
        overlaySwitch.setOnClickListener(new MainClickListener(this, 1));
    }

    private void onOverlaySwitchClick(View buttonView) { handleOverlaySwitch(); }
    private void onSyncSwitchClick(View buttonView) { handleOverlaySwitch(); }

    /**
     * 屏幕识别未启动则提示并回弹开关,否则通知服务切换悬浮框显示。
     */
    private void handleOverlaySwitch() {
        overlaySwitch.isChecked();
        // Without a running service there is nothing to toggle, so the switch is forced back off.
        if (!AssistantService.isAlive()) {
            toast("请先启动屏幕识别");
            overlaySwitch.setChecked(false);
            return;
        }
        Intent it = new Intent(this, AssistantService.class);
        it.setAction("com.daldelix.majiang3.TOGGLE_OVERLAY");
        startService(it);
        // 稍后按服务实际状态同步开关
        overlaySwitch.postDelayed(() -> syncOverlaySwitch(), 100);
    }

    // ===== 点炮胡提示开关：写入偏好 =====
    private void onAllowRonChanged(CompoundButton btn, boolean checked) {
        // Read back by onCreate to restore the switch; default off means only self-drawn wins are
        // hinted.
        MemberStatus.prefs(this)
                .edit().putBoolean("allow_ron", checked).apply();
        toast(checked ? "已开启点炮胡提示"
                            : "已关闭点炮胡（只提示自摸胡）");
    }

    // ===== 「自动出牌」开关变化监听 =====
    private void onAutoDiscardChanged(CompoundButton btn, boolean checked) { onAutoDiscardToggled(checked); }

    private void onAutoDiscardToggled(boolean checked) {
        // Turning the feature on needs accessibility; turning it off never does, so switching off
        // always saves.
        if (checked && !isAccessibilityEnabled()) {
            // 没开无障碍：弹开启指南,持久化偏好保持关
            setAutoDiscardChecked(false);
            showAccessibilityGuide();
            return;
        }
        MemberStatus.prefs(this)
                .edit().putBoolean("auto_discard", checked).apply();
        toast(checked ? "已开启自动出牌：APP 会按建议自动打牌"
                            : "已关闭自动出牌（只显示建议）");
    }

    // ===== 「自动碰杠胡」开关变化监听 =====
    private void onAutoReactChanged(CompoundButton btn, boolean checked) { onAutoReactToggled(checked); }

    private void onAutoReactToggled(boolean checked) {
        if (checked && !isAccessibilityEnabled()) {
            setAutoReactChecked(false);
            showAccessibilityGuide();
            return;
        }
        MemberStatus.prefs(this)
                .edit().putBoolean("auto_react", checked).apply();
        // The preference is saved first; the warning only means no reaction buttons
        // (peng/gang/hu/pass) are marked yet in the current calibration.
        if (checked && TableState.load(this).actions.isEmpty()) {
            toast("已开启，但当前校准方案还没标反应按钮位置；"
                            + "长按悬浮窗进校准，最后几步标碰/杠/胡/过");
        } else {
            toast(checked ? "已开启自动碰杠胡：反应窗会按建议自动点碰/杠/胡/过"
                                : "已关闭自动碰杠胡（只显示建议）");
        }
    }

    /** 设置自动碰杠胡开关状态（临时去掉监听防递归） */
    private void setAutoReactChecked(boolean checked) {
        // The listener is removed so that setting the state from code does not run
        // onAutoReactToggled and save or toast again; selector 1 is reattached afterwards.
        if (autoReactSwitch == null) return;
        autoReactSwitch.setOnCheckedChangeListener(null);
        autoReactSwitch.setChecked(checked);
        autoReactSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
    }

    /** 设置自动出牌开关状态（临时去掉监听防递归） */
    private void setAutoDiscardChecked(boolean checked) {
        // Same pattern as the auto-react setter, reattaching with selector 0.
        if (autoDiscardSwitch == null) return;
        autoDiscardSwitch.setOnCheckedChangeListener(null);
        autoDiscardSwitch.setChecked(checked);
        autoDiscardSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
    }

    /** 检测系统设置里是否已开启本 APP 的无障碍服务 AutoTapService */
    private boolean isAccessibilityEnabled() {
        try {
            // ENABLED_ACCESSIBILITY_SERVICES lists enabled component names as text; a substring
            // match on either the full class name form or the ".service.AutoTapService" short form
            // counts as enabled.
            String enabled = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled != null && !enabled.isEmpty()) {
                String pkg = getPackageName();
                String fqn = pkg + "/" + AutoTapService.class.getName();
                String shortName = pkg + "/.service.AutoTapService";
                if (enabled.contains(fqn) || enabled.contains(shortName)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 弹「开启无障碍」引导 dialog,点「去开启」跳系统无障碍设置 */
    private void showAccessibilityGuide() {
        new AlertDialog.Builder(this)
                .setTitle("开启自动功能需要授权")
                .setMessage(
                        "自动出牌 / 自动碰杠胡 要用系统「无障碍」权限来替你点击。\n\n"
                        + "① 点「去开启」进入无障碍设置\n"
                        + "② 找到「赢了么 · 自动出牌」并打开\n"
                        + "③ 若弹「受限设置」开不了：先到 应用信息 右上角菜单点「允许受限设置」，再回来开\n"
                        + "④ 开启后回到本页，再次打开对应开关\n\n"
                        + "随时可关闭本权限或本开关。本服务只发送点击、不读取任何界面内容。")
                .setPositiveButton("去开启", new MainDialogClickListener(this, 1))
                .setNegativeButton("取消", null)
                .show();
    }

    private void openAccessibilitySettings() {
                    try {
                        // Caught because some devices may have no activity for this settings
                        // action; the toast then tells the user the manual path.
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    } catch (Throwable t) {
                        toast("无法打开无障碍设置，请手动到 系统设置 → 无障碍 里开启");
                    }
    }

    /**
     * All feedback here uses the short toast length.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
