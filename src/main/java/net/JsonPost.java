/*
 * Performs one blocking HTTP POST of a JSON object and returns the status, the elapsed time and
 * the body text. It never retries, and on Android it must not run on the main thread. ApiClient
 * calls it from a worker thread with no key and logging off.
 */
package net;

import android.util.Log;

import app.mahjong.assist.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** 阻塞的 JSON POST（apiKey 非空时带上），在调用线程上执行。 */
public final class JsonPost {
    private JsonPost() {}

    /**
     * @param startMs 计时起点，elapsedMs 从它算起
     * @param logBody true 时把请求体写进日志
     */
    public static Response post(String url, String apiKey, JSONObject body, long startMs, boolean logBody)
            throws IOException, JSONException {
        // The body is serialised once, so the logged text is exactly the bytes sent.
        String payload = body.toString(0);
        if (logBody) Log.d("V3-cloud", "POST " + url + " " + payload);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 5 s to connect and 8 s between reads; exceeding either throws an IOException to the
            // caller.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The Authorization header is added only when a key is given.
            if (apiKey != null) conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request. Statuses of 400 and above are read from the
            // error stream, so their body is returned rather than thrown.
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The error stream can be null when the server sent no body; the returned body is then
            // empty.
            if (in != null) {
                try (InputStream is = in) {
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
                }
            }
            // Elapsed time counts from the caller's startMs, so it includes any work done before
            // this call.
            return new Response(code, System.currentTimeMillis() - startMs, buf.toString("UTF-8"));
        } finally {
            // Runs on every path, including thrown exceptions.
            conn.disconnect();
        }
    }
}
