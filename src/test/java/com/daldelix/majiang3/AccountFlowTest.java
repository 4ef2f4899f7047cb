/*
 * Robolectric tests that drive the account screens against a fresh local BackendStub for each
 * test: the disclaimer, login, registration checks, the agreement page, the settings address, the
 * member center, the recharge guide and being logged off by a second login. Accounts are usually
 * created by posting straight to the stub, and then the screens are worked by typing and clicking.
 * Asynchronous results are awaited with TestSupport.waitFor. Preferences persist across activities
 * within one test, so a later screen sees what an earlier one stored.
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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.ui.LoginActivity;
import com.daldelix.majiang3.ui.MemberActivity;
import com.daldelix.majiang3.ui.RechargeGuideActivity;
import com.daldelix.majiang3.ui.RegisterActivity;
import com.daldelix.majiang3.ui.SettingsActivity;

import java.util.Date;

import model.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * Replaced in every setUp and stopped in tearDown; one test stops it early to force network
     * errors.
     */
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the address is read from url() after the
        // stub starts.
        backend = BackendStub.start(0);
        // The settings test expects this same address in the settings field, so later screens send
        // their requests to this stub.
        TestSupport.pointBackendAt(backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Throws ClassCastException if the id is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Registers directly with the stub, bypassing RegisterActivity, so login tests start from an
     * existing account. Values are concatenated into JSON unescaped, so they must not contain
     * quotes or backslashes.
     */
    void register(String phone, String name, String password) throws Exception {
        TestSupport.post(backend.url() + "/api/register.php", "{\"phone\":\"" + phone + "\",\"username\":\"" + name
                + "\",\"password\":\"" + password + "\",\"password_confirm\":\"" + password + "\"}");
    }

    /**
     * The disclaimer is accepted first so its dialog does not cover the login form.
     */
    LoginActivity loginScreen() {
        TestSupport.acceptDisclaimer();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Waits for the login screen to finish, which only a successful login causes; a rejected login
     * never meets this condition.
     */
    LoginActivity logIn(String phone, String password) {
        LoginActivity a = loginScreen();
        type(a, R.id.edit_phone, phone);
        type(a, R.id.edit_password, password);
        a.findViewById(R.id.btn_login).performClick();
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void disclaimerAgreeShowsLoginFormAndIsRemembered() {
        // No acceptDisclaimer here, so the first launch shows the disclaimer dialog.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true; the call only lets waitFor run once so the click's queued
        // work completes before the checks.
        waitFor(() -> true);
        assertNotNull(a.findViewById(R.id.btn_login));
        // Agreeing is stored under this preference file and key.
        assertTrue(app().getSharedPreferences("app_legal", 0).getBoolean("disclaimer_accepted_v1", false));

        // Cleared so the null check below proves the second launch showed no dialog at all.
        ShadowDialog.reset();
        LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(later.findViewById(R.id.edit_phone));
    }

    @Test
    public void disclaimerRejectClosesApp() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the reject click's work run before checking that the screen closed and nothing was
        // stored.
        waitFor(() -> true);
        assertTrue(a.isFinishing());
        assertFalse(app().getSharedPreferences("app_legal", 0).getBoolean("disclaimer_accepted_v1", false));
    }

    @Test
    public void loginValidatesAndShowsServerAndNetworkErrors() throws Exception {
        register("13800000001", "alice", "secret1");
        LoginActivity a = loginScreen();
        // Both fields are empty, so validation fails without any request, and the error text can
        // be read right away.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号和密码", text(a, R.id.text_error));

        type(a, R.id.edit_phone, "13800000001");
        type(a, R.id.edit_password, "wrong-pw");
        a.findViewById(R.id.btn_login).performClick();
        // The login button is disabled while a request is pending and re-enabled when the result
        // arrives, so its enabled state marks completion.
        waitFor(() -> a.findViewById(R.id.btn_login).isEnabled());
        assertEquals("手机号或密码错误", text(a, R.id.text_error));

        // With the stub gone the request fails on the network path, and the error takes the
        // network-failure prefix instead of a server message.
        backend.stop();
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> a.findViewById(R.id.btn_login).isEnabled());
        assertTrue(text(a, R.id.text_error).startsWith("网络异常："));
        // A failed login must leave no stored account.
        assertNull(CoreUtils.loadAccount(a));
    }

    @Test
    public void loginStoresAccountOpensMainAndIsSkippedLater() throws Exception {
        register("13800000002", "bob", "secret2");
        LoginActivity a = logIn("13800000002", "secret2");
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Account acc = CoreUtils.loadAccount(a);
        assertEquals("bob", acc.username);
        assertFalse(acc.sessionToken.isEmpty());
        // Only the session is kept; the password is never written to account_store.
        assertFalse(a.getSharedPreferences("account_store", 0).contains("password"));

        // A stored account makes a later launch finish at once and open the main screen. No
        // acceptDisclaimer is needed because it was accepted earlier in this test.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerValidatesThenStoresAccount() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View submit = r.findViewById(R.id.btn_register);
        // Each row is phone, username, password, confirmation and expected error. Each row breaks
        // one rule, in the order the checks run: a 7-digit phone fails the 11-digit rule, and
        // "12345" fails the 6-character minimum. The last row is valid apart from the unticked
        // agreement box.
        String[][] cases = {
                {"1380000", "carol", "secret3", "secret3", "请输入正确的 11 位手机号"},
                {"13800000003", "", "secret3", "secret3", "请输入用户名"},
                {"13800000003", "carol", "12345", "12345", "密码至少 6 位"},
                {"13800000003", "carol", "secret3", "secret4", "两次密码不一致"},
                {"13800000003", "carol", "secret3", "secret3", "请先勾选同意《用户协议》和《隐私政策》"},
        };
        for (String[] c : cases) {
            type(r, R.id.edit_phone, c[0]);
            type(r, R.id.edit_username, c[1]);
            type(r, R.id.edit_password, c[2]);
            type(r, R.id.edit_password2, c[3]);
            // Validation runs synchronously, so the error is read directly after the click.
            submit.performClick();
            assertEquals(c[4], text(r, R.id.text_error));
        }
        ((CheckBox) r.findViewById(R.id.check_agreement)).setChecked(true);
        // Now every check passes, so the request is sent and a success closes the screen.
        submit.performClick();
        waitFor(r::isFinishing);
        assertEquals("carol", CoreUtils.loadAccount(r).username);
        assertFalse(r.getSharedPreferences("account_store", 0).contains("password"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());

        // the server refuses a taken phone
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.edit_phone, "13800000003");
        type(again, R.id.edit_username, "dave");
        type(again, R.id.edit_password, "secret5");
        type(again, R.id.edit_password2, "secret5");
        ((CheckBox) again.findViewById(R.id.check_agreement)).setChecked(true);
        again.findViewById(R.id.btn_register).performClick();
        // Waits for the re-enabled button, which marks the server's refusal arriving.
        waitFor(() -> again.findViewById(R.id.btn_register).isEnabled());
        assertEquals("该手机号已注册", text(again, R.id.text_error));
    }

    @Test
    public void agreementOpensAssetPageInDialog() {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        r.findViewById(R.id.link_privacy).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The dialog's custom panel holds the WebView as its first child; the assertion checks it
        // loaded the bundled privacy page.
        WebView wv = (WebView) ((android.view.ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/privacy.html", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void settingsChangeBackendAddressUsedByLogin() throws Exception {
        LoginActivity a = loginScreen();
        View logo = a.findViewById(R.id.logo);
        // Five taps on the logo are the hidden entry to settings.
        for (int i = 0; i < 5; i++) logo.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so the screen opens exactly as the login screen launched
        // it.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The field shows the address setUp stored.
        assertEquals(backend.url(), text(s, R.id.edit_api_base));
        BackendStub other = BackendStub.start(0);
        try {
            type(s, R.id.edit_api_base, other.url());
            s.findViewById(R.id.btn_save).performClick();
            assertTrue(s.isFinishing());
            TestSupport.post(other.url() + "/api/register.php",
                    "{\"phone\":\"13800000004\",\"username\":\"erin\",\"password\":\"secret4\",\"password_confirm\":\"secret4\"}");
            // The account exists only on the second stub, so this login succeeds only if the saved
            // address is used.
            logIn("13800000004", "secret4");
            // The account store is shared, so it can be read through the first login screen.
            assertEquals("erin", CoreUtils.loadAccount(a).username);
        } finally {
            other.stop();
        }
    }

    @Test
    public void memberCenterShowsRefreshesAndLogsOut() throws Exception {
        register("13800000005", "frank", "secret5");
        logIn("13800000005", "secret5");
        MemberActivity m = Robolectric.buildActivity(MemberActivity.class).setup().get();
        // The member screen queries status on create and hides its progress view when done.
        waitFor(() -> m.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("手机号：13800000005", text(m, R.id.text_phone));
        assertEquals("用户名：frank", text(m, R.id.text_username));
        assertEquals("未付费 / 已过期", text(m, R.id.text_status));
        assertEquals("未付费 / 已过期", text(m, R.id.text_days));

        // Paid until 30 days and one minute from now. The expected 31 days shows that a partial
        // day counts as a whole day.
        backend.setPaid("13800000005", new Date(System.currentTimeMillis() + 30L * 86_400_000L + 60_000L));
        m.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> m.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(text(m, R.id.text_status).startsWith("年卡会员"));
        assertEquals("剩余 31 天", text(m, R.id.text_days));

        m.findViewById(R.id.btn_recharge).performClick();
        assertEquals(RechargeGuideActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        m.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(m::isFinishing);
        assertNull(CoreUtils.loadAccount(m));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        // Opened after logout with no stored account; the back button must still close it.
        MemberActivity other = Robolectric.buildActivity(MemberActivity.class).setup().get();
        other.findViewById(R.id.btn_back_top).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void rechargeGuideCopiesWechat() {
        RechargeGuideActivity g = Robolectric.buildActivity(RechargeGuideActivity.class).setup().get();
        // Price and contact text come from the guide's layout or code; the copy button puts the
        // contact id on the primary clip.
        assertEquals("¥2980", text(g, R.id.text_price));
        assertTrue(text(g, R.id.text_wechat).contains("support_contact01"));
        g.findViewById(R.id.btn_copy_wechat).performClick();
        ClipboardManager cm = (ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support_contact01", cm.getPrimaryClip().getItemAt(0).getText().toString());
        g.findViewById(R.id.btn_back_top).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void secondLoginElsewhereKicksFirstDeviceOff() throws Exception {
        register("13800000006", "gina", "secret6");
        logIn("13800000006", "secret6");
        // A second login for the same phone from another device model replaces the first device's
        // session on the stub.
        TestSupport.post(backend.url() + "/api/login.php", "{\"phone\":\"13800000006\",\"password\":\"secret6\",\"device_model\":\"other\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On start, the main screen checks the session, is told it was kicked off, shows the
        // toast, clears the account and returns to login.
        waitFor(main::isFinishing);
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(CoreUtils.loadAccount(main));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
