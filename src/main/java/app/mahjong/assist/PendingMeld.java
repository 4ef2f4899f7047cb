package app.mahjong.assist;

import app.vision.Tile;

import java.util.ArrayList;
import java.util.List;

/** 正在跟踪的一个副露：来源座位、标签、牌 id、牌列表与对应的牌。 */
public final class PendingMeld {
    /**
     * meldInfos passes this value as MeldInfo.typeLabel.
     */
    public final String sourceId;
    public final String candId;
    public final Tile lastIncoming;
    public final ArrayList<Tile> tiles;
    public final int actor;

    public PendingMeld(int actor, String sourceId, String candId, List<Tile> tiles, Tile lastIncoming) {
        this.sourceId = sourceId;
        this.candId = candId;
        this.lastIncoming = lastIncoming;
        // A null tiles list becomes empty. The list is a copy, but the Tile objects are shared.
        this.tiles = tiles == null ? new ArrayList<>() : new ArrayList<>(tiles);
        this.actor = actor;
    }
}
