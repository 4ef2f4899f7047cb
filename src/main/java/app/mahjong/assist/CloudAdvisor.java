/*
 * Turns a game snapshot into a cloud request for play advice, and turns the reply into a short
 * label on the floating window. requestAdvice builds the payload through CoreUtils and passes it
 * through a backoff check, a sliding window of 4 sends per second and a same-fingerprint check,
 * all under lock. It then works out whether a new pon appeared among the player's melds, reads the
 * API settings from preferences and hands a CloudAdviceTask to the single-thread executor.
 * parseReaction reduces a reply JSON to an action and display text. dispatchAdvice drops late or
 * stale results before updating the overlay, and reportError marks failure and may schedule a
 * refresh; both reach the service through serviceHolder.
 */
package app.mahjong.assist;

import android.content.Context;
import android.util.Log;

import com.daldelix.majiang3.service.AssistantService;
import overlay.AdviceStatusTask;
import overlay.FloatingWindow;
import overlay.StatusUpdateTask;
import app.mahjong.capture.FingerprintResult;
import app.support.CoreUtils;
import app.support.MemberStatus;
import tasks.DelayedTask;
import app.labels.LabelUtils;
import common.Pair;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端出牌顾问。
 *
 * 流程：构造数据包 → 节流/去重 → 单线程 executor 请求云端 → 解析 → 浮窗显示建议。
 *
 * 节流：
 *  1. 同一局面（指纹相同）不重复发送。
 *  2. 全局限流：1 秒内最多发 4 次。
 *  3. 连续错误时退避，退避期内跳过。
 */
public final class CloudAdvisor {
    public final Context appContext;
    /**
     * Each method reads this once into a local, so a concurrent change cannot slip in between the
     * null check and its use; while it is null, dispatchAdvice and reportError do nothing.
     */
    public volatile AssistantCallback serviceHolder;
    /**
     * One worker thread, so queued advice tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Object lock = new Object();

    // 节流状态，lock 保护
    public String lastFingerprint = "";
    /**
     * Times of accepted sends in ascending order, so the head is always the oldest and pruning
     * only looks at the front.
     */
    public final java.util.ArrayDeque<Long> requestTimes = new java.util.ArrayDeque<>();
    /**
     * requestAdvice skips every call while the current time is before backoffUntil and only reads
     * errorStreak for its log line; reset zeroes both.
     */
    public int errorStreak = 0;
    public long backoffUntil = 0L;
    // 上一次提交时的副露动作列表（已排序）
    public ArrayList previousCalls = null;

    public volatile String pendingTag = "";
    public volatile String pendingNote = "";

    /**
     * Only the application context is kept, and it is used solely to read preferences.
     */
    public CloudAdvisor(AssistantService service) {
        this.appContext = service.getApplicationContext();
    }

    // ——— 主流程 ———

