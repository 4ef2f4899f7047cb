package app.mahjong.assist;

import app.vision.Tile;

/** 池内一张牌。 */
public final class TileRecord {
    /**
     * Fields start as null or 0. StaleEntryFilter compares lastFrame with MeldTracker.frame.
     */
    public Tile marker;
    public String tile;
    public int hits;
    /** 最近一次刷新时的序号 */
    public long lastFrame;
}
