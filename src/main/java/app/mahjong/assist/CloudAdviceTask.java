/*
 * Sends one fingerprint payload to the cloud advice endpoint on a background thread and hands the
 * parsed advice, or an error, back to the CloudAdvisor. Everything the call needs is fixed in
 * final fields at construction. The retry state on the advisor (errorStreak, backoffUntil,
 * lastFingerprint) is only changed inside advisor.lock. Network errors, 429 and 5xx replies raise
 * the streak and set a backoff, while a parsed 2xx reply clears both.
 */
package app.mahjong.assist;

import android.util.Log;

import app.mahjong.capture.FingerprintResult;

import common.Pair;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import net.JsonPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台发送任务：
 * 在后台完成 HTTP 请求与响应解析，再把结果或错误交给 CloudAdvisor。
 */
public final class CloudAdviceTask implements Runnable {
    public final CloudAdvisor advisor;
    public final String serverUrl, apiKey, source;
    public final FingerprintResult payload;
    public final CallPhase stage;
    public final long startTime;
    public final String actorLabel, handKey;
    public final boolean afterPon, allowRon;

    public CloudAdviceTask(CloudAdvisor advisor, String serverUrl, String apiKey, FingerprintResult payload, CallPhase stage, String source, long startTime, String actorLabel, boolean allowRon, boolean afterPon, String handKey) {
        this.advisor = advisor;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.payload = payload;
        this.stage = stage;
        this.source = source;
        this.startTime = startTime;
        this.actorLabel = actorLabel;
        this.allowRon = allowRon;
        this.afterPon = afterPon;
        this.handKey = handKey;
    }

    @Override
    public final void run() {
        // payload.data must be a JSONObject; otherwise the cast throws before anything is recorded
        // or sent.
        org.json.JSONObject j = (JSONObject) payload.data;
        // 记录本次发送的原始数据
        advisor.pendingTag = j.toString();
        android.util.Log.i("V3-cloud", "发送 阶段=" + stage + " 数据包大小=" + j.toString().length() + " 字节");
        Response res;
        try {
            // 发送请求
            String url = serverUrl.trim().isEmpty() ? "https://mahjong-advice.example/api/bot/full_effeciency" : serverUrl.trim();
            long t0 = System.currentTimeMillis();
            res = JsonPost.post(url, apiKey, j, t0, false);
        } catch (IOException | JSONException ex) {
            // 请求异常
            advisor.pendingNote = "EXCEPTION: " + ex.getMessage();
            android.util.Log.e("V3-cloud", "请求异常：" + ex.getMessage(), ex);
            advisor.reportError("请求异常：" + ex.getMessage(), false);
            synchronized (advisor.lock) {
                advisor.lastFingerprint = "";
                advisor.errorStreak++;
                // The backoff grows by 1500 ms per consecutive failure and is capped at 8000 ms: a
                // streak of 3 waits 4500 ms, and a streak of 6 would be 9000 ms, so it is cut to
                // 8000.
                advisor.backoffUntil = System.currentTimeMillis() + Math.min(advisor.errorStreak * 1500L, 8000L);
                return;
            }
        }

        // The raw body is kept whatever the status code, so failed replies remain available too.
        advisor.pendingNote = res.body;
        android.util.Log.i("V3-cloud", "收到 HTTP=" + res.statusCode + " 用时=" + res.elapsedMs + "ms 响应长度=" + res.body.length());
        // 处理服务器响应
        if (res.statusCode >= 200 && res.statusCode < 300) {
            try {
                // 解析
                Pair<String, String> ri = CloudAdvisor.parseReaction(res.body, stage, actorLabel, allowRon, afterPon);
                android.util.Log.i("V3-cloud", "建议：原始=\"" + ri.first + "\" 显示=\"" + ri.second + "\"");
                synchronized (advisor.lock) {
                    // 重置错误计数
                    advisor.errorStreak = 0;
                    advisor.backoffUntil = 0;
                }
                // The display text ri.second is passed ahead of the raw text ri.first, and only
                // after the streak has been cleared.
                advisor.dispatchAdvice(ri.second, ri.first, res.elapsedMs, source, startTime, stage, handKey);
            } catch (JSONException ex) {
                android.util.Log.e("V3-cloud", "解析响应失败：" + ex.getMessage() + " 响应原文：" + res.body, ex);
                advisor.reportError("解析响应失败：" + ex.getMessage(), true);
            }
        } else {
            // 非 2xx 响应
            android.util.Log.w("V3-cloud", "云端非 2xx 响应：" + res.body);
            // Only 429 and 5xx codes count toward the backoff; other non-2xx codes, such as 404,
            // are reported without delaying the next request.
            if (res.statusCode == 429 || res.statusCode >= 500) {
                synchronized (advisor.lock) {
                    advisor.lastFingerprint = "";
                    advisor.errorStreak++;
                    // 按连续错误次数退避，最长 8 秒
                    advisor.backoffUntil = System.currentTimeMillis() + Math.min(advisor.errorStreak * 1500L, 8000L);
                }
            }
            // The second argument is false for 429 and 5xx and true for other failing codes, the
            // same split as the backoff above.
            advisor.reportError("云端返回 HTTP " + res.statusCode, !(res.statusCode == 429 || res.statusCode >= 500));
        }
    }
}
