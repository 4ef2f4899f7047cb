/*
 * Holds one table calibration: rotated rectangles per zone, an optional laizi point and screen
 * points for the call buttons. withAction and withZone build a new state from copied maps and
 * lists, leaving this instance unchanged. toJson and fromJson round-trip the layout, and fromJson
 * also reads axis-aligned left/top/right/bottom boxes. load picks the selected saved slot through
 * CoreUtils. zoneAt and zoneWithMostOverlap map screen points and detection boxes to zones.
 */
package app.mahjong.assist;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import app.support.CoreUtils;

import common.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 牌桌标定：8 类区的矩形 + 癞子位置 + 决策按钮的屏幕坐标。 */
public final class TableState {
    /**
     * toJson and zoneAt call zones.get without a null check, so every Zone must map to a list
     * there; isComplete, zoneTiles and zoneWithMostOverlap tolerate a missing key.
     */
    public final EnumMap<Zone, List<MarkedRect>> zones;
    public final PointF laizi;
    public final EnumMap<CallType, PointF> actions;

    /**
     * The maps are stored as given, not copied, so later changes the caller makes to them show
     * through in this state.
     */
    public TableState(EnumMap<Zone, List<MarkedRect>> zones, PointF laizi,
                      EnumMap<CallType, PointF> actions) {
        this.zones = zones;
        this.laizi = laizi;
        this.actions = actions;
    }

    public TableState(EnumMap<Zone, List<MarkedRect>> zones, PointF laizi) {
        this(zones, laizi, new EnumMap<>(CallType.class));
    }

    /** 空标定：各区域为空列表，无癞子位置。 */
    public static TableState empty() {
        EnumMap<Zone, List<MarkedRect>> z = new EnumMap<>(Zone.class);
        for (Zone zone : Zone.values()) z.put(zone, new ArrayList<>());
        return new TableState(z, null);
    }

    // 返回副本，不修改自身

    public TableState withAction(CallType type, @Nullable PointF point) {
        // Working on a copy keeps this state's map untouched; a null point removes the button
        // instead of storing null.
        EnumMap<CallType, PointF> next = copyActions();
        if (point == null) next.remove(type);
        else next.put(type, new PointF(point.x, point.y));
        return new TableState(copyZones(), laizi == null ? null : new PointF(laizi.x, laizi.y), next);
    }

    public TableState withZone(Zone zone, java.util.List<MarkedRect> rects) {
        EnumMap<Zone, List<MarkedRect>> next = copyZones();
        // The new zone list is a copy of rects, but the MarkedRect objects themselves are shared.
        next.put(zone, new ArrayList<>(rects));
        return new TableState(next, laizi == null ? null : new PointF(laizi.x, laizi.y), copyActions());
    }

    // 序列化

    public JSONObject toJson() throws JSONException {
        // Each rectangle is written as centre, half sizes and angle; "laizi" is omitted when null
        // and "actions" when empty, which fromJson reads back as absent.
        JSONObject root = new JSONObject();
        JSONObject z = new JSONObject();
        for (Zone zone : Zone.values()) {
            JSONArray arr = new JSONArray();
            for (MarkedRect rect : zones.get(zone)) {
                arr.put(new JSONObject().put("cx", rect.centerX).put("cy", rect.centerY)
                        .put("hw", rect.halfWidth).put("hh", rect.halfHeight).put("a", rect.rotation));
            }
            // Keys are enum constant names that fromJson looks up again, so renaming a Zone
            // constant makes saved layouts unreadable for that zone.
            z.put(zone.name(), arr);
        }
        root.put("zones", z);
        if (laizi != null) root.put("laizi", new JSONObject().put("x", laizi.x).put("y", laizi.y));
        if (!actions.isEmpty()) {
            JSONObject acts = new JSONObject();
            for (EnumMap.Entry<CallType, PointF> e : actions.entrySet()) {
                acts.put(e.getKey().name(), new JSONObject().put("x", e.getValue().x).put("y", e.getValue().y));
            }
            root.put("actions", acts);
        }
        return root;
    }

