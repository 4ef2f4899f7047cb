/*
 * Keeps the tile counts of the last remembered snapshot as a baseline, along with flags for a
 * pending kan draw and the state after a pon. reset restores every field to its starting value,
 * while remember overwrites only the three counts and leaves the kan and pon fields untouched.
 */
package app.mahjong.assist;

/**
 * 记录上次记录快照时手牌、打牌堆、宝牌堆的张数，以及相关的若干状态。
 * 本身不带锁。
 */
public final class SessionState {

    /** 上次记录时手牌的张数；重置后为 -1。 */
    public int lastHandSize;
    /** 上次记录时打牌堆的张数。 */
    public int lastMeldCount;
    /** 上次记录时宝牌堆的张数；重置后为 -1。 */
    public int lastPondSize;

    public boolean awaitingKanDraw;
    public int handSizeAtKan;
    public boolean afterPon;
    public int handSizeAfterPon;

    /** 把所有状态恢复为初始值。 */
    public final void reset() {
        lastHandSize = -1;
        lastMeldCount = 0;
        lastPondSize = -1;
        awaitingKanDraw = false;
        handSizeAtKan = 0;
        afterPon = false;
        handSizeAfterPon = -1;
    }

    /** 记下这份快照中各牌堆的张数，作为下一次比较的基准线。 */
    public final void remember(GameSnapshot s) {
        lastHandSize = s.handTiles.size();
        lastMeldCount = s.selfMelds.size();
        lastPondSize = s.selfKawa.size();
    }
}
