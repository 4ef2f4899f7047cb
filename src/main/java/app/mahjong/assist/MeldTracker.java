package app.mahjong.assist;

import android.graphics.RectF;
import android.util.Log;

import app.vision.Tile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 副露与牌池的跟踪状态。
 */
public final class MeldTracker {

    /**
     * Values are PendingMeld, as snapshot casts them. Insertion order sets the order snapshot
     * returns.
     */
    public final LinkedHashMap locked = new LinkedHashMap<>();
    public final ArrayList pending = new ArrayList<>();
    public final HashMap conflicts = new HashMap<>();
    public long frame = 0L;
    /**
     * resolveActor reads this from the tail, so the newest record must be added last.
     */
    public final ArrayDeque<ActorRecord> enlargedHistory = new ArrayDeque<>();

    /** 牌的矩形，格式 (left,top→right,bottom)。 */
    public static String formatBox(Tile tile) {
        RectF rect = tile.box();
        // The casts truncate toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
        return "(" + (int) rect.left + "," + (int) rect.top + "→" + (int) rect.right + "," + (int) rect.bottom + ")";
    }

    /** 两个矩形的交并比。 */
    public static float iou(RectF first, RectF second) {
        // Clamping to 0 makes disjoint rectangles score 0. (0,0,10,10) and (5,0,15,10) give
        // intersection 50, union 150 and IoU 1/3.
        float overlapWidth = Math.max(0f, Math.min(first.right, second.right) - Math.max(first.left, second.left));
        float intersection = Math.max(0f, Math.min(first.bottom, second.bottom) - Math.max(first.top, second.top)) * overlapWidth;
        // Zero overlap or a non-positive union returns 0 instead of dividing.
        if (!(intersection <= 0f)) {
            float firstArea = first.height() * first.width();
            float union = second.height() * second.width() + firstArea - intersection;
            if (union > 0f) {
                return intersection / union;
            }
        }
        return 0f;
    }

    public ArrayList<MeldInfo> snapshot() {
        ArrayList<MeldInfo> list = new ArrayList<>();
        for (PendingMeld meld : (Collection<PendingMeld>) locked.values()) {
            list.add(new MeldInfo(meld.actor, meld.kind, meld.tile, meld.tiles, meld.marker));
        }
        return list;
    }

    /** 找副露牌的来源座位：先看快照，再从最近的记录往前找，都没有时默认上家 (3)。 */
    public int resolveActor(GameSnapshot snapshot, String meldKey) {
        // The snapshot decides only when its reactActor is non-negative and reactTile equals meldKey
        // exactly.
        int seat = snapshot.reactActor;
        if (seat >= 0 && meldKey.equals(snapshot.reactTile)) {
            return seat;
        }
        // Newest first, so the latest matching label decides.
        Iterator<ActorRecord> iterator = enlargedHistory.descendingIterator();
        while (iterator.hasNext()) {
            ActorRecord record = iterator.next();
            if (meldKey.equals(record.label())) {
                return record.actor();
            }
        }
        Log.w("V3-meld", "fromActor 未识别到，兜底默认上家(actor=3) 副露牌=".concat(meldKey));
        // Returned only when neither the snapshot nor history matched. The warning marks the
        // fallback.
        return 3;
    }

    /**
     * frame is not reset, so ages seen by StaleEntryFilter keep counting across a reset.
     */
    public void clear() {
        locked.clear();
        enlargedHistory.clear();
        pending.clear();
        conflicts.clear();
    }
}