    /** 从 JSON 还原；缺失的字段取默认值。 */
    public static TableState fromJson(JSONObject root) throws JSONException {
        EnumMap<Zone, List<MarkedRect>> z = new EnumMap<>(Zone.class);
        for (Zone zone : Zone.values()) z.put(zone, new ArrayList<>());
        JSONObject zonesJson = root.optJSONObject("zones");
        if (zonesJson != null) {
            for (Zone zone : Zone.values()) {
                JSONArray arr = zonesJson.optJSONArray(zone.name());
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // A non-object element throws JSONException and aborts the whole parse.
                        JSONObject o = arr.getJSONObject(i);
                        MarkedRect rect;
                        if (o.has("cx")) {                     // 中心 + 半宽高 + 角度；否则按 left/top/right/bottom 换算
                            // Missing half sizes default to 1, so such an entry becomes a 2 by 2
                            // box rather than an empty one.
                            rect = new MarkedRect((float) o.optDouble("cx", 0), (float) o.optDouble("cy", 0),
                                    (float) o.optDouble("hw", 1), (float) o.optDouble("hh", 1),
                                    (float) o.optDouble("a", 0));
                        } else {
                            // Example: left 10, top 20, right 50, bottom 80 give centre (30, 50),
                            // half width 20, half height 30, angle 0; abs keeps swapped edges
                            // valid.
                            float l = (float) o.optDouble("left", 0), t = (float) o.optDouble("top", 0),
                                  r = (float) o.optDouble("right", 0), b = (float) o.optDouble("bottom", 0);
                            rect = new MarkedRect((l + r) / 2f, (t + b) / 2f,
                                    Math.abs(r - l) / 2f, Math.abs(b - t) / 2f, 0f);
                        }
                        z.get(zone).add(rect);
                    }
                }
            }
        }
        PointF laiziPoint = null;
        JSONObject lz = root.optJSONObject("laizi");
        if (lz != null) laiziPoint = new PointF((float) lz.optDouble("x", 0), (float) lz.optDouble("y", 0));
        EnumMap<CallType, PointF> acts = new EnumMap<>(CallType.class);
        JSONObject actionsJson = root.optJSONObject("actions");
        if (actionsJson != null) {
            for (CallType type : CallType.values()) {
                // Only CallType names are looked up, so unknown keys under "actions" are ignored;
                // missing x or y defaults to 0.
                JSONObject o = actionsJson.optJSONObject(type.name());
                if (o != null) acts.put(type, new PointF((float) o.optDouble("x", 0), (float) o.optDouble("y", 0)));
            }
        }
        return new TableState(z, laiziPoint, acts);
    }

    /** 读取当前选中槽位的标定；没有有效槽位时返回空标定。 */
    public static TableState load(Context context) {
        // store.first names the selected slot and store.second holds the per-slot entries that the
        // index is checked against.
        Pair<String, ArrayList<ServerEvent>> store = CoreUtils.loadZoneStore(context);
        String current = store.first;
        int index;
        // Falls back to the empty state when current is null, when slotIndex is negative, or
        // when the entry at that index is null.
        if (current == null || (index = CoreUtils.slotIndex(current)) < 0
                || store.second.get(index) == null) current = null;
        // A valid slot is read back by name through CoreUtils.getSlotProfile, not from the store
        // entry itself.
        return current == null ? empty() : CoreUtils.getSlotProfile(context, current);
    }

    /** 返回包含该点的区域；不在任何区域内时为 null。 */
    @Nullable
    public Zone zoneAt(float x, float y) {
        // Zones are tried in declaration order and the first containing rectangle wins, so a point
        // inside overlapping SELF_HAND_MELD and SELF_KAWA rectangles returns SELF_HAND_MELD.
        for (Zone zone : Zone.values()) {
            for (MarkedRect rect : zones.get(zone)) if (rect.contains(x, y)) return zone;
        }
        return null;
    }

    /** 返回给定区域中与矩形重叠面积最大的一个；集合为空或都不重叠时为 null。 */
    @Nullable
    public Zone zoneWithMostOverlap(RectF rect, @Nullable EnumSet<Zone> zones) {
        // The parameter shadows the field, so the stored rectangles are read through this.zones;
        // only zones in the given set are scored.
        if (zones == null || zones.isEmpty()) return null;
        Zone best = null;
        float bestArea = 0f;
        for (Zone zone : zones) {
            List<MarkedRect> rects = this.zones.get(zone);
            if (rects == null) continue;
            float area = 0f;
            for (MarkedRect marked : rects) {
                // A box with no width or height scores 0 in every zone, so the method returns
                // null.
                if (rect.width() <= 0 || rect.height() <= 0) continue;
                PointF[] cs = marked.corners();
                java.util.ArrayList<PointF> clipped = new java.util.ArrayList<>(8);
                for (int i = 0; i < 4; i++) clipped.add(cs[i]);
                // The four corners are clipped against rect's left, right, top and bottom edges in
                // turn; fewer than three points left means no overlap area.
                clipped = MarkedRect.clipEdge(clipped, 'L', rect.left);
                clipped = MarkedRect.clipEdge(clipped, 'R', rect.right);
                clipped = MarkedRect.clipEdge(clipped, 'T', rect.top);
                clipped = MarkedRect.clipEdge(clipped, 'B', rect.bottom);
                if (clipped.size() < 3) continue;
                // Shoelace formula in double: the square (0,0),(2,0),(2,2),(0,2) sums to 0 + 4 + 4
                // + 0 = 8, halved to area 4, and abs makes the corner order irrelevant.
                double areaSum = 0.0;
                for (int i = 0, size = clipped.size(); i < size; i++) {
                    PointF a = clipped.get(i), b = clipped.get((i + 1) % size);
                    areaSum += (double) a.x * b.y - (double) b.x * a.y;
                }
                // Overlaps with several rectangles of one zone add up.
                area += (float) Math.abs(areaSum / 2.0);
            }
            // Strict comparison means a zero area never wins, and a tie keeps the zone met first
            // in the EnumSet's ordinal order.
            if (area > bestArea) { bestArea = area; best = zone; }
        }
        return best;
    }

    /**
     * Each PointF is copied, so edits to the returned map or its points never reach this state.
     */
    public EnumMap<CallType, PointF> copyActions() {
        EnumMap<CallType, PointF> m = new EnumMap<>(CallType.class);
        for (EnumMap.Entry<CallType, PointF> e : actions.entrySet()) m.put(e.getKey(), new PointF(e.getValue().x, e.getValue().y));
        return m;
    }

    /**
     * Lists are copied but their MarkedRect objects are shared with this state.
     */
    public EnumMap<Zone, List<MarkedRect>> copyZones() {
        EnumMap<Zone, List<MarkedRect>> m = new EnumMap<>(Zone.class);
        for (EnumMap.Entry<Zone, List<MarkedRect>> e : zones.entrySet()) {
            m.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return m;
    }

    /** 标定是否完整：每个区域都至少有一个矩形。 */
    public boolean isComplete() {
        // A missing key counts the same as an empty list.
        for (Zone zone : Zone.values()) {
            List<MarkedRect> l = zones.get(zone);
            if (l == null || l.isEmpty()) return false; }
        return true;
    }

    public boolean hasLaizi() { return laizi != null; }

    /** 某区域的全部标定矩形（只读）。 */
    public List<MarkedRect> zoneTiles(Zone zone) {
        // A read-only view, not a copy, so it reflects later changes to the underlying list.
        List<MarkedRect> l = zones.get(zone);
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }
}
