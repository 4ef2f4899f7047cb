/*
 * Sends JSON POST requests to the configured backend. post builds the URL on the calling thread,
 * runs the blocking JsonPost call on a new thread, turns the reply into an ApiResult and delivers
 * it to the callback on the main looper. The base address is read from SharedPreferences on every
 * call, so an address saved in settings applies to the next request.
 */
package net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.daldelix.majiang3.BuildConfig;

import app.mahjong.assist.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** 后端接口：后台线程 POST JSON，结果回到主线程。 */
public final class ApiClient {
    public static final String SETTINGS = "app_settings";
    public static final String KEY_BASE_URL = "api_base_url";

    public interface Callback {
        void onResult(ApiResult result);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        // Keeps only the application context, so a client created by an Activity does not hold
        // that Activity.
        this.context = context.getApplicationContext();
    }

    /** 后端地址：设置页保存的值，未设置时为 BuildConfig.DEFAULT_API_BASE_URL。 */
    public static String baseUrl(Context context) {
        String url = context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, "");
        // A missing, empty or whitespace-only value gives the build default; a saved value is used
        // trimmed.
        return url == null || url.trim().isEmpty() ? BuildConfig.DEFAULT_API_BASE_URL : url.trim();
    }

    public void post(String path, JSONObject body, Callback callback) {
        // Trailing slashes are stripped before the path is appended. For example, a base ending in
        // two slashes plus /api/login.php gives a single slash, so path must start with its own
        // slash.
        String url = baseUrl(context).replaceAll("/+$", "") + path;
        // One new thread per request, with no queue or cancellation; the result is posted back
        // whether or not the caller is still showing.
        new Thread(() -> {
            ApiResult result = execute(url, body);
            mainHandler.post(() -> callback.onResult(result));
        }, "api-client").start();
    }

    private static ApiResult execute(String url, JSONObject body) {
        try {
            // No API key and no body logging. HTTP error statuses do not throw in JsonPost, so a
            // 4xx or 5xx body is still parsed for success and message.
            Response res = JsonPost.post(url, null, body, System.currentTimeMillis(), false);
            JSONObject json = new JSONObject(res.body);
            boolean success = json.optBoolean("success", false);
            // On success a missing message becomes empty. On failure it becomes a server-error
            // text ending in the status, for example 503.
            return new ApiResult(success, json.optString("message", success ? "" : "服务器错误 HTTP " + res.statusCode),
                    json.optJSONObject("data"), null, json.optBoolean("kicked_off", false));
        } catch (JSONException e) {
            // Any reply that is not a JSON object lands here, including an HTML error page.
            return ApiResult.error("服务器应答无法解析");
        } catch (IOException e) {
            // Only this path sets exception, which separates network failures from server
            // refusals. A failure with no message falls back to the exception's class name.
            return new ApiResult(false, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(),
                    null, e, false);
        }
    }
}