    /**
     * @param phase 发起时的调用阶段
     */
    public final void requestAdvice(CallPhase phase, GameSnapshot game, String myLabel) {
        FingerprintResult pr;
        try {
            // If the payload cannot be built, nothing is recorded in the throttle state, so a
            // later call for the same situation is still eligible.
            pr = CoreUtils.buildPayload(phase, game, myLabel);
        } catch (SecurityBlockException e) {
            // 安全阀拒发：浮窗忙碌时更新其状态
            Log.w("V3-cloud", "安全阀拒发：" + e.getMessage());
            AssistantCallback h = serviceHolder;
            if (h != null) {
                FloatingWindow ui = AssistantService.getOverlayUI(h.service);
                // A blocked send only changes the overlay when it is in its busy state, setting
                // status code 1, and no error is reported.
                if (ui != null && ui.busy) ui.runOnMain(new AdviceStatusTask(ui, 1));
            }
            return;
        } catch (JSONException e) {
            Log.e("V3-cloud", "构造数据包失败：" + e.getMessage());
            // A payload build failure counts as an error that may trigger the automatic refresh.
            reportError("构造数据包失败：" + e.getMessage(), true);
            return;
        }
        // Taken once before the lock, so the backoff test, window pruning and the appended entry
        // all use the same instant.
        long now = System.currentTimeMillis();

        // 节流判定 + 登记（同步区内只做判定，真正发请求在区外）
        boolean captureOppPon;
        // Checks and registration share one synchronized block, so two concurrent callers cannot
        // both pass with the same fingerprint or overfill the window; the network work happens
        // outside it.
        synchronized (lock) {
            if (now < backoffUntil) {
                Log.i("V3-cloud", "退避中跳过（剩 " + (backoffUntil - now)
                    + "ms，连续错误 " + errorStreak + "）");
                return;
            }
            // Sliding window: with sends at 0, 300, 600 and 900 ms, a call at 950 still sees 4
            // entries and is skipped, while a call at 1000 drops the entry at 0 and may proceed.
            while (!requestTimes.isEmpty() && now - requestTimes.peekFirst() >= 1_000) {
                requestTimes.pollFirst();
            }
            // Skipped calls are not appended, so rejected attempts never extend the window.
            if (requestTimes.size() >= 4) {
                Log.i("V3-cloud", "限流跳过（1s 内已发 " + requestTimes.size() + " 次）");
                return;
            }
            // The fingerprint test comes after the backoff and rate tests, and lastFingerprint
            // changes only on an accepted send, so a situation that was rate-limited can still be
            // sent once the window clears.
            if (pr.fingerprint.equals(lastFingerprint)) {
                Log.i("V3-cloud", "同一局面已发过，跳过：" + pr.fingerprint);
                return;
            }
            lastFingerprint = pr.fingerprint;
            requestTimes.addLast(now);

            // 本次快照的 calls；与上次对比，新增的副露全是 pon/peng 时视为有人碰牌。
            ArrayList curCalls = new ArrayList();
            if (game.selfMelds != null) {
                for (MeldInfo m : game.selfMelds) curCalls.add(m.label);
            }
            java.util.Collections.sort(curCalls);
            // The first call after reset (previousCalls null) and any snapshot whose meld count
            // did not grow both give false, even if the labels changed.
            if (previousCalls == null || curCalls.size() <= previousCalls.size()) {
                // 增量没变多说明不是他人吃碰
                captureOppPon = false;
            } else {
                java.util.List delta = new java.util.ArrayList(curCalls);
                // 求集合差（delta 里减去 previousCalls 里的）
                for (Object x : previousCalls) delta.remove((String)x);
                // An empty delta gives false, so at least one new label is required and every new
                // label must be pon or peng.
                boolean allPon = !delta.isEmpty();
                for (Object t : delta) {
                    String s = (String)t;
                    if (!"pon".equals(s) && !"peng".equals(s)) { allPon = false; break; }
                }
                captureOppPon = allPon;
            }
            // The baseline moves only on accepted sends; skipped calls are compared against the
            // last accepted snapshot.
            previousCalls = curCalls;
        }

        Log.i("V3-cloud", "提交云端 阶段=" + phase + " 指纹=" + pr.fingerprint);

        String apiKey = MemberStatus.prefs(appContext).getString("api_key", "");
        if (apiKey == null) apiKey = "";
        // An empty or whitespace-only preference falls back to a built-in placeholder key; any
        // other value is used trimmed.
        apiKey = apiKey.trim().chars().allMatch(c -> Character.isWhitespace(c)) ? "YOUR_API_KEY" : apiKey.trim();
        String apiUrl = MemberStatus.prefs(appContext).getString("api_url", "");
        if (apiUrl == null) apiUrl = "";
        // The URL follows the same rule, falling back to a fixed default endpoint.
        apiUrl = apiUrl.trim().chars().allMatch(c -> Character.isWhitespace(c))
            ? "https://mahjong.satori-ai.cn/api/bot/full_effeciency"
            : apiUrl.trim();

        // Computed on the calling thread before the handoff, so the worker sees the hand as it was
        // at submission.
        final String handKey = game.joinSortedTiles();
        // dispatchAdvice measures its 6 second age limit from this timestamp, so the limit covers
        // queue wait as well as request time.
        final long queuedAt = System.currentTimeMillis();
        // Empty outside the REACTION phase or when the snapshot has no reaction tile.
        final String actorLabel = phase == CallPhase.REACTION && game.reactTile != null
            ? game.reactTile : "";
        // 是否允许点炮（偏好设置）
        final boolean localAllowRon =
            MemberStatus.prefs(appContext).getBoolean("allow_ron", false);
        // The throttle state has already been updated at this point, so this request counts
        // against the window even if it later fails.
        executor.execute(new CloudAdviceTask(this, apiUrl, apiKey, pr,
            phase, pr.source, queuedAt, actorLabel, localAllowRon, captureOppPon, handKey));
    }

