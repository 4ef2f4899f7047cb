package app.mahjong.assist;

/**
 * 记录上次记录快照时手牌、打牌堆、宝牌堆的张数，以及相关的若干状态。
 * 本身不带锁。
 */
public final class SessionState {

    /** 上次记录时手牌的张数；重置后为 -1。 */
    public int lastHandCount;
    /** 上次记录时打牌堆的张数。 */
    public int lastDiscardCount;
    /** 上次记录时宝牌堆的张数；重置后为 -1。 */
    public int lastDoraCount;

    public boolean active;
    public int failures;
    public boolean requesting;
    public int lastIndex;

    /** 把所有状态恢复为初始值。 */
    public final void reset() {
        // -1 means no baseline yet, so the first snapshot differs from it even with zero hand or
        // dora tiles. Discards instead start from 0.
        lastHandCount = -1;
        lastDiscardCount = 0;
        lastDoraCount = -1;
        active = false;
        failures = 0;
        requesting = false;
        lastIndex = -1;
    }

    /** 记下这份快照中各牌堆的张数，作为下一次比较的基准线。 */
    public final void captureSizes(GameSnapshot s) {
        lastHandCount = s.handTiles.size();
        lastDiscardCount = s.discardTiles.size();
        lastDoraCount = s.doraTiles.size();
    }
}
