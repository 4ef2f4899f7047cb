package app.mahjong.assist;

/** 安全阀：快照不可能是真实牌桌，拒绝发送。 */
public final class SecurityBlockException extends Exception {
    public SecurityBlockException(String message) {
        super(message);
    }
}
