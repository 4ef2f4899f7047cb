package app.mahjong.assist;

/** 在飞的自动出牌：目标牌、首击位置与尺寸、首击时的手牌张数。 */
public final class PendingTap {
    public final String tile;
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final int baseline;
    public long firstTapMs;
    public long lastTapMs;
    public int tapCount;

    public PendingTap(String tile, float x, float y, float width, float height, int baseline) {
        this.tile = tile;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.baseline = baseline;
    }
}
