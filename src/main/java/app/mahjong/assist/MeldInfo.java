/*
 * Read-only description of one meld, built by MeldTracker.snapshot: a null type label becomes "",
 * and the tiles are copied into an unmodifiable list.
 */
package app.mahjong.assist;

import app.vision.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 副露快照：来源座位、标签、牌 id、只读牌列表与对应的牌。 */
public final class MeldInfo {
    public final int actor;
    public final String label;
    public final String tileCode;
    public final List<Tile> tiles;
    public final Tile tile;

    public MeldInfo(int actor, String typeLabel, String tileCode,
                    List<Tile> tiles, Tile lastIncoming) {
        this.actor = actor;
        this.label = typeLabel == null ? "" : typeLabel;
        this.tileCode = tileCode;
        // Unlike GameSnapshot.copyList this does not accept null; a null list throws
        // NullPointerException.
        this.tiles = Collections.unmodifiableList(new ArrayList<>(tiles));
        this.tile = lastIncoming;
    }
}
