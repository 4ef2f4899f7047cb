package app.mahjong.assist;

/** 建议服务器的 HTTP 应答。 */
public final class Response {
    public final int statusCode;
    public final long elapsedMs;
    public final String body;

    public Response(int statusCode, long elapsedMs, String body) {
        this.statusCode = statusCode;
        this.elapsedMs = elapsedMs;
        this.body = body;
    }
}
