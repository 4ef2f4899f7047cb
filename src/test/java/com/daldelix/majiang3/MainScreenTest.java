/*
 * Exercises the main activity against a local backend stub with a signed-in account. It covers
 * status and member text, the membership warning, the permission and payment checks before start,
 * and the fallback to stored membership when the backend stops. It also covers capture consent and
 * the model key, the stop action, the settings switches and the nine calibration slots. setUp
 * starts the backend and signs PHONE in before each test, and tearDown stops it. Tests then click
 * views and read toasts, dialogs, started intents and stored preferences.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.mahjong.assist.MarkedRect;
import app.mahjong.assist.TableState;
import app.mahjong.assist.Zone;
import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.service.AssistantService;

import com.daldelix.majiang3.ui.RechargeGuideActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String PHONE = "13900000001";
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStub.start(0);
        TestSupport.pointBackendAt(backend.url());
        TestSupport.signedIn(backend.url(), PHONE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Runs one waitFor round after setup, as the tests do after every action whose result arrives
     * later.
     */
    static MainActivity open() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        return m;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Pops the next started intent, so each call consumes one entry.
     */
    static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sets the expiry on the backend, ms from now; 3 days produces the three-days-left warning.
     */
    void paid(long ms) {
        backend.setPaid(PHONE, new Date(System.currentTimeMillis() + ms));
    }

    @Test
    public void statusMemberBarDisclaimerAndVersion() throws Exception {
        MainActivity m = open();
        String status = text(m, R.id.status_text);
        assertTrue(status.contains("悬浮窗权限：未授予"));
        assertTrue(status.contains("校准：未完成"));
        assertTrue(status.contains("屏幕识别：未启动"));
        assertEquals("u" + PHONE + " · 未付费 / 已过期", text(m, R.id.text_member_status));
        assertEquals("版本 v0.3.22", text(m, R.id.text_app_version));
        m.findViewById(R.id.text_disclaimer_warn).performClick();
        assertEquals(m.getString(R.string.disclaimer_body),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void expiringMembershipWarnsOnceAndOpensRechargeGuide() {
        paid(3L * 86_400_000L);
        MainActivity m = open();
        // The warning appears only after open returns, so the test waits for it.
        waitFor(() -> latestDialog() != null);
        AlertDialog warning = latestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("还剩 3 天"));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(RechargeGuideActivity.class.getName(), startedClass(m));
        // After the dialog record is cleared, a second call for the same account shows no dialog.
        ShadowDialog.reset();
        MainActivity.showExpiringWarning(m, app.support.CoreUtils.loadAccount(m));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void overlayPermissionButton() {
        MainActivity m = open();
        m.findViewById(R.id.btn_perm_overlay).performClick();
        // Without the permission the button opens the system overlay settings; once granted, it
        // only confirms with a toast.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(m).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        m.findViewById(R.id.btn_perm_overlay).performClick();
        assertEquals("悬浮窗权限已授予", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startNeedsOverlayPermissionAndPaidMembership() {
        MainActivity m = open();
        m.findViewById(R.id.btn_start).performClick();
        // The permission refusal comes without waiting; the membership check, which needs the
        // backend, comes only after the permission exists.
        assertEquals("请先申请悬浮窗权限", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        m.findViewById(R.id.btn_start).performClick();
        waitFor(() -> latestDialog() != null);
        assertEquals("您的会员未付费或已过期，请先购买年卡",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(RechargeGuideActivity.class.getName(), startedClass(m));
    }

    @Test
    public void backendDownGoesOnOnlyForStoredPaidAccount() {
        paid(30L * 86_400_000L);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity m = open();
        // Waiting for the annual-member text means the paid state is known locally before the
        // backend stops.
        waitFor(() -> text(m, R.id.text_member_status).contains("年卡会员"));
        backend.stop();
        m.findViewById(R.id.btn_start).performClick();
        // With the backend gone, start still goes on to request capture consent, because the
        // stored account is marked active.
        waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        assertEquals("网络异常，使用本地会员状态", ShadowToast.getTextOfLatestToast());

        // Clearing the stored is_active_member flag leaves no local fallback, so start ends in an
        // error dialog.
        app().getSharedPreferences("account_store", 0).edit().putBoolean("is_active_member", false).commit();
        m.findViewById(R.id.btn_start).performClick();
        waitFor(() -> latestDialog() != null);
        assertEquals("网络异常且本地无有效会员状态",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void paidStartAsksCaptureThenModelKeyWhichIsRefused() throws Exception {
        paid(30L * 86_400_000L);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity m = open();
        m.findViewById(R.id.btn_start).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Refusing screen capture ends the attempt with a toast.
        assertEquals("录屏授权被拒绝", ShadowToast.getTextOfLatestToast());

        m.findViewById(R.id.btn_start).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("consent"));
        // After consent, the model key request fails against this backend. A start-failure dialog
        // appears and no service is started; its positive button leads to the recharge guide.
        waitFor(() -> latestDialog() != null);
        AlertDialog prompt = latestDialog();
        assertEquals("无法启动识别", ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("模型密钥服务不可用"));
        assertNull(shadowOf(app()).getNextStartedService());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(RechargeGuideActivity.class.getName(), startedClass(m));

        shadowOf(m).getNextStartedActivityForResult();    // the guide: plain starts are listed as for-result too
        m.findViewById(R.id.btn_start).performClick();   // logged in elsewhere while consenting
        waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
        // Logs in again as the same phone while consent is pending. On the result the activity
        // finishes, shows the logged-in-elsewhere toast and drops the stored account.
        TestSupport.post(backend.url() + "/api/login.php", "{\"phone\":\"" + PHONE + "\",\"password\":\"secret\"}");
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("consent"));
        waitFor(m::isFinishing);
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(app.support.CoreUtils.loadAccount(m));
    }

    @Test
    public void stopSendsStopToService() {
        MainActivity m = open();
        m.findViewById(R.id.btn_stop).performClick();
        // Stop sends the STOP action to the service and confirms with a toast, even though nothing
        // was started.
        assertEquals("com.daldelix.majiang3.STOP", shadowOf(app()).getNextStartedService().getAction());
        assertEquals("已停止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxSwitchSpringsBackWhileNotRunning() {
        MainActivity m = open();
        SwitchCompat sw = m.findViewById(R.id.switch_toggle_overlay);
        // Turning the box switch on is refused while recognition is not running, and the switch
        // goes back off.
        sw.performClick();
        assertEquals("请先启动屏幕识别", ShadowToast.getTextOfLatestToast());
        assertFalse(sw.isChecked());
    }

    @Test
    public void switchesStorePreferencesAndNeedAccessibility() {
        // Uses the controller instead of open so the activity can be paused and resumed at the
        // end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = controller.get();
        SwitchCompat ron = m.findViewById(R.id.switch_allow_ron);
        ron.performClick();
        assertTrue(app.support.MemberStatus.prefs(m).getBoolean("allow_ron", false));

        SwitchCompat discard = m.findViewById(R.id.switch_auto_discard);
        // auto_discard needs the accessibility service. Without it the switch stays off, and a
        // dialog offers to open the accessibility settings.
        discard.performClick();
        assertFalse(discard.isChecked());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());

        // Enabled services are listed as package/class. Listing AutoTapService lets both switches
        // turn on.
        Settings.Secure.putString(m.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                m.getPackageName() + "/" + com.daldelix.majiang3.service.AutoTapService.class.getName());
        discard.performClick();
        assertTrue(app.support.MemberStatus.prefs(m).getBoolean("auto_discard", false));
        SwitchCompat react = m.findViewById(R.id.switch_auto_react);
        react.performClick();
        assertTrue(app.support.MemberStatus.prefs(m).getBoolean("auto_react", false));
        // auto_react is stored even though no reaction buttons are marked; the toast only warns
        // about it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("还没标反应按钮位置"));

        Settings.Secure.putString(m.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        // On resume the switches are checked against the setting again; with the service no longer
        // listed, both turn off.
        controller.pause().resume();
        assertFalse(discard.isChecked());
        assertFalse(react.isChecked());
    }

    /** A layout with one rectangle in every zone and a laizi point. */
    static TableState completeLayout() {
        // Each zone gets one rectangle centred at x = 100 + 100 × ordinal and y 300, 80 wide, so
        // neighbours never overlap. The final TableState keeps the zones and actions of t and adds
        // the laizi point (50,50).
        TableState t = TableState.empty();
        for (Zone z : Zone.values()) {
            t = t.withZone(z, java.util.List.of(new MarkedRect(100 + 100 * z.ordinal(), 300, 40, 30, 0)));
        }
        return new TableState(t.copyZones(), new PointF(50, 50), t.copyActions());
    }

    static void clickItem(AlertDialog dialog, int position) {
        // Takes the row view from the adapter and passes it to performItemClick, which runs the
        // dialog's item listener for that position.
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> true);
    }

    @Test
    public void emptySlotOpensCalibrationWithOverlayPermission() {
        MainActivity m = open();
        // An empty slot opens calibration, which needs the overlay permission; with it, the
        // overlay starts at its first step.
        m.findViewById(R.id.profile_slot_4).performClick();
        assertEquals("请先申请悬浮窗权限", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        m.findViewById(R.id.profile_slot_4).performClick();
        assertEquals("校准 1 / 9", ((TextView) TestSupport.window(R.id.calibration_title)).getText());
    }

    @Test
    public void slotTapSwitchesProfileAndReloadsRunningService() {
        CoreUtils.saveToSlot(app(), "slot_2", completeLayout(), "桌A");
        CoreUtils.saveToSlot(app(), "slot_1", completeLayout(), "桌B");
        MainActivity m = open();
        // The slot saved last becomes current, so slot_1 is marked current; an empty slot shows
        // its number instead.
        assertEquals("桌B\n✓ 当前", text(m, R.id.profile_slot_1));
        assertEquals("+ 空槽\n#3", text(m, R.id.profile_slot_3));
        assertTrue(text(m, R.id.status_text).contains("校准：已完成"));

        // The service is created before the tap, and the tap sends it RELOAD_PROFILE. Destroying
        // it in finally keeps it from outliving a failed assertion.
        ServiceController<AssistantService> service = Robolectric.buildService(AssistantService.class).create();
        try {
            m.findViewById(R.id.profile_slot_2).performClick();
            assertEquals("slot_2", CoreUtils.loadZoneStore(app()).first);
            assertEquals("校准方案 · 当前: 桌A", text(m, R.id.text_profile_title));
            assertEquals("com.daldelix.majiang3.RELOAD_PROFILE", shadowOf(app()).getNextStartedService().getAction());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void slotLongPressRenamesAndDeletes() {
        CoreUtils.saveToSlot(app(), "slot_5", completeLayout(), "桌E");
        CoreUtils.saveToSlot(app(), "slot_3", completeLayout(), "桌C");
        MainActivity m = open();
        m.findViewById(R.id.profile_slot_3).performLongClick();
        // Item 1 renames. A blank name falls back to the default label, and slot_3 stays current
        // as the slot saved last.
        clickItem(latestDialog(), 1);
        AlertDialog rename = latestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("方案 3\n✓ 当前", text(m, R.id.profile_slot_3));

        m.findViewById(R.id.profile_slot_3).performLongClick();
        // Item 2 deletes. For the current slot the confirmation says so, and after deletion the
        // other saved slot, slot_5, becomes current.
        clickItem(latestDialog(), 2);
        AlertDialog confirm = latestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("这是当前方案"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(CoreUtils.slotInfo(app(), "slot_3").isEmpty());
        assertEquals("slot_5", CoreUtils.loadZoneStore(app()).first);
        assertEquals("桌E\n✓ 当前", text(m, R.id.profile_slot_5));

        ShadowSettings.setCanDrawOverlays(true);
        m.findViewById(R.id.profile_slot_5).performLongClick();
        // Item 0 recalibrates the slot, opening the overlay because the permission is granted.
        clickItem(latestDialog(), 0);
        assertNotNull(TestSupport.window(R.id.calibration_canvas));
    }
}
