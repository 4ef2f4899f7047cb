package app.mahjong.assist;

import app.vision.Tile;

/** 池内一张牌。 */
public final class TileRecord {
    /**
     * Fields start as null or 0. StaleEntryFilter compares time with MeldTracker.clock.
     */
    public Tile tile;
    public String label;
    public int count;
    /** 最近一次刷新时的序号 */
    public long time;
}