    /**
     * Clears every throttle field at once, so the next request passes the fingerprint check and
     * starts with no baseline for melds.
     */
    public final void reset() {
        synchronized (lock) {
            lastFingerprint = "";
            errorStreak = 0;
            backoffUntil = 0L;
            requestTimes.clear();
            previousCalls = null;
        }
    }

    // ——— 结果回调 ———

    // 显示一条建议：超时/过期检查后更新浮窗并登记
    public final void dispatchAdvice(String shown, String action, long elapsedMs,
            String requestFp, long queuedAt, CallPhase phase, String handKey) {
        AssistantCallback h = serviceHolder;
        if (h == null) return;
        FloatingWindow ui = AssistantService.getOverlayUI(h.service);
        // Discards below reset the client the service returns, not necessarily this instance.
        CloudAdvisor client = AssistantService.getAdviceClient(h.service);
        if (ui == null || client == null) return;

        long latency = System.currentTimeMillis() - queuedAt;
        // Example: a task queued at 10000 ms whose result arrives at 16500 ms has age 6500 and is
        // dropped without being shown.
        if (latency > 6_000) {
            Log.i("V3-cloud", "建议超时丢弃 age=" + latency + "ms 显示=" + shown);
            // After a drop, resetting clears lastFingerprint, so the same situation can be
            // requested again at once.
            client.reset();
            return;
        }
        String nowFp = AssistantService.getCurrentValidityKey(h.service);
        // Any difference between the key captured at request time and the service's current key
        // means the board moved, so the advice is discarded.
        if (!requestFp.equals(nowFp)) {
            Log.i("V3-cloud", "建议过期丢弃（场景已变） req=" + requestFp + " now=" + nowFp + " 显示=" + shown);
            client.reset();
            return;
        }

        // The overlay is updated before the advice is recorded with the service, and only when
        // both the age check and the validity check passed.
        ui.runOnMain(new StatusUpdateTask(ui, shown, 1));
        AssistantService.recordAdvice(h.service, action, phase, requestFp, handKey);
    }

    // 统一错误处理：更新状态为失败；若允许且距上次自动刷新超过 5 秒则触发自动刷新
    public final void reportError(String msg, boolean allowAutoRefresh) {
        AssistantCallback h = serviceHolder;
        if (h == null) return;
        FloatingWindow ui = AssistantService.getOverlayUI(h.service);
        if (ui != null) {
            // Status code 2 is always posted when an overlay exists, whether or not a refresh
            // follows.
            ui.runOnMain(new AdviceStatusTask(ui, 2));
        }
        long nowTs = System.currentTimeMillis();
        // The refresh is throttled through a timestamp kept by the service: with the last refresh
        // at 10000, an error at 14000 posts nothing and one at 15001 posts a refresh.
        if (allowAutoRefresh && AssistantService.isRunning(h.service) && nowTs - AssistantService.getLastAutoRefreshMs(h.service) > 5_000) {
            // The timestamp is stored before posting, so another error right after sees the new
            // time and does not post a second refresh.
            AssistantService.setLastAutoRefreshMs(h.service, nowTs);
            Log.i("V3-cloud", "出错自动刷新（保留赖子锁）：" + msg);
            AssistantService.getFrameHandler(h.service).post(new DelayedTask(5, h));
        }
    }

    public static String extractTile(JSONObject item) {
        // pai wins over tile; tile is used only when the pai key is absent. A present but blank
        // pai falls through to consumed.
        String pai = item.optString("pai", item.optString("tile", ""));
        if (pai.chars().anyMatch(c -> !Character.isWhitespace(c))) return pai.trim();
        JSONArray arr = item.optJSONArray("consumed");
        if (arr != null && arr.length() > 0) {
            // Only the first consumed entry is tried; the result is trimmed, or empty when nothing
            // usable is found.
            String t = arr.optString(0, "");
            if (t.chars().anyMatch(c -> !Character.isWhitespace(c))) return t.trim();
        }
        return "";
    }

    /**
     * Shared by all callers; it only picks among tied discards in parseReaction.
     */
    public static final java.util.Random random = new java.util.Random();

