package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import app.mahjong.assist.CallPhase;
import app.mahjong.assist.GameSnapshot;
import app.mahjong.assist.MeldInfo;
import app.mahjong.assist.SavedProfile;
import app.mahjong.assist.SecurityBlockException;
import app.mahjong.assist.ServerEvent;
import app.mahjong.assist.TableState;
import app.mahjong.capture.FingerprintResult;
import app.vision.Tile;

import common.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 账号、九个校准方案槽位，以及发给建议服务器的数据包。 */
public final class CoreUtils {
    public static final int SLOT_COUNT = 9;
    private static final String ZONE_STORE = "zone_profiles";

    private CoreUtils() {}

    /** 本地账号；没有登录过（无手机号）时为 null。 */
    public static Account loadAccount(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("account_store", Context.MODE_PRIVATE);
        String phone = sp.getString("phone", "");
        if (phone == null || phone.isEmpty()) return null;
        return new Account(phone, sp.getString("password", ""), sp.getString("username", ""),
                sp.getLong("user_id", 0), sp.getString("membership_start", ""),
                sp.getString("membership_end", ""), sp.getBoolean("is_active_member", false),
                sp.getLong("last_checked_at", 0), sp.getString("session_token", ""));
    }

    // ===== 槽位 =====

    public static String slotKey(int n) {
        return "slot_" + n;
    }

