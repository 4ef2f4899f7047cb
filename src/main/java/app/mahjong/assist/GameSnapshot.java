package app.mahjong.assist;

import app.support.MemberStatus;
import app.vision.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 当前一帧整张牌桌的快照：座位信息 + 各区域牌。 */
public record GameSnapshot(Zone zone, List<Tile> handTiles, List<Tile> discardTiles,
                           List<Tile> ponTiles, List<Tile> kanTiles, List<Tile> chiTiles,
                           List<Tile> winTiles, List<Tile> flowerTiles, List<Tile> laiziTiles,
                           List<Tile> doraTiles, int round, String roundName, int seat,
                           String actorName, int turn, String note) {

    /**
     * Null lists become empty and null strings become "", so readers of a snapshot never see null
     * there.
     */
    public GameSnapshot {
        handTiles = copyList(handTiles);
        discardTiles = copyList(discardTiles);
        ponTiles = copyList(ponTiles);
        kanTiles = copyList(kanTiles);
        chiTiles = copyList(chiTiles);
        winTiles = copyList(winTiles);
        flowerTiles = copyList(flowerTiles);
        laiziTiles = copyList(laiziTiles);
        doraTiles = copyList(doraTiles);
        roundName = roundName == null ? "" : roundName;
        actorName = actorName == null ? "" : actorName;
        note = note == null ? "" : note;
    }

    /**
     * The copy is detached from the caller's list, but the Tile objects are shared.
     */
    public static List<Tile> copyList(List<Tile> tiles) {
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