    public static boolean isWinAction(String action) {
        if (action == null) return false;
        String act = action.toLowerCase(Locale.US).trim();
        // Only the first word counts, case-insensitively: "Ron 3m" becomes "ron" and matches,
        // while null or empty input gives false.
        if (act.contains(" ")) act = act.substring(0, act.indexOf(' '));
        switch (act) {
            case "ron":
            case "hora":
            case "agari":
            case "tsumo":
                return true;
            default:
                return false;
        }
    }

    /**
     * The reply is reduced in stages: unwrap, error check, action normalisation, random tie-break
     * for discards, rewrite of a disallowed win, then building display text. Parse errors on the
     * top-level JSON propagate as JSONException.
     */
    public static Pair<String, String> parseReaction(String json, CallPhase phase, String actorLabel, boolean allowRon, boolean afterPon) throws JSONException {
        JSONObject one = new JSONObject(json);
        JSONObject react = one.optJSONObject("react");
        // When the reply nests its decision under "react", every later read uses that inner
        // object.
        if (react != null) one = react;

        String err = one.optString("error", "");
        if (err.chars().anyMatch(c -> !Character.isWhitespace(c))) {
            // "No reaction" 表示无需鸣牌，按"过"处理
            if ("no reaction".equalsIgnoreCase(err.trim())) return new Pair<>("pass", "过");
            return new Pair<>("error", "云端错误：" + err);
        }

        String type = one.optString("type", "");
        String action;

        // 动作归一化：杠系列由 type 加上牌；有 action 字段时优先用它，缺牌时补上 pai/consumed 中的牌；
        // 否则由 type 构造（dahai 附上 pai）。
        {
            String act = type.toLowerCase(Locale.US).trim();
            // For kan types the action field is ignored and the action is rebuilt from the type
            // plus extractTile.
            if ("ankan".equals(act) || "kakan".equals(act) || "daiminkan".equals(act)) {
                String t = extractTile(one);
                action = t.chars().anyMatch(c -> !Character.isWhitespace(c)) ? act + " " + t : act;
            } else {
                action = one.optString("action", "");
                if (action.chars().anyMatch(c -> !Character.isWhitespace(c))) {
                    String head = action.toLowerCase(Locale.US).trim();
                    if (head.contains(" ")) head = head.substring(0, head.indexOf(' '));
                    switch (head) {
                        case "daiminkan":
                        case "kan":
                        case "pon":
                        case "ron":
                        case "hora":
                        case "agari":
                        case "ankan":
                        case "dahai":
                        case "kakan":
                        case "tsumo": {
                            // A tile from extractTile is appended only for recognised verbs and
                            // only when normalize finds no tile in the action text; unknown verbs
                            // are kept unchanged.
                            String tile = MemberStatus.normalize(action);
                            if (tile.chars().noneMatch(c -> !Character.isWhitespace(c))) {
                                String t = extractTile(one);
                                if (t.chars().anyMatch(c -> !Character.isWhitespace(c))) action = action + " " + t;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else if (type.chars().anyMatch(c -> !Character.isWhitespace(c))) {
                    if ("dahai".equals(act)) {
                        // The pai value is appended as it stands, so a missing pai gives "dahai "
                        // with a trailing space.
                        action = "dahai " + one.optString("pai", "");
                    } else {
                        switch (act) {
                            case "daiminkan":
                            case "kan":
                            case "pon":
                            case "ron":
                            case "hora":
                            case "agari":
                            case "ankan":
                            case "dahai":
                            case "kakan":
                            case "tsumo": {
                                String t = extractTile(one);
                                action = t.chars().anyMatch(c -> !Character.isWhitespace(c)) ? act + " " + t : act;
                                break;
                            }
                            default:
                                // Unrecognised types become the action verbatim, in their original
                                // case.
                                action = type;
                                break;
                        }
                    }
                } else {
                    // With no usable action or type the action stays empty, which later shows as
                    // 等待.
                    action = "";
                }
            }
        }
        // The tie-break runs only for dahai replies that carry info.ukeire.rows with at least one
        // entry.
        if ("dahai".equals(one.optString("type", "").toLowerCase(Locale.US).trim())) {
            JSONObject info = one.optJSONObject("info");
            org.json.JSONObject ukeire = (info == null) ? null : info.optJSONObject("ukeire");
            org.json.JSONArray rows = (ukeire == null) ? null : ukeire.optJSONArray("rows");
            // Rows with a blank action_name or a win action are ignored, and rows without a metric
            // count as the lowest value.
            if (rows != null && rows.length() != 0) {
                // 第一遍：找最大 metric（跳过空动作和胡）
                double best = -Double.MAX_VALUE;
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String name = row.optString("action_name", "").trim();
                    if (name.isEmpty()) continue;
                    if (isWinAction(name)) continue;
                    double m = row.optDouble("metric", -Double.MAX_VALUE);
                    if (m > best) best = m;
                }
                // 收集所有并列最优的 action（epsilon 1e-6 判「相等」）
                String resolved = null;
                // If no row qualified, best stays at its starting value and the cloud's action is
                // kept.
                if (best != -Double.MAX_VALUE) {
                    java.util.ArrayList<String> ties = new java.util.ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        org.json.JSONObject row = rows.optJSONObject(i);
                        if (row == null) continue;
                        String name = row.optString("action_name", "").trim();
                        if (name.isEmpty() || isWinAction(name)) continue;
                        double m = row.optDouble("metric", -Double.MAX_VALUE);
                        // Example: metrics 0.5 for 1m, 0.5000004 for 9p and 0.9 for ron give best
                        // 0.5000004; both discards fall within 1e-6 and one is chosen at random.
                        if (Math.abs(m - best) < 1e-6) ties.add(name);
                    }
                    // A single best row leaves the action unchanged, and a random pick replaces it
                    // with the bare action_name.
                    if (ties.size() > 1) {
                        resolved = ties.get(random.nextInt(ties.size()));
                        android.util.Log.i("V3-cloud", "并列最优(metric=" +
                            String.format(Locale.US, "%.4f", best) +
                            ") " + ties.size() + " 个随机选：" + ties + " → 打 " + resolved);
                    }
                }
                if (resolved != null) action = resolved;
            }
        }

        boolean isReactionPhase = (phase == CallPhase.REACTION);
        boolean isAfterSelfPon = (phase == CallPhase.AFTER_SELF_PON);
        // 点炮胡拦截：反应阶段且不允许点炮时，改为非胡的最佳动作。
        if (isWinAction(action) && isReactionPhase && !allowRon) {
            JSONObject info = one.optJSONObject("info");
            org.json.JSONObject ukeire = (info == null) ? null : info.optJSONObject("ukeire");
            org.json.JSONArray rows = (ukeire == null) ? null : ukeire.optJSONArray("rows");
            String bestNoWin = "";
            if (rows != null) {
                double best = -Double.MAX_VALUE;
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String name = row.optString("action_name", "").toLowerCase(Locale.US).trim();
                    if (name.isEmpty() || isWinAction(name)) continue;
                    double m = row.optDouble("metric", -Double.MAX_VALUE);
                    if (m > best) { best = m; bestNoWin = name; }
                }
            }
            boolean hasPending = actorLabel != null && !actorLabel.isEmpty();
            // A missing or pass row becomes pass; pon and kan rows get actorLabel appended when
            // one exists, and kan is rewritten as daiminkan. Other names are kept as lowercased.
            switch (bestNoWin) { // "" | pon | kan→daiminkan | pass
                case "": case "pass": bestNoWin = "pass"; break;
                case "pon":
                    bestNoWin = hasPending ? ("pon " + actorLabel) : "pon";
                    break;
                case "kan":
                case "daiminkan":
                    bestNoWin = hasPending ? ("daiminkan " + actorLabel) : "daiminkan";
                    break;
                default: break;
            }
            android.util.Log.i("V3-cloud", "点炮胡拦截：云端=\"" + action + "\" → 改提示=\"" + bestNoWin + "\"（本桌不允许点炮）");
            action = bestNoWin;
        } else if (isWinAction(action) && (isAfterSelfPon || afterPon)) {
            // 碰后拦胡：碰后只能打牌，改为非胡的最佳打牌。
            JSONObject info = one.optJSONObject("info");
            org.json.JSONObject ukeire = (info == null) ? null : info.optJSONObject("ukeire");
            org.json.JSONArray rows = (ukeire == null) ? null : ukeire.optJSONArray("rows");
            String bestNoWin = null;
            if (rows != null) {
                double best = -Double.MAX_VALUE;
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONObject row = rows.optJSONObject(i);
                    if (row == null) continue;
                    String name = row.optString("action_name", "").trim();
                    if (name.isEmpty() || isWinAction(name)) continue;
                    double m = row.optDouble("metric", -Double.MAX_VALUE);
                    if (m > best) { best = m; bestNoWin = name; }
                }
            }
            String discardAction = (bestNoWin != null && !bestNoWin.isEmpty()) ? "dahai " + bestNoWin : "";
            if (!discardAction.isEmpty()) {
                android.util.Log.i("V3-cloud", "碰后拦胡：云端=\"" + action + "\" → 改提示打牌=\"" + discardAction + "\"（碰后只能打牌）");
                action = discardAction;
            }
        }

        String display;
        {
            String t = action;
            // The default covers null or blank actions.
            display = "等待";
            if (t != null && t.chars().anyMatch(c -> !Character.isWhitespace(c))) {
                String lt = t.toLowerCase(Locale.US).trim();
                // pass 或"过"直接显示"过"
                if (lt.startsWith("pass") || lt.equals("过"))
                    display = "过";
                else {
                    String first = lt.contains(" ") ? lt.substring(0, lt.indexOf(' ')) : lt;
                    // The tile is taken from the full action text; an empty result leaves only the
                    // verb to decide the label.
                    String tile = MemberStatus.normalize(t).trim();
                    if (tile.chars().anyMatch(c -> !Character.isWhitespace(c))) {
                        Locale lc = Locale.US;
                        String tl = tile.toLowerCase(lc);
                        // Suit letters m, p and s are remapped to w, t and l before the LabelUtils
                        // lookup, and single-letter honour codes map to fixed label keys; anything
                        // else is shown as normalize returned it.
                        if (tl.matches("[1-9]m")) tile = LabelUtils.tileLabel(tl.charAt(0) + "w");
                        else if (tl.matches("[1-9]p")) tile = LabelUtils.tileLabel(tl.charAt(0) + "t");
                        else if (tl.matches("[1-9]s")) tile = LabelUtils.tileLabel(tl.charAt(0) + "l");
                        else switch (tile.toUpperCase(lc)) {
                            case "W": tile = LabelUtils.tileLabel("wf"); break;
                            case "N": tile = LabelUtils.tileLabel("nf"); break;
                            case "S": tile = LabelUtils.tileLabel("sf"); break;
                            case "E": tile = LabelUtils.tileLabel("ef"); break;
                            case "C": tile = LabelUtils.tileLabel("hz"); break;
                            case "P": tile = LabelUtils.tileLabel("bb"); break;
                            case "F": tile = LabelUtils.tileLabel("fc"); break;
                            default: break;
                        }
                    } else tile = "";
                    // Win verbs show 胡 without a tile, and dahai shows the tile alone, which may
                    // be empty. Unknown verbs show the tile if there is one, otherwise the raw
                    // action.
                    switch (first) {
                        case "hora":
                        case "agari":
                        case "tsumo":
                        case "ron": display = "胡"; break;
                        case "pon": display = "碰" + tile; break;
                        case "kan": display = "杠" + tile; break;
                        case "daiminkan": display = "杠" + tile; break;
                        case "ankan": display = "暗杠" + tile; break;
                        case "kakan": display = "补杠" + tile; break;
                        case "dahai": display = tile; break;
                        default: display = tile.isEmpty() ? t : tile; break;
                    }
                }
            }
        }

        {
            String rawType = one.optString("type", "");
            // This block only logs kan-related results and has no effect on the returned pair.
            if (rawType.toLowerCase(Locale.US).trim().contains("kan") || action.toLowerCase(Locale.US).contains("kan")) {
                android.util.Log.i("V3-kan", "杠建议 type=" + rawType
                    + " action=" + one.optString("action", "")
                    + " pai=" + one.optString("pai", "") + " consumed=" + one.optJSONArray("consumed")
                    + " → 解析=\"" + action + "\" 显示=\"" + display + "\"");
            }
        }

        // The first element is the normalised action for recording, and the second is the text for
        // the overlay.
        return new Pair<>(action, display);
    }
}
