/*
 * Gives tests a Robolectric application plus helpers that seed shared preferences, post JSON to
 * local HTTP servers, drive the main looper and read what ends up on screen. The preference
 * helpers only write values that screens read when they start, so they must run before the
 * activity under test is launched. Network calls here block on real sockets. waitFor keeps
 * draining the main looper so callbacks posted from worker threads actually run. The view helpers
 * are for inspecting the result afterwards.
 */
package com.daldelix.majiang3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.ApiClient;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared by the tests and the start command: stand-in wiring, waiting for replies, printing a screen. */
public final class TestSupport {
    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The backend address setting that SettingsActivity edits. */
    public static void pointBackendAt(String url) {
        // commit writes synchronously, so the value is already stored when the next line starts a
        // screen; mode 0 is MODE_PRIVATE.
        app().getSharedPreferences(ApiClient.SETTINGS, 0).edit().putString(ApiClient.KEY_BASE_URL, url).commit();
    }

    public static void acceptDisclaimer() {
        app().getSharedPreferences("app_legal", 0).edit().putBoolean("disclaimer_accepted_v1", true).commit();
    }

    /** Posts JSON to a stand-in as another device would; returns the reply. */
    public static JSONObject post(String url, String json) throws Exception {
        // No method is set, but setDoOutput(true) makes HttpURLConnection send a POST once the
        // body stream is opened; no Content-Type header is sent.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, and a reply that is not a
        // JSON object throws JSONException, so either case fails the calling test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers and logs in on the stand-in, and stores the account as the login screen does. */
    public static void signedIn(String backendUrl, String phone) throws Exception {
        // The register reply is ignored, so a phone that is already registered still goes on to
        // log in. The phone is spliced into the JSON unescaped and must not contain quotes; phone
        // 13800000000 gets username u13800000000.
        post(backendUrl + "/api/register.php", "{\"phone\":\"" + phone + "\",\"username\":\"u" + phone
                + "\",\"password\":\"secret\",\"password_confirm\":\"secret\"}");
        // getJSONObject throws when the reply has no data object, for example on a wrong password,
        // so a failed login stops the test here.
        JSONObject d = post(backendUrl + "/api/login.php", "{\"phone\":\"" + phone
                + "\",\"password\":\"secret\"}").getJSONObject("data");
        // Each of these getters throws if the login data lacks its key; membership_end can be an
        // empty string and is stored as is.
        app().getSharedPreferences("account_store", 0).edit().putString("phone", phone)
                .putString("password", "secret").putString("username", d.getString("username"))
                .putString("membership_end", d.getString("membership_end"))
                .putBoolean("is_active_member", d.getBoolean("is_active_member"))
                .putString("session_token", d.getString("session_token")).commit();
    }

    /** Runs the main looper until the condition holds (replies come from background threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns at once. Each pass idles the looper, then sleeps 10 ms to give worker
        // threads time to post.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever was posted in the pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id in a window added through the WindowManager (overlays), or null. */
    public static View window(int id) {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Roots are searched in the order the shadow recorded them, and the first match wins, so
        // an id used in two windows gives the earlier root's view.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View v = root.findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    /** Whether a window of this view type was added through the WindowManager. */
    public static boolean windowOfType(Class<?> type) {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only root views are tested, not their descendants, and isInstance also matches
            // subclasses of the type.
            if (type.isInstance(root)) return true;
        }
        return false;
    }

    /** Every shown text of a view tree, one line a view. */
    public static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An INVISIBLE or GONE view hides its whole subtree, even children that are themselves
        // marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins over hint. An empty EditText with hint Name gives the line "EditText:
            // (Name)", and one with neither text nor hint adds no line.
            String text = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!text.isEmpty()) sb.append(v.getClass().getSimpleName()).append(": ").append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are visited in index order, so lines come out depth first, each parent
            // before its children.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
