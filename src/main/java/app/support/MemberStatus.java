package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import model.Account;
import net.ApiClient;
import session.SessionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** 会员状态与偏好；以及建议服务器牌名记法的换算。 */
public final class MemberStatus {
    public static final String STATUS_PATH = "/api/member_status.php";

    private MemberStatus() {}

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("satori_guangdong_ai", Context.MODE_PRIVATE);
    }

    /** 向服务器查询会员状态，写回本地账号后回调；被顶下线时清除本地账号。 */
    public static void checkMember(Context context, SessionCallback callback) {
        Context app = context.getApplicationContext();
        Account acc = CoreUtils.loadAccount(app);
        if (acc == null) {
            callback.onError("未登录");
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject().put("phone", acc.phone).put("password", acc.password)
                    .put("session_token", acc.sessionToken);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        new ApiClient(app).post(STATUS_PATH, body, r -> {
            if (r.kickedOff) {
                app.getSharedPreferences("account_store", Context.MODE_PRIVATE).edit().clear().apply();
                callback.onMessage(r.message);
            } else if (!r.isSuccess() || r.data == null) {
                callback.onError(r.exception != null ? "网络异常：" + r.message : r.message);
            } else {
                app.getSharedPreferences("account_store", Context.MODE_PRIVATE).edit()
                        .putString("membership_start", r.data.optString("membership_start", ""))
                        .putString("membership_end", r.data.optString("membership_end", ""))
                        .putBoolean("is_active_member", r.data.optBoolean("is_active_member", false))
                        .putLong("last_checked_at", System.currentTimeMillis())
                        .apply();
                callback.onStatusLoaded(CoreUtils.loadAccount(app));
            }
        });
    }

    /** 距会员到期的毫秒数；无到期日时为 0。 */
    public static long remainingTime(Account acc) {
        if (acc == null || acc.membershipEnd == null) return 0L;
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(acc.membershipEnd.trim()).getTime()
                        - System.currentTimeMillis();
            } catch (ParseException ignored) {
            }
        }
        return 0L;
    }

    /** 剩余天数（不足一天按一天计）；未付费或已过期为 0。 */
    public static int remainingDays(Account acc) {
        long ms = remainingTime(acc);
        if (!acc.isActiveMember || ms <= 0) return 0;
        return (int) ((ms + 86_399_999L) / 86_400_000L);
    }

    public static String describe(Account acc) {
        return acc.isActiveMember && remainingTime(acc) > 0
                ? "年卡会员（到期 " + acc.membershipEnd + "）" : "未付费 / 已过期";
    }

    /**
     * 标签或动作里的牌，换成建议服务器的记法：5w→5m、5t→5p、5l→5s、ef/sf/wf/nf→E/S/W/N、
     * hz→C、bb→P、fc→F；"dahai 5m"→"5m"；没有牌时为 ""。
     */
    public static String normalize(String text) {
        if (text == null) return "";
        String t = text.trim().toLowerCase(Locale.US);
        t = t.substring(t.lastIndexOf(' ') + 1);
        if (t.matches("[1-9][wmtpls]")) {
            char suit = t.charAt(1);
            return t.charAt(0) + (suit == 'w' || suit == 'm' ? "m" : suit == 't' || suit == 'p' ? "p" : "s");
        }
        switch (t) {
            case "ef": case "e": return "E";
            case "sf": case "s": return "S";
            case "wf": case "w": return "W";
            case "nf": case "n": return "N";
            case "hz": case "c": return "C";
            case "bb": case "p": return "P";
            case "fc": case "f": return "F";
            default: return "";
        }
    }

    /** 动作的动词：dahai（或只有一张牌）→discard，hora/agari→win，pass/过→pass，否则取第一个词。 */
    public static String normalizeAction(String action) {
        if (action == null) return "";
        String t = action.trim().toLowerCase(Locale.US);
        String verb = t.contains(" ") ? t.substring(0, t.indexOf(' ')) : t;
        switch (verb) {
            case "dahai": return "discard";
            case "hora": case "agari": return "win";
            case "pass": case "过": return "pass";
            default: return !t.contains(" ") && !normalize(t).isEmpty() ? "discard" : verb;
        }
    }
}
