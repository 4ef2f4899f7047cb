/*
 * Meld that MeldTracker is still following. The constructor copies the caller's tile list into its
 * own ArrayList and turns null into an empty list.
 */
package app.mahjong.assist;

import app.vision.Tile;

import java.util.ArrayList;
import java.util.List;

/** 正在跟踪的一个副露：来源座位、标签、牌 id、牌列表与对应的牌。 */
public final class PendingMeld {
    /**
     * snapshot passes this value as MeldInfo.label.
     */
    public final String kind;
    public final String tile;
    /**
     * Passed on as MeldInfo.tile by MeldTracker.snapshot.
     */
    public final Tile marker;
    public final ArrayList<Tile> tiles;
    public final int actor;

    public PendingMeld(int actor, String kind, String tile, List<Tile> tiles, Tile marker) {
        this.kind = kind;
        this.tile = tile;
        this.marker = marker;
        this.tiles = tiles == null ? new ArrayList<>() : new ArrayList<>(tiles);
        this.actor = actor;
    }
}
