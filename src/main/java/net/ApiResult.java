/*
 * Immutable outcome of one backend call, built by ApiClient from either the JSON reply or a
 * failure.
 */
package net;

import org.json.JSONObject;

/** 后端应答：{success, message, data, kicked_off}；网络失败时 exception 非空。 */
public final class ApiResult {
    public final boolean success;
    public final String message;
    public final JSONObject data;
    public final Exception exception;
    /** 会话令牌已被同账号的另一次登录顶替。 */
    public final boolean kickedOff;

    public ApiResult(boolean success, String message, JSONObject data, Exception exception, boolean kickedOff) {
        this.success = success;
        // A null message is stored as empty, so message is never null.
        this.message = message == null ? "" : message;
        this.data = data;
        this.exception = exception;
        this.kickedOff = kickedOff;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * For failures with no data and no exception, such as an unparsable reply; kickedOff is false.
     */
    public static ApiResult error(String message) {
        return new ApiResult(false, message, null, null, false);
    }
}
