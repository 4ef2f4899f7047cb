package app.mahjong.assist;

/** 在飞的自动反应：发起时的有效 key、按钮与位置。 */
public final class PendingReact {
    public final String validityKey;
    public final CallType type;
    public final float x;
    public final float y;
    public final long startMs;
    public long lastTapMs;
    public int tapCount;

    public PendingReact(String validityKey, CallType type, float x, float y, long startMs) {
        this.validityKey = validityKey;
        this.type = type;
        this.x = x;
        this.y = y;
        this.startMs = startMs;
        this.lastTapMs = startMs;
        this.tapCount = 1;
    }
}