    /** "slot_1".."slot_9" 的下标 0..8；其它为 -1。 */
    public static int slotIndex(String key) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slotKey(i + 1).equals(key)) return i;
        }
        return -1;
    }

    public static String slotLabel(String key) {
        return "方案 " + (slotIndex(key) + 1);
    }

    /** first = 当前槽位 key（可为 null）；second = 9 个 ServerEvent(名称, 时间, 方案 JSON) 或 null 的 ArrayList。 */
    public static Pair<String, ArrayList<ServerEvent>> loadZoneStore(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(ZONE_STORE, Context.MODE_PRIVATE);
        ArrayList<ServerEvent> slots = new ArrayList<>(Collections.nCopies(SLOT_COUNT, null));
        try {
            JSONArray arr = new JSONArray(sp.getString("slots", "[]"));
            for (int i = 0; i < SLOT_COUNT && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    slots.set(i, new ServerEvent(o.getString("name"), o.optLong("time"), o.getJSONObject("profile")));
                }
            }
        } catch (JSONException ignored) {
            // 存档损坏时视为全部为空
        }
        String current = sp.getString("current", null);
        return new Pair<>(current, slots);
    }

    public static void saveZoneStore(Context context, Pair<String, ArrayList<ServerEvent>> store) {
        JSONArray arr = new JSONArray();
        try {
            for (ServerEvent e : store.second) {
                arr.put(e == null ? JSONObject.NULL : new JSONObject().put("name", e.type())
                        .put("time", e.timestamp()).put("profile", e.payload()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getApplicationContext().getSharedPreferences(ZONE_STORE, Context.MODE_PRIVATE).edit()
                .putString("current", store.first).putString("slots", arr.toString()).apply();
    }

    public static ArrayList<SavedProfile> listSlots(Context context) {
        Pair<String, ArrayList<ServerEvent>> store = loadZoneStore(context);
        ArrayList<SavedProfile> list = new ArrayList<>();
        for (int i = 0; i < SLOT_COUNT; i++) {
            ServerEvent e = store.second.get(i);
            String key = slotKey(i + 1);
            list.add(new SavedProfile(key, e == null ? null : e.type(), key.equals(store.first)));
        }
        return list;
    }

    /** 某槽位的信息；key 不是槽位时为 null。 */
    public static SavedProfile slotInfo(Context context, String key) {
        int index = slotIndex(key);
        return index < 0 ? null : listSlots(context).get(index);
    }

    /** 保存到槽位并设为当前方案。 */
    public static void saveToSlot(Context context, String key, TableState layout, String name) {
        int index = slotIndex(key);
        if (index < 0) return;
        Pair<String, ArrayList<ServerEvent>> store = loadZoneStore(context);
        try {
            store.second.set(index, new ServerEvent(name, System.currentTimeMillis(), layout.toJson()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        store.first = key;
        saveZoneStore(context, store);
    }

    /** 槽位里的方案；空槽或无法解析时为空标定。 */
    public static TableState getSlotProfile(Context context, String key) {
        int index = slotIndex(key);
        ServerEvent e = index < 0 ? null : loadZoneStore(context).second.get(index);
        if (e == null) return TableState.empty();
        try {
            return TableState.fromJson(e.payload());
        } catch (JSONException ex) {
            return TableState.empty();
        }
    }

    // ===== 数据包 =====

    /** 决策场景的有效 key：阶段 + 手牌 + 已锁副露 +（反应阶段）反应源；场景变了 key 就变。 */
    public static String describePayload(CallPhase phase, GameSnapshot snap) {
        StringBuilder sb = new StringBuilder(phase.name()).append('|').append(snap.joinSortedTiles()).append('|');
        for (MeldInfo m : snap.selfMelds) sb.append(m.label).append(':').append(m.tileCode).append(',');
        if (phase == CallPhase.REACTION) sb.append('|').append(snap.reactActor).append(':').append(snap.reactTile);
        return sb.toString();
    }

    /**
     * 发给建议服务器的数据包。安全阀：手牌为空、手牌 + 3×副露 超过 14 张、或同一张牌看到 4 张以上时，
     * 这不可能是真实牌桌，拒绝发送。
     */
    public static FingerprintResult buildPayload(CallPhase phase, GameSnapshot snap, String lastDraw)
            throws SecurityBlockException, JSONException {
        List<String> hand = tiles(snap.handTiles);
        if (hand.isEmpty() || hand.size() + snap.selfMelds.size() * 3 > 14) {
            throw new SecurityBlockException("手牌 " + hand.size() + " 张 + 副露 " + snap.selfMelds.size() + " 组不合法");
        }
        Map<String, Integer> seen = new HashMap<>();
        JSONArray melds = new JSONArray();
        for (MeldInfo m : snap.selfMelds) {
            melds.put(new JSONObject().put("type", m.label).put("tile", m.tileCode).put("from", m.actor));
            seen.merge(m.tileCode, "pon".equals(m.label) || "peng".equals(m.label) ? 3 : 4, Integer::sum);
        }
        JSONObject rivers = new JSONObject()
                .put("self", new JSONArray(tiles(snap.selfKawa)))
                .put("left", new JSONArray(tiles(snap.leftKawa)))
                .put("across", new JSONArray(tiles(snap.acrossKawa)))
                .put("right", new JSONArray(tiles(snap.rightKawa)));
        List<String> all = new ArrayList<>(hand);
        for (List<Tile> river : List.of(snap.selfKawa, snap.leftKawa, snap.acrossKawa, snap.rightKawa)) {
            all.addAll(tiles(river));
        }
        for (String t : all) {
            if (seen.merge(t, 1, Integer::sum) > 4) throw new SecurityBlockException("牌 " + t + " 超过 4 张");
        }
        String laizi = MemberStatus.normalize(snap.laiziTile);
        String draw = MemberStatus.normalize(lastDraw);
        JSONObject data = new JSONObject()
                .put("phase", phase.name().toLowerCase(Locale.US))
                .put("hand", new JSONArray(hand))
                .put("melds", melds)
                .put("rivers", rivers)
                .put("laizi", laizi)
                .put("last_draw", draw)
                .put("react_seat", phase == CallPhase.REACTION ? snap.reactActor : -1)
                .put("react_tile", phase == CallPhase.REACTION ? snap.reactTile : "");
        String source = describePayload(phase, snap);
        return new FingerprintResult(source + '|' + rivers + '|' + laizi + '|' + draw, source, data);
    }

    private static List<String> tiles(List<Tile> list) {
        List<String> out = new ArrayList<>();
        for (Tile t : list) {
            String s = MemberStatus.normalize(t.label);
            if (!s.isEmpty()) out.add(s);
        }
        Collections.sort(out);
        return out;
    }
}
