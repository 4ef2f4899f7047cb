package app.mahjong.capture;

/** 构造好的数据包：fingerprint 用于去重，source 是场景的有效 key，data 是要发送的 JSON。 */
public final class FingerprintResult {
    public final String fingerprint;
    public final String source;
    public final Object data;

    public FingerprintResult(String fingerprint, String source, Object data) {
        this.fingerprint = fingerprint;
        this.source = source;
        this.data = data;
    }
}
