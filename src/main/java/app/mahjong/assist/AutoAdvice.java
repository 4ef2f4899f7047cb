package app.mahjong.assist;

/** 最近一条显示的建议，供自动点击使用。 */
public final class AutoAdvice {
    public final String action;
    public final CallPhase phase;
    public final String validityKey;
    public final String handKey;

    public AutoAdvice(String action, CallPhase phase, String validityKey, String handKey) {
        this.action = action;
        this.phase = phase;
        this.validityKey = validityKey;
        this.handKey = handKey;
    }
}
