/*
 * Holds one frame's view of the table as a fixed value. The constructor takes shallow,
 * unmodifiable copies of every list and turns null lists into empty ones. It turns the null tile
 * strings into empty strings, so later edits to the caller's lists do not show through and readers
 * never meet null there. joinSortedTiles reduces the hand to one sorted, comma-separated key.
 */
package app.mahjong.assist;

import app.support.MemberStatus;
import app.vision.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 当前一帧整张牌桌的快照：座位信息 + 各区域牌。 */
public final class GameSnapshot {
    public final Zone bzZone;
    public final List<Tile> handTiles;
    /** selfMelds..rightMelds 是本家、上家、对家、下家的副露。 */
    public final List<MeldInfo> selfMelds, leftMelds, acrossMelds, rightMelds;
    /** leftKawa..selfKawa 是上家、对家、下家、本家的牌池。 */
    public final List<Tile> leftKawa, acrossKawa, rightKawa, selfKawa;
    public final int regularCount;
    public final String laiziTile;
    /**
     * A negative value means no reacting seat; MeldTracker.resolveActor uses it only when
     * reactTile equals the meld key exactly.
     */
    public final int reactActor;
    public final String reactTile;
    public final int bzActor;
    public final String bzTile;

    public GameSnapshot(Zone bzZone, List<Tile> handTiles, List<MeldInfo> selfMelds,
                        List<MeldInfo> leftMelds, List<MeldInfo> acrossMelds, List<MeldInfo> rightMelds,
                        List<Tile> leftKawa, List<Tile> acrossKawa, List<Tile> rightKawa,
                        List<Tile> selfKawa, int regularCount, String laiziTile, int reactActor,
                        String reactTile, int bzActor, String bzTile) {
        this.bzZone = bzZone;
        this.handTiles = copyList(handTiles);
        this.selfMelds = copyList(selfMelds);
        this.leftMelds = copyList(leftMelds);
        this.acrossMelds = copyList(acrossMelds);
        this.rightMelds = copyList(rightMelds);
        this.leftKawa = copyList(leftKawa);
        this.acrossKawa = copyList(acrossKawa);
        this.rightKawa = copyList(rightKawa);
        this.selfKawa = copyList(selfKawa);
        this.regularCount = regularCount;
        this.laiziTile = laiziTile == null ? "" : laiziTile;
        this.reactActor = reactActor;
        this.reactTile = reactTile == null ? "" : reactTile;
        this.bzActor = bzActor;
        this.bzTile = bzTile == null ? "" : bzTile;
    }

    /**
     * Null gives the shared immutable empty list; otherwise the elements are copied into a new
     * list and wrapped read-only, so the list is detached but the Tile objects are shared.
     */
    public static <T> List<T> copyList(List<T> tiles) {
        return tiles == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(tiles));
    }

    /**
     * Each label is passed through MemberStatus.normalize; null and all-blank results are dropped,
     * and the rest are sorted lexicographically and joined with commas with duplicates kept. For
     * example, normalized labels b, a, b give "a,b,b". An empty hand gives "".
     */
    public String joinSortedTiles() {
        List<String> labels = new ArrayList<>();
        for (Tile t : handTiles) {
            String label = MemberStatus.normalize(t.label);
            if (label == null) continue;
            // 只收含非空白字符的标签
            int length = label.length();
            int codePoint;
            // Steps by code point so a surrogate pair is tested as one character; the first
            // non-whitespace code point adds the label once and ends the scan.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = label.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    labels.add(label);
                    break;
                }
            }
        }
        Collections.sort(labels);
        return String.join(",", labels);
    }
}
