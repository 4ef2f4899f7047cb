package app.mahjong.assist;

import app.vision.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 副露快照：来源座位、标签、牌 id、只读牌列表与对应的牌。 */
public record MeldInfo(int actor, String typeLabel, String candId,
                       List<Tile> tiles, Tile lastIncoming) {

    public MeldInfo {
        typeLabel = typeLabel == null ? "" : typeLabel;
        // Copies tiles so later changes to the caller's list do not show here. A null tiles list
        // throws.
        tiles = Collections.unmodifiableList(new ArrayList<>(tiles));
    }
}
