package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own backend, which can't be had here. It keeps accounts in memory and
 * answers the four routes the app posts to, in the reply envelope
 * {success, message, data, kicked_off}:
 * /api/register.php, /api/login.php, /api/member_status.php and /api/model_key.php.
 * Membership is billing: every account is unpaid; only {@link #setPaid} (a call in the test's own
 * code, no route) makes one paid. The model key route is a licence server and always refuses.
 */
public final class BackendStub {
    private static final class User {
        String username;
        String password;
        long userId;
        String token = "";
        Date paidFrom;
        Date paidUntil;
    }

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private long nextUserId = 1000;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Port 0 picks a free port. */
    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Billing for tests: the account is paid from now until the given time. */
    public synchronized void setPaid(String phone, Date until) {
        User u = users.get(phone);
        u.paidFrom = new Date();
        u.paidUntil = until;
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), body);
            }
        } catch (JSONException e) {
            reply = fail("请求格式错误");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/api/register.php": return register(body);
            case "/api/login.php": return login(body);
            case "/api/member_status.php": return memberStatus(body);
            case "/api/model_key.php": return modelKey(body);
            default: return fail("未知接口 " + path);
        }
    }

    private JSONObject register(JSONObject b) throws JSONException {
        String phone = b.optString("phone", "");
        String username = b.optString("username", "").trim();
        String password = b.optString("password", "");
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        if (username.isEmpty()) return fail("用户名不能为空");
        if (password.length() < 6) return fail("密码至少 6 位");
        if (!password.equals(b.optString("password_confirm", ""))) return fail("两次密码不一致");
        if (users.containsKey(phone)) return fail("该手机号已注册");
        User u = new User();
        u.username = username;
        u.password = password;
        u.userId = nextUserId++;
        users.put(phone, u);
        return ok("注册成功", new JSONObject().put("phone", phone).put("username", username).put("user_id", u.userId));
    }

    private JSONObject login(JSONObject b) throws JSONException {
        String phone = b.optString("phone", "");
        User u = users.get(phone);
        if (u == null || !u.password.equals(b.optString("password", ""))) return fail("手机号或密码错误");
        // Single-device login: a new token makes every older one stale.
        u.token = UUID.randomUUID().toString();
        return ok("登录成功", membership(phone, u).put("session_token", u.token));
    }

    private JSONObject memberStatus(JSONObject b) throws JSONException {
        JSONObject denied = authorize(b);
        if (denied != null) return denied;
        String phone = b.optString("phone", "");
        return ok("", membership(phone, users.get(phone)));
    }

    private JSONObject modelKey(JSONObject b) throws JSONException {
        JSONObject denied = authorize(b);
        if (denied != null) return denied;
        return fail("模型密钥服务不可用");
    }

    /**
     * Null when the session token is the phone's current one. The app keeps no password, so the
     * token alone stands for it; an account that has not logged in yet has the empty token.
     */
    private JSONObject authorize(JSONObject b) throws JSONException {
        User u = users.get(b.optString("phone", ""));
        if (u == null) return fail("手机号或密码错误");
        if (!u.token.equals(b.optString("session_token", ""))) {
            return fail("账号已在其他设备登录，请重新登录").put("kicked_off", true);
        }
        return null;
    }

    private static JSONObject membership(String phone, User u) throws JSONException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        boolean active = u.paidUntil != null && u.paidUntil.after(new Date());
        return new JSONObject().put("phone", phone).put("username", u.username).put("user_id", u.userId)
                .put("membership_start", u.paidFrom == null ? "" : f.format(u.paidFrom))
                .put("membership_end", u.paidUntil == null ? "" : f.format(u.paidUntil))
                .put("is_active_member", active);
    }

    private static JSONObject ok(String message, JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("message", message).put("data", data);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
