package app.mahjong.assist;

import app.support.MemberStatus;
import app.vision.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 当前一帧整张牌桌的快照：座位信息 + 各区域牌。 */
public final class GameSnapshot {
    public final Zone zone;
    public final List<Tile> handTiles;
    /** discardTiles..chiTiles 是本家、上家、对家、下家的副露。 */
    public final List<MeldInfo> discardTiles, ponTiles, kanTiles, chiTiles;
    /** winTiles..doraTiles 是上家、对家、下家、本家的牌池。 */
    public final List<Tile> winTiles, flowerTiles, laiziTiles, doraTiles;
    public final int round;
    public final String roundName;
    public final int seat;
    public final String actorName;
    public final int turn;
    public final String note;

    /**
     * Null lists become empty and null strings become "", so readers of a snapshot never see null
     * there.
     */
    public GameSnapshot(Zone zone, List<Tile> handTiles, List<MeldInfo> discardTiles,
                        List<MeldInfo> ponTiles, List<MeldInfo> kanTiles, List<MeldInfo> chiTiles,
                        List<Tile> winTiles, List<Tile> flowerTiles, List<Tile> laiziTiles,
                        List<Tile> doraTiles, int round, String roundName, int seat,
                        String actorName, int turn, String note) {
        this.zone = zone;
        this.handTiles = copyList(handTiles);
        this.discardTiles = copyList(discardTiles);
        this.ponTiles = copyList(ponTiles);
        this.kanTiles = copyList(kanTiles);
        this.chiTiles = copyList(chiTiles);
        this.winTiles = copyList(winTiles);
        this.flowerTiles = copyList(flowerTiles);
        this.laiziTiles = copyList(laiziTiles);
        this.doraTiles = copyList(doraTiles);
        this.round = round;
        this.roundName = roundName == null ? "" : roundName;
        this.seat = seat;
        this.actorName = actorName == null ? "" : actorName;
        this.turn = turn;
        this.note = note == null ? "" : note;
    }

    /**
     * The copy is detached from the caller's list, but the Tile objects are shared.
     */
    public static <T> List<T> copyList(List<T> tiles) {
        return tiles == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(tiles));
    }

    /**
     * Builds a key from hand labels that drops null and blank ones. If normalize keeps them
     * unchanged, "5m","1p","1m" give "1m,1p,5m".
     */
    public String joinSortedTiles() {
        List<String> labels = new ArrayList<>();
        for (Tile t : handTiles) {
            String label = MemberStatus.normalize(t.label);
            if (label == null) continue;
            // 只收含非空白字符的标签
            int length = label.length();
            int codePoint;
            // Steps by charCount so a surrogate pair is tested as one code point.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = label.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    labels.add(label);
                    break;
                }
            }
        }
        // Sorting makes the key independent of hand order, so equal hands give equal strings.
        Collections.sort(labels);
        return String.join(",", labels);
    }
}
