/*
 * Runs a foreground screen-reading loop for a mahjong table and turns each captured frame into
 * advice and optional automatic taps. onStartCommand starts the pipeline. startPipeline loads the
 * calibration profile and YOLO model, attaches the floating window and creates the MediaProjection
 * capture and a frame HandlerThread. frameLoop then runs processFrame roughly every 250 ms: ONNX
 * inference, three-frame smoothing, scene reading, the self-meld registry, a call-phase decision,
 * an advice request and driveAutoTap. Frame-thread and main-thread code share volatile fields.
 * processFrame and refreshScene are synchronized on the service so a refresh cannot interleave
 * with a frame, and stopPipeline tears everything down in reverse.
 */
package com.daldelix.majiang3.service;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.daldelix.mahjongai.third.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.labels.LabelUtils;

import app.mahjong.assist.ActorRecord;
import app.mahjong.assist.AssistantCallback;
import app.mahjong.assist.AutoAdvice;
import app.mahjong.assist.CallPhase;
import app.mahjong.assist.BooleanServiceTask;
import app.mahjong.assist.CallType;
import app.mahjong.assist.CloudAdvisor;
import app.mahjong.assist.GameSnapshot;
import app.mahjong.assist.MeldInfo;
import app.mahjong.assist.MeldDetector;
import app.mahjong.assist.MeldTracker;
import app.mahjong.assist.PendingMeld;
import app.mahjong.assist.PendingReact;
import app.mahjong.assist.PendingTap;
import app.mahjong.assist.ProjectionCallback;
import app.mahjong.assist.ScreenCapture;
import app.mahjong.assist.ServiceActionTask;
import app.mahjong.assist.ServiceCommandTask;
import app.mahjong.assist.ServiceErrorTask;
import app.mahjong.assist.SessionState;
import app.mahjong.assist.StaleEntryFilter;
import app.mahjong.assist.SumOperator;
import app.mahjong.assist.TableState;
import app.mahjong.assist.TileRecord;
import app.mahjong.assist.TurnHistory;
import app.mahjong.assist.Zone;
import app.mahjong.ui.DisclaimerDialogHelper;
import app.listeners.ContextClickListener;

import app.support.CoreUtils;
import app.support.MemberStatus;

import app.vision.LetterboxParams;
import app.vision.Tile;
import app.vision.YoloDetector;

import overlay.AdviceStatusTask;
import overlay.CalibrationOverlay;
import overlay.DragTouchListener;
import overlay.FloatingWindow;
import overlay.OverlayWindow;
import overlay.RectLabelView;
import overlay.StatusUpdateTask;

/**
 * 主前台服务。
 *
 * <p>截屏（后台线程）→ 本地 YOLO 推理 → 多帧防抖 → 场景理解 → 副露登记表 → 触发器 →
 * 建议请求，以及自动出牌 / 自动反应（见 {@link AutoTapService}）。
 */
public class AssistantService extends Service {
    /**
     * Intent actions dispatched by onStartCommand; any other action is ignored and the service
     * still returns START_NOT_STICKY.
     */
    public static final String ACTION_RELOAD_PROFILE = "com.daldelix.majiang3.RELOAD_PROFILE";
    public static final String ACTION_START = "com.daldelix.majiang3.START";
    public static final String ACTION_STOP = "com.daldelix.majiang3.STOP";
    public static final String ACTION_TOGGLE_OVERLAY = "com.daldelix.majiang3.TOGGLE_OVERLAY";

    private static final long ADVICE_MAX_AGE_MS = 6000L;
    /**
     * Cooldown set after an in-flight auto-react sees the validity key change, blocking new auto
     * taps for 1.8 s.
     */
    private static final long AUTO_REACT_COOLDOWN_MS = 1800L;
    /**
     * A reaction validity key must stay unchanged this long before tryAutoReact fires its first
     * tap; at the 250 ms frame interval that is about three frames.
     */
    private static final long AUTO_REACT_MIN_STABLE_MS = 600L;
    /**
     * Minimum spacing between repeated reaction-button taps while the same reaction window stays
     * open.
     */
    private static final long AUTO_REACT_RETRY_GAP_MS = 750L;
    private static final long AUTO_REFRESH_COOLDOWN_MS = 5000L;
    /**
     * Shared give-up limit for both in-flight discards and reactions, measured from the first tap.
     */
    private static final long AUTO_TAP_GIVEUP_MS = 2600L;
    /**
     * Cooldown applied after a discard or reaction is abandoned at the give-up limit, longer than
     * the success cooldown.
     */
    private static final long AUTO_TAP_RETRY_COOLDOWN_MS = 2500L;
    /**
     * Minimum wait after the selecting tap before the second tap that actually discards the raised
     * tile.
     */
    private static final long AUTO_TAP_SECOND_GAP_MS = 480L;
    /**
     * Cooldown after a discard is confirmed, so the next advice cannot trigger a tap on the very
     * next frame.
     */
    private static final long AUTO_TAP_SUCCESS_COOLDOWN_MS = 1500L;

    /** 服务是否存活；主页开关据此与服务生命周期同步。 */
    private static volatile boolean ALIVE;

    /** 检测框开关状态；停服务时复位。 */
    private static volatile boolean SHOWING_BOXES;
    /**
     * Extras read by onStartCommand for ACTION_START; without the result-data Intent the service
     * stops itself instead of starting the pipeline.
     */
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_RESULT_DATA = "result_data";
    public static final String EXTRA_MODEL_KEY = "model_key";

    /**
     * The same notification id is used by both startForeground overloads, so the API-level branch
     * shows a single ongoing notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Target period of the frame loop; processing time is subtracted, e.g. a 180 ms frame waits 70
     * ms and a 400 ms frame waits 0 ms before the next one.
     */
    private static final long FRAME_INTERVAL_MS = 250L;

    /** 点击抖动的随机源。 */
    private static final Random AUTO_TAP_RANDOM = new Random();

    /**
     * Created in onCreate on the main looper; every toast, dialog and tap task is posted through
     * it so UI work leaves the frame thread.
     */
    private Handler mainHandler;
    /**
     * Created in startPipeline and quit in stopPipeline; all frame processing runs on its looper.
     */
    private HandlerThread frameThread;
    private Handler frameHandler;

    private ScreenCapture screenCapture;
    private FloatingWindow overlayUI;
    private OverlayWindow boxOverlay;
    private CalibrationOverlay calibrationOverlay;
    private YoloDetector detector;
    /**
     * Holds the deque of the last three raw detection lists used for smoothing.
     */
    private TurnHistory stabilizer;
    private MeldDetector sceneReader;
    /**
     * Carries cross-frame trigger memory (last hand, meld and pond sizes, kan and pon flags) read
     * and updated by the decision block in processFrame.
     */
    private SessionState trigger;
    /**
     * Registry of self melds; processFrame confirms or corrects entries and downstream code sees
     * its locked melds instead of each frame's raw melds.
     */
    private MeldTracker meldRegistry;
    private CloudAdvisor adviceClient;
    private TableState profile;

    /**
     * Set true at the end of startPipeline and false first in stopPipeline; frameLoop checks it
     * both before working and before rescheduling.
     */
    private volatile boolean running;
    /**
     * While true, frameLoop skips capture and inference but keeps rescheduling itself.
     */
    private volatile boolean paused;       // 校准覆盖层展示期间暂停推理
    private volatile boolean showBoxes;    // 检测框开关

    // ================= 识别缓存（给手动保存调试快照使用，同步块内读写） =================

    private final Object debugCacheLock = new Object();
    /**
     * Owns the most recent processed frame; replaced and recycled by processFrame, recycled in
     * stopPipeline, and only copied (never handed out) by doSaveDebug.
     */
    private volatile Bitmap latestFrameForDebug;
    private volatile List<Tile> latestRawDetections;
    private volatile List<Tile> latestStableDetections;
    private volatile GameSnapshot latestSnapshot;

    /** 当前触发阶段 + 快照派生出的有效 key；建议与自动点击都以它判断是否仍然适用。 */
    private volatile String currentValidityKey = "";

    /** 上次自动发起刷新的时间戳（毫秒）。 */
    private volatile long lastAutoRefreshMs = 0L;
    /**
     * Tile most recently drawn into the hand as inferred by updateLastSelfTsumoByDiff; sent with
     * every advice request and cleared on refresh or new game.
     */
    private String currentLastSelfTsumo = "";

    // === 手牌差分（帧线程访问）===
    private List<String> prevSelfHandSortedSatori = null;
    /**
     * -1 means no previous frame yet; compared with the current meld count to tell a discard from
     * a call.
     */
    private int prevSelfMeldsCount = -1;

    // === 自动出牌 / 自动反应状态机 ===
    private volatile AutoAdvice autoAdvice;
    /** 当前在飞的自动出牌；null 表示没有待观察点击。 */
    private volatile PendingTap autoTapPending;
    /** 当前在飞的自动反应（碰/杠/和/过）；全局最多一个。 */
    private volatile PendingReact reactPending;
    /** 冷却截止时间戳：区间内不发起新的自动点击。 */
    private volatile long autoTapCooldownUntilMs = 0L;
    /**
     * Throttle timestamp so the missing-button message in tryAutoReact is logged at most every 3
     * s.
     */
    private long autoReactNoPointLogMs = 0L;
    /** 反应窗口稳定观察：vk 持续未变才放行首击。 */
    private String reactCandidateVk = "";
    /**
     * When reactCandidateVk was first seen; tryAutoReact measures the 600 ms stability window from
     * here.
     */
    private long reactCandidateSinceMs = 0L;
    /**
     * Throttle timestamp limiting the tile-not-found log in tryInitiateAutoDiscard to once per 2
     * s.
     */
    private long autoDiscardNotFoundLogMs = 0L;
    /**
     * Counts processed frames so the diagnostic frame log is written every fourth frame, about
     * once a second at the 250 ms interval.
     */
    private int diagCounter = 0;

    /** 当前赖子；空串表示未识别到。 */
    private volatile String lastLaiziTile = "";

    /** 赖子手动锁定：锁定后跨帧、跨局保留，自动识别结果不再覆盖。 */
    private volatile boolean laiziLocked = false;

    /** 连续多少帧出现「手牌 + 3×副露 > 14」。 */
    private int meldStuckFrames = 0;

    // ================= 供 AssistantCallback 使用的访问方法 =================

    public static FloatingWindow getOverlayUI(AssistantService service) {
        return service.overlayUI;
    }

    public static boolean isRunning(AssistantService service) {
        return service.running;
    }

    public static void clearCalibrationOverlay(AssistantService service) {
        service.calibrationOverlay = null;
    }

    public static void setLastAutoRefreshMs(AssistantService service, long lastAutoRefreshMs) {
        service.lastAutoRefreshMs = lastAutoRefreshMs;
    }

    public static void applyProfile(AssistantService service, TableState newProfile) {
        service.applyNewProfile(newProfile);
    }

    /**
     * Forwards advice into the auto-tap state; recordAutoDiscardAdvice replaces null arguments
     * with empty strings.
     */
    public static void recordAdvice(AssistantService service, String advice, CallPhase phase, String vk,
            String handKey) {
        service.recordAutoDiscardAdvice(advice, phase, vk, handKey);
    }

    public static void refreshSceneQuietly(AssistantService service) {
        service.refreshScene(true);
    }

    public static void resume(AssistantService service) {
        service.resumeAfterCalibration();
    }

    public static CloudAdvisor getAdviceClient(AssistantService service) {
        return service.adviceClient;
    }

    public static String getCurrentValidityKey(AssistantService service) {
        return service.currentValidityKey;
    }

    public static Handler getFrameHandler(AssistantService service) {
        return service.frameHandler;
    }

    public static long getLastAutoRefreshMs(AssistantService service) {
        return service.lastAutoRefreshMs;
    }

    public static Handler getMainHandler(AssistantService service) {
        return service.mainHandler;
    }

    // ================= 供任务类与监听类调用的入口 =================

    public static void enterCalibrationFromService(AssistantService service) {
        service.enterCalibration();
    }

    public static void enterLaiziCalibrationFromService(AssistantService service) {
        service.enterLaiziCalibration();
    }

    public static void showLaiziChooserFromService(AssistantService service) {
        service.showLaiziChooser();
    }

    public static void saveDebugSnapshotFromService(AssistantService service) {
        service.saveDebugSnapshot();
    }

    public static void frameTimerLoop(AssistantService service) {
        service.frameLoop();
    }

    public static void proceedDebugSave(AssistantService service) {
        service.proceedDebugSave();
    }

    public static void showDebugSavedToast(AssistantService service) {
        service.showDebugSavedToast();
    }

    public static void showBoxOverlay(AssistantService service) {
        service.showBoxOverlay();
    }

    public static void hideBoxOverlay(AssistantService service) {
        service.hideBoxOverlay();
    }

    public static void showModelLoadError(AssistantService service, Throwable error) {
        service.showModelLoadError(error);
    }

    public static void showSaveErrorToast(AssistantService service, Throwable error) {
        service.showSaveErrorToast(error);
    }

    public static void showLaiziOptionsFromService(AssistantService service, boolean locked) {
        service.showLaiziOptionsFromService(locked);
    }

    public static void startCalibrationFromService(AssistantService service, boolean laiziOnly) {
        service.startCalibrationFromService(laiziOnly);
    }

    public static void restoreAutoLaiziFromService(AssistantService service, AlertDialog[] dialogHolder, View v) {
        service.restoreAutoLaiziFromService(dialogHolder, v);
    }

    public static void refreshSceneFromDialog(AssistantService service, DialogInterface dialog, int which) {
        service.refreshSceneFromDialog(dialog, which);
    }

    public static void stopOnProjectionEnd(AssistantService service) {
        service.stopOnProjectionEnd();
    }

    /** 赖子选择表里点了一张牌。 */
    public static void onSlotSelected(AssistantService service, String code, AlertDialog[] dialogHolder, View v) {
        service.selectLaiziFromService(code, dialogHolder, v);
    }

    /**
     * The four tap helpers behave identically, each forwarding to AutoTapService.tap; the separate
     * names only distinguish call sites.
     */
    public static void tapForDiscard(float x, float y) {
        AutoTapService.tap(x, y);
    }

    public static void tapForDiscardRetry(float x, float y) {
        AutoTapService.tap(x, y);
    }

    public static void tapForReact(float x, float y) {
        AutoTapService.tap(x, y);
    }

    public static void tapForReactRetry(float x, float y) {
        AutoTapService.tap(x, y);
    }

    public static boolean isAlive() {
        return ALIVE;
    }

    public static boolean isShowingBoxes() {
        return SHOWING_BOXES;
    }

    /**
     * 应用新的校准方案：重建场景读取器 + 清空触发器与建议缓存，再恢复推理。
     */
    private void applyNewProfile(TableState newProfile) {
        // Rebuilds the scene reader around the new profile and drops both the recognised and the
        // manually locked laizi. trigger must already exist, so this is meant to run only after
        // startPipeline.
        this.profile = newProfile;
        this.sceneReader = new MeldDetector(this.profile);
        this.trigger.reset();
        this.lastLaiziTile = "";
        this.laiziLocked = false;
        CloudAdvisor adviceClient = this.adviceClient;
        if (adviceClient != null) adviceClient.reset();
        // resumeAfterCalibration clears paused last, so the frame loop resumes inference only
        // after the reader and caches are reset.
        resumeAfterCalibration();
    }

    private Notification buildNotification() {
        // Uses the channel created by ensureChannel in onCreate, which runs before startForeground
        // can be called.
        return new Notification.Builder(this, getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true)
                .build();
    }

    private void ensureChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The channel is created only if none exists with that id, so repeated onCreate calls do
        // not recreate it.
        if (nm.getNotificationChannel(getString(R.string.notification_channel_id)) == null) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_channel_id),
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
    }

    private void enterCalibration() {
        startCalibration(false);
    }

    private void enterLaiziCalibration() {
        startCalibration(true);
    }

    /** 手牌里找 label 匹配的牌；多张时取最右边一张。 */
    private static Tile findSelfHandTile(GameSnapshot snapshot, String target) {
        // Matching compares the normalized label; with duplicates the larger box centre X wins,
        // e.g. two 5w tiles centred at x=300 and x=420 give the one at 420.
        Tile best = null;
        for (Tile t : snapshot.handTiles) {
            if (!target.equals(MemberStatus.normalize(t.label))) continue;
            if (best == null || t.box().centerX() > best.box().centerX()) best = t;
        }
        return best;
    }

    /** 在 tiles 里找贴近点击列、label 与待打牌相同的识别张（选中后牌会上移，纵向放宽到 2.5 张高）。 */
    private static Tile findTileInColumn(List<Tile> tiles, PendingTap pending) {
        // Builds a search window around the first tap: with x=500, y=1800, width 60, height 80 it
        // accepts centres with |dx| ≤ 36 and 1600 ≤ cy ≤ 1848, then keeps the closest in X.
        if (tiles == null) return null;
        float colHalf = pending.width * 0.6f;
        float topY = pending.y - pending.height * 2.5f;
        float botY = pending.y + pending.height * 0.6f;
        Tile best = null;
        float bestDx = Float.MAX_VALUE;
        for (Tile t : tiles) {
            if (!pending.tile.equals(MemberStatus.normalize(t.label))) continue;
            RectF b = t.box();
            float cy = b.centerY();
            if (cy < topY || cy > botY) continue;
            float dx = Math.abs(b.centerX() - pending.x);
            if (dx > colHalf) continue;
            if (dx < bestDx) { bestDx = dx; best = t; }
        }
        return best;
    }

    /** 字符串是否只含空白字符（按码点判断）。 */
    private static boolean isBlank(String s) {
        // Steps by code point so surrogate pairs are tested as one character; an empty string
        // returns true because the loop never runs.
        int length = s.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = s.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) return false;
        }
        return true;
    }

    private void showDebugSavedToast() {
        Toast.makeText(this, "调试快照已保存", Toast.LENGTH_SHORT).show();
    }

    private void showSaveErrorToast(Throwable error) {
        Toast.makeText(this, "保存失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void selectLaiziFromService(
            String code,
            final AlertDialog[] dialogHolder,
            View parent
    ) {
        // Captures the previous laizi before overwriting it, only for the log line.
        String prev = lastLaiziTile != null && !lastLaiziTile.isEmpty() ? lastLaiziTile : "（无）";
        lastLaiziTile = code;
        // Setting the lock stops processFrame from replacing lastLaiziTile with each frame's
        // recognised value, and new-game and refresh keep it.
        laiziLocked = true;
        Log.i("V3-laizi-lock", "锁定: " + prev + " → " + code + "（全表选择，手动锁跨局保留）");
        Toast.makeText(this, "已锁定为 " + LabelUtils.tileLabel(code) + "（跨局保留，换牌短按改）",
                Toast.LENGTH_SHORT).show();
        // The holder is filled after the dialog is created, so a tap arriving before that finds
        // null and skips dismiss.
        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
    }

    private void refreshSceneFromDialog(DialogInterface dialog, int which) {
        refreshScene(false);
    }

    private void showLaiziOptionsFromService(boolean locked) {
        // The title shows the current laizi label, or a placeholder when none is known.
        String currentLabel = lastLaiziTile != null && !lastLaiziTile.isEmpty()
                ? LabelUtils.tileLabel(lastLaiziTile) : "（无）";
        String title = locked
                ? "选择赖子（已锁定 " + currentLabel + "）"
                : "选择赖子（当前 " + currentLabel + "）";

        android.view.ContextThemeWrapper tw = new android.view.ContextThemeWrapper(
                this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // 万 / 条 / 饼各一行，最后一行风牌与箭牌。
        String[][] rows = {
                {"1w", "2w", "3w", "4w", "5w", "6w", "7w", "8w", "9w"},
                {"1t", "2t", "3t", "4t", "5t", "6t", "7t", "8t", "9t"},
                {"1l", "2l", "3l", "4l", "5l", "6l", "7l", "8l", "9l"},
                {"ef", "sf", "wf", "nf", "hz", "fc", "bb"},
        };
        // All sizes are converted from dp with the themed context's density, e.g. density 3 gives
        // 24 px padding and 6 px gaps.
        float dp = tw.getResources().getDisplayMetrics().density;
        int pPx = (int) (8 * dp);
        int gPx = (int) (2 * dp);
        int gridPad = (int) (6 * dp);
        int strokePx = (int) (1 * dp);

        android.widget.LinearLayout pane = new android.widget.LinearLayout(tw);
        pane.setOrientation(android.widget.LinearLayout.VERTICAL);
        pane.setPadding(pPx, pPx, pPx, pPx);

        // dialog 在下面 create() 后填入，点击回调里用它关闭。
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        // 已锁定 → 顶部放一个「恢复自动识别」按钮，撤销手动锁。
        if (locked) {
            // Only shown when locked; the ContextClickListener with code 1 is the entry that leads
            // back to restoreAutoLaiziFromService.
            android.widget.Button resetBtn = new android.widget.Button(tw);
            resetBtn.setText("恢复自动识别");
            resetBtn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            resetBtn.setAllCaps(false);
            android.widget.LinearLayout.LayoutParams rlp =
                    new android.widget.LinearLayout.LayoutParams(-1, -2);
            rlp.bottomMargin = gPx * 2;
            resetBtn.setLayoutParams(rlp);
            resetBtn.setOnClickListener(new ContextClickListener(this, dialogHolder, 1));
            pane.addView(resetBtn);
        }

        // Builds 34 cells in four rows; each cell has weight 1 and width 0, so the seven-cell last
        // row gets wider cells than the nine-cell rows.
        for (String[] rowCodes : rows) {
            android.widget.LinearLayout row = new android.widget.LinearLayout(tw);
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            android.widget.LinearLayout.LayoutParams rlp =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = gPx; rlp.bottomMargin = gPx;
            row.setLayoutParams(rlp);
            for (String code : rowCodes) {
                String disp = LabelUtils.tileLabel(code);
                android.widget.TextView tv = new android.widget.TextView(tw);
                tv.setText(disp);
                tv.setGravity(android.view.Gravity.CENTER);
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                tv.setTextColor(0xFF000000);
                tv.setPadding(gridPad, gridPad, gridPad, gridPad);
                tv.setClickable(true);
                tv.setFocusable(true);
                // 白底灰边圆角格子。
                android.graphics.drawable.GradientDrawable border =
                        new android.graphics.drawable.GradientDrawable();
                border.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                border.setCornerRadius(4 * dp);
                border.setStroke(strokePx, 0xFF888888);
                border.setColor(0xFFFFFFFF);
                tv.setBackground(border);
                android.widget.LinearLayout.LayoutParams clp =
                        new android.widget.LinearLayout.LayoutParams(
                                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                clp.leftMargin = gPx; clp.rightMargin = gPx;
                tv.setLayoutParams(clp);
                // Each cell carries its own tile code to the listener, which ends up in
                // onSlotSelected.
                tv.setOnClickListener(new overlay.DialogClickListener(this, code, dialogHolder));
                row.addView(tv);
            }
            pane.addView(row);
        }

        AlertDialog dialog = new AlertDialog.Builder(tw)
                .setTitle(title)
                .setView(pane)
                .setNegativeButton("取消", null)
                .setNeutralButton("刷新界面", new app.mahjong.assist.DialogClickListener(this, 0))
                .create();
        dialogHolder[0] = dialog;
        android.view.Window dw = dialog.getWindow();
        // Showing a dialog from a Service needs an overlay window type, because there is no
        // activity window token to attach to.
        if (dw != null) dw.setType(android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // show() can fail, e.g. without overlay permission; the failure is logged and toasted
        // instead of crashing the service.
        try {
            dialog.show();
        } catch (Throwable t) {
            Log.e("V3-laizi-lock", "选择器弹出失败：" + t.getMessage(), t);
            Toast.makeText(this, "选择器无法显示：" + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreAutoLaiziFromService(
            final AlertDialog[] dialogHolder,
            View parent
    ) {
        // Unlocks and clears the laizi, so the next processed frame's recognised value takes over.
        laiziLocked = false;
        lastLaiziTile = "";
        Log.i("V3-laizi-lock", "用户恢复自动识别赖子");
        Toast.makeText(this, "已恢复自动识别赖子", Toast.LENGTH_SHORT).show();
        if (dialogHolder[0] != null) dialogHolder[0].dismiss();
    }

    private void startCalibrationFromService(boolean laiziOnly) {
        // Updates the floating status first, then builds and shows the calibration overlay with a
        // callback that later clears calibrationOverlay and resumes.
        final FloatingWindow ui = overlayUI;
        if (ui != null) {
            String status = laiziOnly ? "校准赖子" : "校准中";
            ui.runOnMain(new StatusUpdateTask(ui, status, 1));
        }
        calibrationOverlay = new CalibrationOverlay(this, new AssistantCallback(this), laiziOnly, null);
        calibrationOverlay.showOverlay();
    }

    private static String formatDetections(List<Tile> tiles) {
        // One line per tile with label, shown flag, score to three decimals and box corners
        // truncated to int pixels; empty or null lists print a placeholder.
        if (tiles == null || tiles.isEmpty()) return "(空)";
        StringBuilder sb = new StringBuilder();
        sb.append("共 ").append(tiles.size()).append(" 条\n");
        for (Tile t : tiles) {
            RectF b = t.box();
            sb.append(t.label)
                    .append(" 显示=").append(t.shown)
                    .append(" 置信=").append(String.format(Locale.US, "%.3f", t.score))
                    .append(" 框=(").append((int) b.left).append(",").append((int) b.top)
                    .append("→").append((int) b.right).append(",").append((int) b.bottom).append(")\n");
        }
        return sb.toString();
    }

    private void showModelLoadError(Throwable error) {
        Toast.makeText(this, "模型加载失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void stopOnProjectionEnd() {
        // Runs when the system ends the screen projection; both the pipeline and the service are
        // stopped.
        Log.w("AssistantService", "录屏被系统停止");
        stopPipeline();
        stopSelf();
    }

    /** 处理一帧；返回 true 表示 bmp 的所有权已转交给调试缓存。与 refreshScene 互斥。 */
    private synchronized boolean processFrame(Bitmap bmp) throws OrtException {
        // === 本地 YOLO 推理 ===
        YoloDetector detector = this.detector;
        List<Tile> rawT;
        // Holding detector.lock keeps close from freeing the session mid-run; if it is already
        // closed the frame continues with no detections.
        synchronized (detector.lock) {
            if (!detector.closed) {
                // Letterbox preprocessing yields the input floats plus the parameters
                // decodeOutputs needs to map boxes back to screen pixels.
                LetterboxParams input = detector.preprocess(bmp);
                long size = detector.inputSize;
                // Input tensor shape is [1, 3, size, size] (batch, channels, height, width);
                // try-with-resources closes both the tensor and the result.
                try (OnnxTensor tensor = OnnxTensor.createTensor(detector.env, FloatBuffer.wrap(input.data),
                        new long[]{1L, 3L, size, size});
                     OrtSession.Result result = detector.session.run(
                             Collections.singletonMap(detector.inputName, tensor))) {
                    Object value = result.get(0).getValue();
                    // The cast below assumes a batched float[][][] output. Any other output type
                    // fails fast here instead of throwing a ClassCastException deeper in
                    // decodeOutputs.
                    if (!(value instanceof float[][][])) {
                        throw new IllegalStateException("意外的模型输出类型：".concat(value.getClass().getName()));
                    }
                    rawT = detector.decodeOutputs((float[][][]) value, input);
                }
            } else {
                rawT = Collections.emptyList();
            }
        }

        // === 多帧防抖：最近 3 帧按 IoU > 0.4 聚组，组内投票取 label，坐标与置信度取均值 ===
        ArrayDeque<List<Tile>> frames = stabilizer.frames;
        ArrayList<Tile> stable = rawT == null ? new ArrayList<>() : new ArrayList<>(rawT);
        frames.addLast(stable);
        while (frames.size() > 3) {
            frames.removeFirst();
        }
        if (frames.size() >= 3) {
            List<Tile> all = new ArrayList<>();
            for (List<Tile> frame : frames) {
                all.addAll(frame);
            }
            // Greedy grouping over all detections of the three frames: each unused box starts a
            // group and absorbs later unused boxes whose IoU with that seed, not with the group,
            // exceeds 0.4.
            boolean[] used = new boolean[all.size()];
            stable = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                if (used[i]) continue;
                used[i] = true;
                List<Tile> group = new ArrayList<>();
                group.add(all.get(i));
                for (int j = i + 1; j < all.size(); j++) {
                    if (used[j]) continue;
                    RectF a = all.get(i).box();
                    RectF b = all.get(j).box();
                    float left = Math.max(a.left, b.left);
                    float top = Math.max(a.top, b.top);
                    float right = Math.min(a.right, b.right);
                    float bottom = Math.min(a.bottom, b.bottom);
                    float iou;
                    if (!(right <= left) && !(bottom <= top)) {
                        // Example: boxes x 0–10 and 2–12, both 10 tall, intersect 80 over union
                        // 100+100−80=120, IoU ≈ 0.67, so they join one group.
                        float inter = (bottom - top) * (right - left);
                        float union = b.height() * b.width() + a.height() * a.width() - inter;
                        iou = !(union <= 0.0F) ? inter / union : 0.0F;
                    } else {
                        iou = 0.0F;
                    }
                    if (iou > 0.4F) {
                        used[j] = true;
                        group.add(all.get(j));
                    }
                }
                Map<String, Integer> votes = new HashMap<>();
                for (Tile t : group) {
                    votes.merge(t.label, 1, new SumOperator(0));
                }
                String topLabel = "";
                // When labels tie, the winner depends on HashMap iteration order.
                int topVotes = -1;
                for (Map.Entry<String, Integer> entry : votes.entrySet()) {
                    if (entry.getValue() > topVotes) {
                        topVotes = entry.getValue();
                        topLabel = entry.getKey();
                    }
                }
                // Labels in SINGLE_HIT_LABELS survive from one detection; others need at least two
                // grouped hits, so a box seen in only one of three frames is dropped.
                int minHits = TurnHistory.SINGLE_HIT_LABELS.contains(topLabel.toLowerCase(Locale.US)) ? 1 : 2;
                if (group.size() < minHits) continue;

                Map<String, Integer> counts = new HashMap<>();
                Map<String, Tile> firstByLabel = new HashMap<>();
                for (Tile t : group) {
                    counts.merge(t.label, 1, new SumOperator(0));
                    firstByLabel.putIfAbsent(t.label, t);
                }
                int bestCount = 0;
                String winner = null;
                for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                    if (entry.getValue() > bestCount) {
                        bestCount = entry.getValue();
                        winner = entry.getKey();
                    }
                }
                // first supplies classId, label and shown flag; the box and score are averaged
                // only over members carrying the winning label.
                Tile first = firstByLabel.get(winner);
                float scoreSum = 0.0F;
                float leftSum = 0.0F;
                float topSum = 0.0F;
                float rightSum = 0.0F;
                float bottomSum = 0.0F;
                int n = 0;
                for (Tile t : group) {
                    if (!t.label.equals(winner)) continue;
                    RectF r = t.box();
                    leftSum += r.left;
                    topSum += r.top;
                    rightSum += r.right;
                    bottomSum += r.bottom;
                    scoreSum += t.score;
                    n++;
                }
                // n is at least 1 because winner came from this group; e.g. lefts 100, 102 and 104
                // average to 102.
                float count = n;
                stable.add(new Tile(first.classId, first.label, first.shown, scoreSum / Math.max(1, n),
                        new RectF(leftSum / count, topSum / count, rightSum / count, bottomSum / count)));
            }
        }

        // 检测框开关打开时，把防抖后的检测框画到覆盖层上。
        if (showBoxes) {
            OverlayWindow boxOverlay = this.boxOverlay;
            if (boxOverlay != null && boxOverlay.visible) {
                RectLabelView view = boxOverlay.overlay;
                if (view != null) {
                    // The view gets a copy so later changes to stable do not reach the drawing
                    // list.
                    view.items = new ArrayList<>(stable);
                    view.postInvalidateOnAnimation();
                }
            }
        }

        // === 场景理解 ===
        GameSnapshot reading = sceneReader.analyzeMelds(stable, this.lastLaiziTile);

        // 锁定赖子时把快照里的赖子替换为锁定值；未锁定时跟随本帧识别结果。
        if (laiziLocked) {
            String locked = this.lastLaiziTile;
            // Rebuilds the snapshot with the locked code; every other field is copied from this
            // frame's reading.
            reading = new GameSnapshot(
                    reading.bzZone, reading.handTiles, reading.selfMelds,
                    reading.leftMelds, reading.acrossMelds, reading.rightMelds,
                    reading.leftKawa, reading.acrossKawa, reading.rightKawa,
                    reading.selfKawa, reading.regularCount,
                    locked == null ? "" : locked,
                    reading.reactActor, reading.reactTile, reading.bzActor, reading.bzTile);
        } else {
            // When not locked, this frame's detected laiziTile becomes lastLaiziTile, and that
            // value is passed into analyzeMelds on the next frame.
            String rl = reading.laiziTile;
            this.lastLaiziTile = rl == null ? "" : rl;
        }

        // === 副露登记表：待定区 3 帧确认 → 锁定；同框冲突 5 帧纠正；碰升加杠 ===
        MeldTracker registry = this.meldRegistry;
        List<MeldInfo> obs = reading.selfMelds;
        ArrayList<TileRecord> pending = registry.pending;
        HashMap<String, Map<String, Integer>> conflicts = registry.conflicts;
        ArrayDeque<ActorRecord> enlargedHistory = registry.enlargedHistory;
        LinkedHashMap<String, PendingMeld> lockedMelds = registry.locked;
        // Frame counter used to count pending hits at most once per frame and passed to
        // StaleEntryFilter through the registry.
        registry.frame += 1L;
        String enlargedTile = reading.reactTile;
        int enlargedActor = reading.reactActor;
        // Remembers up to 30 recent enlarged-tile sightings; the newest entries are used later to
        // break tile-vote ties for new melds.
        if (enlargedActor >= 0 && enlargedTile != null && !enlargedTile.isEmpty()) {
            enlargedHistory.addLast(new ActorRecord(enlargedActor, enlargedTile));
            while (enlargedHistory.size() > 30) {
                enlargedHistory.removeFirst();
            }
        }
        if (obs != null && !obs.isEmpty()) {
            for (MeldInfo meld : obs) {
                List<Tile> inner = meld.tiles;
                Tile marker = meld.tile;
                // Only peng and gang markers are processed; any other kind is blanked and skipped.
                String kind = meld.label.trim().toLowerCase();
                if (!"peng".equals(kind) && !"gang".equals(kind)) {
                    kind = "";
                }
                if (kind.isEmpty()) continue;
                RectF markerBox = marker.box();
                // A marker must overlap a registry box with IoU above 0.5 to count as the same
                // meld; the highest IoU wins.
                float bestPendingIou = 0.5F;
                float bestLockedIou = 0.5F;
                PendingMeld match = null;
                for (PendingMeld lm : lockedMelds.values()) {
                    float iou = MeldTracker.iou(markerBox, lm.marker.box());
                    if (iou > bestLockedIou) {
                        match = lm;
                        bestLockedIou = iou;
                    }
                }
                boolean isNew = match == null;

                // 框里识别到的牌投票决定副露的牌；平票时新副露参考放大牌历史，再参考置信度之和。
                String tile = "";
                if (inner != null && !inner.isEmpty()) {
                    Map<String, Integer> votes = new HashMap<>();
                    Map<String, Float> confidence = new HashMap<>();
                    for (Tile t : inner) {
                        String norm = MemberStatus.normalize(t.label);
                        if (norm != null && !isBlank(norm)) {
                            votes.merge(norm, 1, new SumOperator(0));
                            confidence.merge(norm, t.score, new SumOperator(1));
                        }
                    }
                    if (!votes.isEmpty()) {
                        if (votes.size() == 1) {
                            tile = votes.keySet().iterator().next();
                        } else {
                            List<Integer> sorted = new ArrayList<>(votes.values());
                            Collections.sort(sorted, Collections.reverseOrder());
                            int top = sorted.get(0);
                            int second = sorted.get(1);
                            String byVote = null;
                            // A clear winner needs at least two votes and strictly more than the
                            // runner-up: {5w:2, 6w:1} picks 5w, while {5w:1, 6w:1} is a tie.
                            if (top >= 2 && top > second) {
                                for (Map.Entry<String, Integer> entry : votes.entrySet()) {
                                    if (entry.getValue() == top) {
                                        byVote = entry.getKey();
                                        break;
                                    }
                                }
                            }
                            if (byVote != null) {
                                tile = byVote;
                            } else if (isNew) {
                                Set<String> candidates = votes.keySet();
                                String fromContext = null;
                                // Walks from newest to oldest, so the most recent enlarged tile
                                // among the candidates wins.
                                Iterator<ActorRecord> it = enlargedHistory.descendingIterator();
                                while (it.hasNext()) {
                                    ActorRecord record = it.next();
                                    if (candidates.contains(record.label())) {
                                        fromContext = record.label();
                                        break;
                                    }
                                }
                                if (fromContext != null) {
                                    Log.i("V3-meld", "破平票(放大牌上下文): 候选=" + votes.keySet() + " → " + fromContext);
                                    tile = fromContext;
                                } else {
                                    float best = -1.0F;
                                    float runnerUp = -1.0F;
                                    String byConfidence = null;
                                    for (Map.Entry<String, Float> entry : confidence.entrySet()) {
                                        float value = entry.getValue();
                                        if (value > best) {
                                            byConfidence = entry.getKey();
                                            runnerUp = best;
                                            best = value;
                                            continue;
                                        }
                                        if (value > runnerUp) {
                                            runnerUp = value;
                                        }
                                    }
                                    // The confidence winner must exceed the runner-up by more than
                                    // 5% when the runner-up is positive: 1.50 vs 1.45 fails (needs
                                    // > 1.5225), 1.60 vs 1.45 passes.
                                    if (byConfidence == null || !(runnerUp <= 0.0F) && !(best > runnerUp * 1.05F)) {
                                        byConfidence = null;
                                    }
                                    if (byConfidence != null) {
                                        Log.i("V3-meld", "破平票(置信度加权): 置信和=" + confidence + " → " + byConfidence);
                                        tile = byConfidence;
                                    }
                                }
                            }
                        }
                    }
                }
                if (tile.isEmpty()) continue;

                if (match != null) {
                    String lockedKind = match.kind;
                    String lockedTile = match.tile;
                    // A locked meld reading a different tile accumulates a conflict count per
                    // (locked tile, new tile) pair; the fifth such frame replaces the entry.
                    if (!lockedTile.equals(tile)) {
                        int hits = (Integer) conflicts.computeIfAbsent(lockedTile, k -> new HashMap<>())
                                .merge(tile, 1, new SumOperator(0));
                        if (hits >= 5) {
                            // The replacement kind comes from this frame's marker: peng becomes
                            // pon, gang becomes daiminkan, and it is re-keyed under the new tile.
                            String newKind = "peng".equals(kind) ? "pon" : "daiminkan";
                            int actor = registry.resolveActor(reading, tile);
                            lockedMelds.remove(lockedTile);
                            lockedMelds.put(tile, new PendingMeld(actor, newKind, tile, meld.tiles, meld.tile));
                            conflicts.remove(lockedTile);
                            Log.w("V3-meld", "纠正: " + lockedKind + "/" + lockedTile + " → " + newKind + "/" + tile
                                    + "（同框冲突 " + hits + " 帧达阈值）");
                            continue;
                        }
                        Log.w("V3-meld", "同框 tile 冲突 (" + hits + "/5)，已锁=" + lockedKind + "/" + lockedTile
                                + " 新识别=" + kind + "/" + tile + " 框=" + MeldTracker.formatBox(marker));
                        continue;
                    }
                    // A frame that agrees with the locked tile clears its pending conflict counts,
                    // so conflicts must come close together to reach five.
                    conflicts.remove(lockedTile);
                    // A locked pon whose box now reads gang is upgraded to kakan in place, keeping
                    // the original actor; the tile key is unchanged so put overwrites it.
                    if ("pon".equals(lockedKind) && "gang".equals(kind)) {
                        lockedMelds.put(tile, new PendingMeld(match.actor, "kakan", tile, meld.tiles, meld.tile));
                        Log.i("V3-meld", "升级: pon/" + tile + " → kakan/" + tile + " 来源="
                                + (match.actor >= 0 ? "actor=" + match.actor : "未知")
                                + " 框=" + MeldTracker.formatBox(marker));
                    }
                } else {
                    // Registry keys are tiles, so a second box reading an already-locked tile is
                    // ignored rather than creating a duplicate meld.
                    PendingMeld sameTile = lockedMelds.get(tile);
                    if (sameTile != null) {
                        Log.w("V3-meld", "同 tile 不同框，跳过 已锁=" + sameTile.kind + "/" + tile
                                + " 旧框=" + MeldTracker.formatBox(sameTile.marker)
                                + " 新框=" + MeldTracker.formatBox(marker));
                    } else {
                        RectF box = marker.box();
                        TileRecord candidate = null;
                        for (TileRecord pm : pending) {
                            float iou = MeldTracker.iou(box, pm.marker.box());
                            if (iou > bestPendingIou) {
                                candidate = pm;
                                bestPendingIou = iou;
                            }
                        }
                        if (candidate != null) {
                            if (candidate.tile.equals(tile)) {
                                // Hits rise at most once per registry frame even if several
                                // markers map to the same pending entry in one frame.
                                if (candidate.lastFrame != registry.frame) {
                                    candidate.hits++;
                                    candidate.lastFrame = registry.frame;
                                }
                                candidate.marker = marker;
                                // Third confirming frame: the pending entry is promoted into the
                                // locked map and removed from pending.
                                if (candidate.hits >= 3) {
                                    String newKind = "peng".equals(kind) ? "pon" : "daiminkan";
                                    int actor = registry.resolveActor(reading, tile);
                                    lockedMelds.put(tile, new PendingMeld(actor, newKind, tile, meld.tiles, meld.tile));
                                    pending.remove(candidate);
                                    StringBuilder sb = new StringBuilder("锁定 (3帧确认): ")
                                            .append(newKind).append("/").append(tile).append(" 来源=")
                                            .append(actor >= 0 ? "actor=" + actor : "未知")
                                            .append(" 框=").append(MeldTracker.formatBox(marker))
                                            .append(" 框里识别到=");
                                    String seen;
                                    if (inner != null && !inner.isEmpty()) {
                                        StringBuilder list = new StringBuilder("[");
                                        boolean firstItem = true;
                                        for (Tile t : inner) {
                                            if (!firstItem) list.append(",");
                                            list.append(t.label);
                                            firstItem = false;
                                        }
                                        seen = list.append("]").toString();
                                    } else {
                                        seen = "[]";
                                    }
                                    Log.i("V3-meld", sb.append(seen).toString());
                                }
                            } else {
                                Log.i("V3-meld", "pending 重置：框 " + MeldTracker.formatBox(marker) + " "
                                        + candidate.tile + "(" + candidate.hits + "帧) → " + tile);
                                candidate.tile = tile;
                                candidate.hits = 1;
                                candidate.lastFrame = registry.frame;
                                candidate.marker = marker;
                            }
                        } else {
                            TileRecord fresh = new TileRecord();
                            fresh.marker = marker;
                            fresh.tile = tile;
                            fresh.hits = 1;
                            fresh.lastFrame = registry.frame;
                            pending.add(fresh);
                            Log.i("V3-meld", "pending 新增: " + kind + "/" + tile + " 框="
                                    + MeldTracker.formatBox(marker) + "（1/3）");
                        }
                    }
                }
            }
        }
        // Prunes pending entries according to StaleEntryFilter after all markers of this frame are
        // applied.
        registry.pending.removeIf(new StaleEntryFilter(registry));

        List<MeldInfo> melds = this.meldRegistry.snapshot();
        // Downstream code sees the registry's locked melds in the selfMelds slot, not this
        // frame's raw melds. The diagnostics log below prints both counts for that reason.
        final GameSnapshot reportedSnap = cleanSelfHandByPendingMelds(new GameSnapshot(
                reading.bzZone,
                reading.handTiles,
                melds,
                reading.leftMelds,
                reading.acrossMelds,
                reading.rightMelds,
                reading.leftKawa,
                reading.acrossKawa,
                reading.rightKawa,
                reading.selfKawa,
                reading.regularCount,
                reading.laiziTile,
                reading.reactActor,
                reading.reactTile,
                reading.bzActor,
                reading.bzTile));
        // 缓存最新帧给「保存调试快照」用：帧的所有权转给缓存，下一帧再释放。
        synchronized (debugCacheLock) {
            // The previous cached frame is recycled here and bmp becomes the cache's; this is why
            // processFrame reports ownership handed off.
            if (latestFrameForDebug != null) latestFrameForDebug.recycle();
            latestFrameForDebug = bmp;
            latestRawDetections = rawT;
            latestStableDetections = stable;
            latestSnapshot = reportedSnap;
        }

        // 悬浮窗赖子标签显示当前赖子。
        if (this.overlayUI != null) {
            // Shows the snapshot's laizi label, or a dash when none is known, on the floating
            // window via the main thread.
            String mahjongText = reportedSnap.laiziTile.isEmpty() ? "—" : LabelUtils.tileLabel(reportedSnap.laiziTile);
            final FloatingWindow ui = this.overlayUI;
            ui.runOnMain(new StatusUpdateTask(ui, mahjongText, 0));
        }

        // === 触发器 ===
        SessionState trigger = this.trigger;
        CallPhase afterPon = CallPhase.AFTER_SELF_PON;
        CallPhase none = CallPhase.NONE;
        Pair<CallPhase, String> decision;
        // Ordered trigger checks; the first matching rule sets the phase and leaves the block, and
        // each rule calls remember before leaving.
        decide:
        {
            if (reportedSnap == null) {
                decision = new Pair<>(none, "空快照");
                break decide;
            }
            int seat = reportedSnap.reactActor;
            List<Tile> hand = reportedSnap.handTiles;
            String enlarged = reportedSnap.reactTile;
            int pondSize = reportedSnap.selfKawa.size();
            int lastPondSize = trigger.lastPondSize;
            int drop = lastPondSize - pondSize;
            // New game when the self pond drops by at least 4 to at most 1, e.g. 9 → 0; with the
            // initial lastPondSize of -1 the drop is negative and never matches.
            if (drop >= 4 && pondSize <= 1) {
                trigger.reset();
                trigger.lastPondSize = pondSize;
                trigger.remember(reportedSnap);
                decision = new Pair<>(none, "新局开始：本家牌池 " + lastPondSize + "→" + pondSize
                        + "（突降 " + drop + " 张）");
                break decide;
            }
            int handSize = hand.size();
            int meldCount = reportedSnap.selfMelds.size();
            // A reaction window needs an enlarged tile from seat 1–3 while the hand is not holding
            // a drawn tile: melds×3 + hand = 13, e.g. 1 meld and 10 tiles.
            if (seat >= 1 && seat <= 3 && enlarged != null && !enlarged.isEmpty() && meldCount * 3 + handSize == 13) {
                int same = 0;
                for (Tile t : hand) {
                    if (enlarged.equals(MemberStatus.normalize(t.label))) same++;
                }
                // Two matching tiles in hand allow pon; three also add a kan hint to the reason
                // text.
                if (same >= 2) {
                    trigger.remember(reportedSnap);
                    String kan = same >= 3 ? " 可杠" : "";
                    decision = new Pair<>(CallPhase.REACTION, "放大牌 " + enlarged + " 来自 actor=" + seat
                            + "，手中 " + same + " 张同牌 → 可碰" + kan);
                    break decide;
                }
            }
            // A newly locked kan-type meld sets awaitingKanDraw and records the hand size,
            // producing no phase until the replacement draw appears.
            if (meldCount > trigger.lastMeldCount) {
                String lastKind = "";
                List<MeldInfo> current = reportedSnap.selfMelds;
                if (!current.isEmpty()) lastKind = current.get(current.size() - 1).label;
                if ("daiminkan".equals(lastKind) || "kakan".equals(lastKind) || "ankan".equals(lastKind)
                        || "gang".equals(lastKind)) {
                    trigger.awaitingKanDraw = true;
                    trigger.handSizeAtKan = handSize;
                    trigger.remember(reportedSnap);
                    decision = new Pair<>(none, "本家杠成立，等补摸");
                    break decide;
                }
            }
            // The replacement draw is seen when the hand grows by exactly one to the full size 14
            // − 3×melds.
            if (trigger.awaitingKanDraw && handSize == trigger.handSizeAtKan + 1 && handSize == 14 - meldCount * 3) {
                trigger.awaitingKanDraw = false;
                trigger.remember(reportedSnap);
                decision = new Pair<>(CallPhase.AFTER_SELF_KAN, "本家杠后补摸完成");
                break decide;
            }
            if (meldCount > trigger.lastMeldCount) {
                String lastKind = "";
                List<MeldInfo> current = reportedSnap.selfMelds;
                if (!current.isEmpty()) lastKind = current.get(current.size() - 1).label;
                if ("pon".equals(lastKind) || "peng".equals(lastKind)) {
                    int lastHand = trigger.lastHandSize;
                    // A pon is accepted only if the hand shrank by exactly two, e.g. 13 → 11 with
                    // one meld; the size is kept so later frames stay in the after-pon phase.
                    if (lastHand >= 0 && handSize == lastHand - 2) {
                        trigger.afterPon = true;
                        trigger.handSizeAfterPon = handSize;
                        trigger.remember(reportedSnap);
                        decision = new Pair<>(afterPon, "本家刚碰完");
                        break decide;
                    }
                }
            }
            // Draw detection: the highlighted tile is in the left neighbour's pond and the hand
            // grew by one since the remembered size.
            if (reportedSnap.bzZone == Zone.LEFT_KAWA && trigger.lastHandSize >= 0
                    && handSize == trigger.lastHandSize + 1) {
                trigger.remember(reportedSnap);
                decision = new Pair<>(CallPhase.DRAW, "上家牌池有 bz 且本家手牌多 1");
                break decide;
            }
            // After a pon the phase persists while the hand size is unchanged; any change clears
            // the flag and falls through.
            if (trigger.afterPon) {
                if (handSize == trigger.handSizeAfterPon) {
                    trigger.remember(reportedSnap);
                    decision = new Pair<>(afterPon, "碰后待打牌");
                    break decide;
                }
                trigger.afterPon = false;
            }
            // Ready to discard when the hand is full for the meld count: 14 with no melds, down to
            // 2 with four melds.
            if (meldCount >= 0 && meldCount <= 4 && handSize == 14 - meldCount * 3) {
                trigger.remember(reportedSnap);
                decision = new Pair<>(CallPhase.READY_TO_DISCARD,
                        "合法待出牌：手牌=" + handSize + " 副露=" + meldCount);
            } else {
                trigger.remember(reportedSnap);
                decision = new Pair<>(none, "无触发条件");
            }
        }
        CallPhase phase = decision.first;
        String reason = decision.second;
        // Runs before the validity key is computed so the drawn-tile value sent with the request
        // matches this frame.
        updateLastSelfTsumoByDiff(reportedSnap);
        // Any change in phase or in the snapshot fields that describePayload includes changes this
        // key, which invalidates older advice and in-flight reactions.
        currentValidityKey = CoreUtils.describePayload(phase, reportedSnap);

        // === 新局开始：清空副露登记表与自动点击状态，避免上一局残留 ===
        if (reason.startsWith("新局开始")) {
            this.meldRegistry.clear();
            currentLastSelfTsumo = "";
            prevSelfHandSortedSatori = null;
            prevSelfMeldsCount = -1;
            autoTapPending = null;
            reactPending = null;
            reactCandidateVk = "";
            autoTapCooldownUntilMs = 0L;
            autoAdvice = null;
            // 手动锁定的赖子跨局保留；未锁定时清空，让下一局自动识别接管。
            if (laiziLocked) {
                Log.i("V3-laizi-lock", "新局开始，保留用户手动锁定的赖子 " + this.lastLaiziTile);
            } else {
                this.lastLaiziTile = "";
            }
            Log.i("V3-meld", "登记表已清空（新局）");
        }

        // Auto taps are driven every frame, even on frames where the stuck-meld healer clears the
        // registry.
        driveAutoTap(reportedSnap, stable);

        // A healing frame skips the diagnostic log and the advice request, because its melds were
        // just discarded.
        if (!healStuckMeldsIfNeeded(reportedSnap)) {
            if (++diagCounter >= 4) {
                diagCounter = 0;
                Log.i("V3-frame", new StringBuilder("det=").append(stable.size())
                        .append(" selfHand=").append(reportedSnap.handTiles.size())
                        .append(" selfMelds(锁定)=").append(reportedSnap.selfMelds.size())
                        .append(" selfMelds(本帧)=").append(reading.selfMelds.size())
                        .append(" bzZone=").append(reportedSnap.bzZone)
                        .append(" enlarged=").append(reportedSnap.reactActor >= 0
                                ? reportedSnap.reactTile + "@actor" + reportedSnap.reactActor : "无")
                        .append(" bz路=").append(reportedSnap.bzActor >= 0
                                ? (reportedSnap.bzTile.isEmpty() ? "?" : reportedSnap.bzTile) + "@actor" + reportedSnap.bzActor
                                : "无")
                        .append(" laizi=").append(reportedSnap.laiziTile)
                        .append(" total=").append(reportedSnap.regularCount)
                        .append(" trigger=").append(phase).append(" (").append(reason).append(")").toString());
            }
            if (phase != CallPhase.NONE) {
                Log.i("V3-trigger", "phase=" + phase + " reason=" + reason);
                // A request is issued on every frame whose phase is not NONE, using this frame's
                // snapshot and drawn-tile value.
                adviceClient.requestAdvice(phase, reportedSnap, currentLastSelfTsumo);
            }
        }
        // Reached on every path that does not throw, since the frame was stored in the debug cache
        // above.
        return true;
    }

    /** 从手牌里剔除中心落在已锁定副露标记框内的牌。 */
    private GameSnapshot cleanSelfHandByPendingMelds(GameSnapshot snapshot) {
        // Returns the input unchanged when there are no melds, no hand tiles, no usable marker
        // boxes, or nothing to remove.
        if (snapshot == null || snapshot.selfMelds == null
                || snapshot.selfMelds.isEmpty()
                || snapshot.handTiles == null
                || snapshot.handTiles.isEmpty()) {
            return snapshot;
        }
        List<RectF> meldBoxes = new ArrayList<>();
        for (MeldInfo meld : snapshot.selfMelds) {
            if (meld == null || meld.tile == null) continue;
            meldBoxes.add(meld.tile.box());
        }
        if (meldBoxes.isEmpty()) return snapshot;

        List<Tile> cleaned = new ArrayList<>();
        int removed = 0;
        outer:
        for (Tile hand : snapshot.handTiles) {
            RectF b = hand.box();
            // A hand tile is dropped when its centre lies inside any marker box, e.g. centre (610,
            // 1820) inside a marker spanning 580–700 × 1760–1880.
            float cx = b.centerX();
            float cy = b.centerY();
            for (RectF mb : meldBoxes) {
                if (mb.contains(cx, cy)) {
                    removed++;
                    continue outer;
                }
            }
            cleaned.add(hand);
        }
        if (removed <= 0) return snapshot;

        Log.i("V3-frame", "方向乙清洗：从 selfHand 排除 " + removed + " 张落在锁定副露 marker 内的物理牌");
        return new GameSnapshot(
                snapshot.bzZone,
                cleaned,
                snapshot.selfMelds,
                snapshot.leftMelds,
                snapshot.acrossMelds,
                snapshot.rightMelds,
                snapshot.leftKawa,
                snapshot.acrossKawa,
                snapshot.rightKawa,
                snapshot.selfKawa,
                snapshot.regularCount,
                snapshot.laiziTile,
                snapshot.reactActor,
                snapshot.reactTile,
                snapshot.bzActor,
                snapshot.bzTile);
    }

    /** 建议动作对应的反应按钮；非反应动作返回 null。 */
    private static CallType reactionButtonForAction(String action) {
        // Maps the normalized action to a reaction button: the kan variants share KAN, and ron,
        // win and tsumo share WIN.
        switch (MemberStatus.normalizeAction(action)) {
            case "daiminkan":
            case "kan":
            case "ankan":
            case "kakan":
                return CallType.KAN;
            case "pon":
                return CallType.PON;
            case "ron":
            case "win":
            case "tsumo":
                return CallType.WIN;
            case "pass":
                return CallType.PASS;
            default:
                return null;
        }
    }

    private void recordAutoDiscardAdvice(String advice, CallPhase phase, String vk, String handKey) {
        if (advice == null) advice = "";
        if (vk == null) vk = "";
        if (handKey == null) handKey = "";
        // Replaces any earlier advice; the auto-tap code matches it against the current validity
        // key and sorted hand before acting.
        autoAdvice = new AutoAdvice(advice, phase, vk, handKey);
    }

    /**
     * 刷新界面：清空副露登记表、触发器记忆、建议缓存与自动点击状态，下一帧从当前画面重建。
     * 主线程（赖子框的刷新按钮、重新加载方案）调用时先等正在处理的一帧结束。
     * @param fromService true 时不弹 toast
     */
    private synchronized void refreshScene(boolean fromService) {
        // Synchronized with processFrame, so a main-thread caller waits until the frame in
        // progress finishes before clearing state.
        MeldTracker meldRegistry = this.meldRegistry;
        if (meldRegistry != null) meldRegistry.clear();
        SessionState trigger = this.trigger;
        if (trigger != null) trigger.reset();
        CloudAdvisor adviceClient = this.adviceClient;
        if (adviceClient != null) adviceClient.reset();
        currentValidityKey = "";
        currentLastSelfTsumo = "";
        prevSelfHandSortedSatori = null;
        prevSelfMeldsCount = -1;
        autoTapPending = null;
        reactPending = null;
        reactCandidateVk = "";
        autoTapCooldownUntilMs = 0L;
        autoAdvice = null;
        // 手动锁定时保留赖子，不锁定时清空以允许自动识别接管。
        if (!laiziLocked) lastLaiziTile = "";
        Log.i("V3-frame", "用户手动刷新界面：清空副露登记表 + 触发器记忆" + (laiziLocked ? "（赖子锁定保留）" : "（赖子记忆已清）"));
        if (!fromService) Toast.makeText(this,
                laiziLocked ? "已刷新，赖子锁定保留" : "已刷新，下一帧重新识别", Toast.LENGTH_SHORT).show();
    }

    private void reloadProfile() {
        // Does nothing before startPipeline has created the scene reader or after the pipeline
        // stops.
        if (!running || sceneReader == null) {
            Log.i("V3-frame", "reloadProfile：pipeline 未运行，跳过");
            return;
        }
        TableState loaded = TableState.load(this);
        profile = loaded;
        // Unlike applyNewProfile, the existing scene reader is kept and only its region source is
        // swapped.
        sceneReader.regionResolver = loaded;
        // 切换方案时清除赖子锁定。
        laiziLocked = false;
        lastLaiziTile = "";
        refreshScene(false);
        if (this.overlayUI != null) {
            final FloatingWindow ui = this.overlayUI;
            if (loaded.isComplete() && loaded.hasLaizi()) {
                ui.runOnMain(new AdviceStatusTask(ui, 0));
            } else {
                ui.runOnMain(new StatusUpdateTask(ui, "未校准", 1));
            }
        }
        Log.i("V3-frame", "已切换校准方案并清空累计状态");
    }

    /**
     * The status shows the ready state only for a complete profile with a laizi; otherwise the
     * uncalibrated label is shown.
     */
    private void resumeAfterCalibration() {
        if (this.overlayUI != null) {
            final FloatingWindow ui = this.overlayUI;
            if (profile.isComplete() && profile.hasLaizi()) {
                ui.runOnMain(new AdviceStatusTask(ui, 0));
            } else {
                ui.runOnMain(new StatusUpdateTask(ui, "未校准", 1));
            }
        }
        paused = false;
    }

    /** 在后台线程保存调试快照；结果以 toast 反馈。 */
    private void saveDebugSnapshot() {
        // Saving runs on its own thread so file I/O and PNG encoding stay off both the main and
        // frame threads.
        new Thread(new ServiceCommandTask(this, 5), "v3-debug-save").start();
    }

    /**
     * Result toasts are posted to the main handler because this runs on the save thread.
     */
    private void proceedDebugSave() {
            try {
                doSaveDebug();
                mainHandler.post(new ServiceCommandTask(this, 6));
            } catch (Throwable e) {
                Log.e("V3-debug", "保存调试快照失败：" + e.getMessage(), e);
                mainHandler.post(new ServiceErrorTask(this, e, 1));
            }
    }

    private void doSaveDebug() throws IOException {
        Bitmap frame;
        List<Tile> raw;
        List<Tile> stable;
        GameSnapshot snap;
        // The bitmap is copied under the lock, so the frame loop can recycle the cached original
        // while the copy is written.
        synchronized (debugCacheLock) {
            if (latestFrameForDebug == null) {
                frame = null;
            } else {
                frame = latestFrameForDebug.copy(latestFrameForDebug.getConfig(), false);
            }
            raw = latestRawDetections;
            stable = latestStableDetections;
            snap = latestSnapshot;
        }
        if (frame == null) {
            // Fails until at least one frame has been processed, which the caller turns into an
            // error toast.
            throw new IOException("还没有可用的帧");
        }

        File baseDir = new File(getExternalFilesDir(null), "v3-debug");
        //noinspection ResultOfMethodCallIgnored
        baseDir.mkdirs();
        // One folder per second; two saves within the same second write into the same folder.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = new File(baseDir, ts);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // 1. 原图 PNG（无损）
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The copy made above is owned here and recycled once the PNG is written.
        frame.recycle();

        // 2. 原始 / 防抖后检测结果
        writeText(new File(dir, "detections_raw.txt"), formatDetections(raw));
        writeText(new File(dir, "detections_stable.txt"), formatDetections(stable));

        // 3. 场景快照
        writeText(new File(dir, "snapshot.txt"), formatSnapshot(snap));

        // 4. 副露登记表
        MeldTracker meldRegistry = this.meldRegistry;
        writeText(new File(dir, "registry.txt"),
                meldRegistry == null ? "(空)" : formatRegistry(meldRegistry.snapshot()));

        // 5-6. 最近一次建议请求与响应
        CloudAdvisor adviceClient = this.adviceClient;
        // Writes the advisor's pendingTag and pendingNote fields as the last request and response,
        // or empty text without an advisor.
        writeText(new File(dir, "last_payload.json"),
                adviceClient == null ? "" : adviceClient.pendingTag);
        CloudAdvisor adviceClient1 = this.adviceClient;
        writeText(new File(dir, "last_response.txt"),
                adviceClient1 == null ? "" : adviceClient1.pendingNote);

        // 7. 校准方案
        try {
            TableState profile = this.profile;
            // Serialization errors are swallowed so the other dumps are still kept.
            writeText(new File(dir, "zone_profile.json"),
                    profile == null ? "" : profile.toJson().toString(2));
        } catch (Throwable ignore) { }

        Log.i("V3-debug", "已保存调试快照到 " + dir.getAbsolutePath());
    }

    // ================= 自动出牌 + 自动反应驱动 =================

    private void driveAutoTap(GameSnapshot snap, List<Tile> tiles) {
        // Preferences are read on every frame, so toggling either switch takes effect on the next
        // frame and drops that kind of in-flight action.
        boolean autoDiscard = MemberStatus.prefs(this).getBoolean("auto_discard", false);
        boolean autoReact = MemberStatus.prefs(this).getBoolean("auto_react", false);
        if (!autoDiscard) autoTapPending = null;
        if (!autoReact) reactPending = null;
        if (!autoDiscard && !autoReact) return;
        // Without a ready tap service all in-flight state is dropped and nothing new starts.
        if (!AutoTapService.isReady()) {
            autoTapPending = null;
            reactPending = null;
            return;
        }
        // Priority: an in-flight discard, then an in-flight reaction, then a new reaction, and a
        // new discard only when no reaction fired this frame.
        if (autoDiscard && autoTapPending != null) {
            driveExistingTap(autoTapPending, snap, tiles);
            return;
        }
        if (autoReact && reactPending != null) {
            driveExistingReact(snap);
            return;
        }
        if ((!autoReact || !tryAutoReact(snap)) && autoDiscard) {
            tryInitiateAutoDiscard(snap);
        }
    }

    /** 在飞的自动反应：vk 变化视为窗口已关；超时放弃；否则按间隔重试点击。 */
    private void driveExistingReact(GameSnapshot snap) {
        PendingReact p = reactPending;
        if (p == null) return;
        long now = System.currentTimeMillis();
        // A changed validity key means the reaction window closed, taken as done, and starts the
        // 1.8 s cooldown.
        if (!p.validityKey.equals(currentValidityKey)) {
            Log.i("V3-autotap", "自动反应窗口已关：「" + p.type.label + "」（点了 " + p.tapCount + " 次）");
            reactPending = null;
            reactCandidateVk = "";
            autoTapCooldownUntilMs = now + AUTO_REACT_COOLDOWN_MS;
            return;
        }
        if (now - p.startMs > AUTO_TAP_GIVEUP_MS) {
            Log.w("V3-autotap", "自动反应未生效放弃：「" + p.type.label
                    + "」（点了 " + p.tapCount + " 次仍未关窗）");
            reactPending = null;
            reactCandidateVk = "";
            autoTapCooldownUntilMs = now + AUTO_TAP_RETRY_COOLDOWN_MS;
            return;
        }
        // With a 750 ms gap, taps land at about 0, 750, 1500 and 2250 ms before the 2600 ms
        // give-up ends the attempt.
        if (now - p.lastTapMs >= AUTO_REACT_RETRY_GAP_MS) {
            // Each retry adds up to ±12 px of fresh jitter around the stored button point.
            float x = jitter(p.x, 12.0f);
            float y = jitter(p.y, 12.0f);
            p.tapCount++;
            p.lastTapMs = now;
            Log.i("V3-autotap", "自动反应重试点「" + p.type.label + "」第 " + p.tapCount + " 次");
            mainHandler.post(new ServiceActionTask(x, y, 2));
        }
    }

    /** 在飞的自动出牌：手牌减少且列里找不到该牌即完成；超时放弃；否则点第二次（打出）。 */
    private void driveExistingTap(PendingTap pending, GameSnapshot snap, List<Tile> tiles) {
        long now = System.currentTimeMillis();
        Tile found = findTileInColumn(tiles, pending);
        // Completion needs both a smaller hand than the baseline and no matching tile left in the
        // tapped column.
        boolean handShrank = snap.handTiles.size() < pending.baseline;
        if (found == null && handShrank) {
            Log.i("V3-autotap", "自动出牌完成：" + pending.tile + " 已打出（手牌 "
                    + pending.baseline + "→" + snap.handTiles.size() + "）");
            autoTapPending = null;
            autoTapCooldownUntilMs = now + AUTO_TAP_SUCCESS_COOLDOWN_MS;
            return;
        }
        if (now - pending.firstTapMs > AUTO_TAP_GIVEUP_MS) {
            Log.w("V3-autotap", "自动出牌未生效放弃：" + pending.tile + "（点了 " + pending.tapCount
                    + " 次仍未减少手牌）");
            autoTapPending = null;
            autoTapCooldownUntilMs = now + AUTO_TAP_RETRY_COOLDOWN_MS;
            return;
        }
        // At most one second tap, on the raised tile's current centre, at least 480 ms after the
        // selecting tap.
        if (found != null && pending.tapCount < 2 && now - pending.lastTapMs >= AUTO_TAP_SECOND_GAP_MS) {
            RectF b = found.box();
            float tx = jitter(b.centerX(), pending.width * 0.18f);
            float ty = jitter(b.centerY(), pending.height * 0.18f);
            pending.tapCount = 2;
            pending.lastTapMs = now;
            Log.i("V3-autotap", "自动出牌：第2次点击(打出) (" + (int) tx + "," + (int) ty + ")");
            mainHandler.post(new ServiceActionTask(tx, ty, 3));
        }
    }

    /** 自动出牌首击：建议为打牌、key 与手牌未变、不在冷却期时点选中该牌。 */
    private void tryInitiateAutoDiscard(GameSnapshot snap) {
        // Each check below returns quietly, so a blocked discard is simply retried on the next
        // frame.
        if (!AutoTapService.isReady()) return;
        AutoAdvice a = autoAdvice;
        if (a == null || a.action.isEmpty()) return;
        String advice = a.action;
        String vk = a.validityKey;
        CallPhase phase = a.phase;
        if (!vk.equals(currentValidityKey)) return;
        // The advice must have been computed for exactly the current sorted hand, or it is not
        // acted on.
        if (!a.handKey.equals(snap.joinSortedTiles())) return;
        if (System.currentTimeMillis() < autoTapCooldownUntilMs) return;
        // Reaction-phase advice never triggers a discard, even if its action reads as discard.
        if (phase == CallPhase.REACTION) return;
        if (!"discard".equals(MemberStatus.normalizeAction(advice))) return;
        String target = MemberStatus.normalize(advice);
        if (target == null || isBlank(target)) return;
        if (!screenSizeStillValid()) {
            Log.w("V3-autotap", "屏幕尺寸已变，放弃自动出牌（回退只显示）");
            return;
        }
        Tile best = findSelfHandTile(snap, target);
        if (best == null) {
            long now = System.currentTimeMillis();
            if (now - autoDiscardNotFoundLogMs > 2000) {
                autoDiscardNotFoundLogMs = now;
                Log.i("V3-autotap", "建议打 " + target + " 但本帧手牌里没找到，等下一帧重试");
            }
            return;
        }
        RectF b = best.box();
        float centerX = b.centerX();
        float centerY = b.centerY();
        float width = b.width();
        float height = b.height();
        // The hand size before the tap is the baseline that driveExistingTap compares against.
        int baseline = snap.handTiles.size();
        PendingTap p = new PendingTap(target, centerX, centerY, width, height, baseline);
        p.firstTapMs = System.currentTimeMillis();
        p.lastTapMs = p.firstTapMs;
        p.tapCount = 1;
        autoTapPending = p;
        float tx = jitter(centerX, width * 0.18f);
        float ty = jitter(centerY, height * 0.18f);
        Log.i("V3-autotap", "自动出牌：建议打 " + target + "，第1次点击(选中) (" + (int) tx + "," + (int) ty
                + ") 手牌基线=" + baseline);
        // The first tap only selects the tile; the discarding second tap comes from
        // driveExistingTap on a later frame.
        mainHandler.post(new ServiceActionTask(tx, ty, 0));
    }

    /** 自动反应首击：反应建议有效且 vk 稳定足够久后，点校准方案里标注的反应按钮。 */
    private boolean tryAutoReact(GameSnapshot snap) {
        AutoAdvice a = autoAdvice;
        if (a == null || a.action.isEmpty()) return false;
        CallType type = reactionButtonForAction(a.action);
        if (type == null) return false;
        if (!a.validityKey.equals(currentValidityKey)) return false;
        if (!a.handKey.equals(snap.joinSortedTiles())) return false;
        long now = System.currentTimeMillis();
        if (now < autoTapCooldownUntilMs) return false;
        // The first frame with a new key only starts the stability timer, so the earliest tap
        // comes on a later frame at least 600 ms on.
        if (!a.validityKey.equals(reactCandidateVk)) {
            reactCandidateVk = a.validityKey;
            reactCandidateSinceMs = now;
            return false;
        }
        if (now - reactCandidateSinceMs < AUTO_REACT_MIN_STABLE_MS) return false;
        if (!screenSizeStillValid()) {
            Log.w("V3-autotap", "屏幕尺寸已变，放弃自动反应");
            return false;
        }
        TableState profile = this.profile;
        PointF react = null;
        if (profile != null) {
            // Button positions come from the profile's actions map by CallType and are copied so
            // the stored point cannot change.
            PointF point = profile.actions.get(type);
            if (point != null) react = new PointF(point.x, point.y);
        }
        if (react != null) {
            float rx = jitter(react.x, 12.0f);
            float ry = jitter(react.y, 12.0f);
            // The pending reaction stores the unjittered point, so every retry jitters from the
            // calibrated centre.
            reactPending = new PendingReact(a.validityKey, type, react.x, react.y, now);
            Log.i("V3-autotap", "自动反应：点「" + type.label + "」按钮 (" + (int) rx + "," + (int) ry
                    + ") action=" + a.action);
            mainHandler.post(new ServiceActionTask(rx, ry, 1));
            return true;
        }
        if (now - autoReactNoPointLogMs > 3000) {
            autoReactNoPointLogMs = now;
            Log.i("V3-autotap", "反应建议「" + type.label + "」但当前校准方案没标该按钮位置 → 跳过（去校准补标反应按钮点）");
        }
        return false;
    }

    /** 在 [center - maxPx, center + maxPx] 内均匀抖动；maxPx ≤ 0 时不抖。 */
    private static float jitter(float center, float maxPx) {
        // Example: centre 100 with maxPx 12 and r = 0.5 gives 106; r is drawn from [-1, 1).
        if (maxPx <= 0) return center;
        double r = AUTO_TAP_RANDOM.nextDouble() * 2.0 - 1.0;
        return center + (float) (r * maxPx);
    }

    /** 录屏时的屏幕尺寸是否仍与当前一致（旋转后坐标失效）；无法判断时视为有效。 */
    private boolean screenSizeStillValid() {
        ScreenCapture capture = this.screenCapture;
        // Without a capture there is no reference size and taps are refused; errors and a missing
        // WindowManager count as valid.
        if (capture == null) return false;
        try {
            WindowManager wm = getSystemService(WindowManager.class);
            if (wm == null) return true;
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(metrics);
            // Rotation swaps width and height, so calibrated coordinates stop matching and
            // automatic taps are skipped.
            return metrics.widthPixels == capture.width && metrics.heightPixels == capture.height;
        } catch (Throwable t) {
            return true;
        }
    }

    private void showLaiziChooser() {
        // The lock state is read now and passed with the posted task, so the dialog shows the
        // state at request time.
        boolean locked = this.laiziLocked;
        mainHandler.post(new BooleanServiceTask(this, locked, 0));
    }

    private void startCalibration(boolean laiziOnly) {
        // A second request while calibration is already open is ignored.
        if (calibrationOverlay != null) return;
        // Inference pauses before the overlay is posted, so no frame is processed while the
        // overlay is shown.
        paused = true;
        mainHandler.post(new BooleanServiceTask(this, laiziOnly, 1));
    }

    private void toggleOverlay() {
        showBoxes = !showBoxes;
        // The static mirror lets isShowingBoxes report the state to code without a service
        // reference.
        SHOWING_BOXES = showBoxes;
        if (showBoxes) {
            if (boxOverlay == null) boxOverlay = new OverlayWindow(this);
            mainHandler.post(new ServiceCommandTask(this, 7));
        } else {
            mainHandler.post(new ServiceCommandTask(this, 8));
        }
    }

    private void showBoxOverlay() {
        // A fresh view is created for each show; the window is full-screen and not touchable, so
        // touches pass through to the screen below.
        if (boxOverlay == null || boxOverlay.visible) return;
        // 每次新建 view，不复用已移除的实例。
        boxOverlay.overlay = new RectLabelView(boxOverlay.context);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        try {
            // On failure visible stays false, so processFrame does not draw and the next show
            // tries again.
            boxOverlay.windowManager.addView(boxOverlay.overlay, lp);
            boxOverlay.visible = true;
        } catch (Throwable t) {
            Log.e("BoxOverlay", "添加失败：" + t.getMessage());
        }
    }

    private void hideBoxOverlay() {
        // Removal errors are ignored, but the visible flag and view are reset regardless.
        if (boxOverlay == null || !boxOverlay.visible || boxOverlay.overlay == null) return;
        try {
            boxOverlay.windowManager.removeViewImmediate(boxOverlay.overlay);
        } catch (Throwable ignore) {
        }
        boxOverlay.visible = false;
        boxOverlay.overlay = null;
    }

    /** 手牌 + 3×副露 > 14 连续 10 帧 → 清空副露登记表（等效刷新界面）。 */
    private boolean healStuckMeldsIfNeeded(GameSnapshot snap) {
        int h = snap.handTiles.size();
        int m = snap.selfMelds.size();
        // Stuck means too many tiles for the meld count, e.g. hand 12 with 1 meld gives 15 > 14;
        // any healthy frame resets the count.
        boolean stuck = m > 0 && (h + m * 3) > 14;
        if (stuck) meldStuckFrames++; else meldStuckFrames = 0;
        // Ten consecutive stuck frames, about 2.5 s at 250 ms, clear the registry and the advisor
        // but leave the trigger memory intact.
        if (meldStuckFrames < 10) return false;
        Log.w("V3-meld", "自愈：手牌+3×副露=" + (h + m * 3) + " >14 持续 " + meldStuckFrames
                + " 帧（手牌=" + h + " 副露=" + m + "）→ 自动清空登记表（等效刷新界面）");
        meldRegistry.clear();
        CloudAdvisor adviceClient = this.adviceClient;
        if (adviceClient != null) adviceClient.reset();
        meldStuckFrames = 0;
        return true;
    }

    /** 与上一帧手牌做差分：多出一张即为刚摸到的牌；少一张且副露未变即本家刚出牌。 */
    private void updateLastSelfTsumoByDiff(GameSnapshot snap) {
        // Builds the sorted normalized hand, skipping blank labels, as the multiset to compare
        // with the previous frame.
        List<String> hand = new ArrayList<>();
        for (Tile t : snap.handTiles) {
            String s = MemberStatus.normalize(t.label);
            if (s != null && !isBlank(s)) {
                hand.add(s);
            }
        }
        Collections.sort(hand);
        int meldCount = snap.selfMelds.size();
        if (prevSelfHandSortedSatori != null) {
            List<String> added = new ArrayList<>(hand);
            List<String> removed = new ArrayList<>(prevSelfHandSortedSatori);
            // Multiset difference: each previous tile found in the current hand is removed from
            // both lists, e.g. [1w,2w,3w] → [1w,2w,3w,5t] leaves added [5t] and removed [].
            for (String s : new ArrayList<>(prevSelfHandSortedSatori)) {
                if (added.remove(s)) {
                    removed.remove(s);
                }
            }
            boolean sameMelds = prevSelfMeldsCount == meldCount;
            // One tile added and none removed is a draw; one removed with an unchanged meld count
            // is a discard and switches the window to waiting.
            if (added.size() == 1 && removed.isEmpty()) {
                currentLastSelfTsumo = added.get(0);
            } else if (added.isEmpty() && removed.size() == 1 && sameMelds) {
                currentLastSelfTsumo = "";
                final FloatingWindow ui = this.overlayUI;
                if (ui != null) {
                    ui.runOnMain(new AdviceStatusTask(ui, 0));
                }
                Log.i("V3-trigger", "本家刚出牌（手牌少 1 张：" + removed.get(0) + "），悬浮窗切为等待");
            } else if (added.isEmpty() && !removed.isEmpty()) {
                currentLastSelfTsumo = "";
            } else if (added.size() == 1 && !removed.isEmpty()) {
                currentLastSelfTsumo = added.get(0);
            }
        }
        // The current hand and meld count become the baseline even when no case matched.
        prevSelfHandSortedSatori = hand;
        prevSelfMeldsCount = meldCount;
    }

    private static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Text is written as UTF-8, and null text produces an empty file.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String formatRegistry(List<MeldInfo> list) {
        // One line per locked meld with its kind and the formatted tiles seen inside its box.
        if (list == null || list.isEmpty()) return "(空)";
        StringBuilder sb = new StringBuilder();
        for (MeldInfo m : list) {
            sb.append("kind=").append(m.label)
              .append(" 框里=").append(formatDetections(m.tiles)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Dumps the snapshot section by section; reactActor below zero prints no enlarged tile.
     */
    private static String formatSnapshot(GameSnapshot snap) {
        if (snap == null) return "(空)";
        int seat = snap.reactActor;
        List<MeldInfo> discardMelds = snap.selfMelds;
        StringBuilder sb = new StringBuilder();
        sb.append("本家手牌: ").append(formatDetections(snap.handTiles)).append("\n")
                .append("本家副露: ").append(discardMelds.size()).append(" 组\n");
        for (MeldInfo m : discardMelds) {
            sb.append("  kind=").append(m.label)
                    .append(" 框里识别到 ").append(m.tiles.size()).append(" 张牌\n")
                    .append(formatDetections(m.tiles));
        }
        sb.append("\n本家牌池: ").append(formatDetections(snap.selfKawa))
                .append("\n上家牌池: ").append(formatDetections(snap.leftKawa))
                .append("\n对家牌池: ").append(formatDetections(snap.acrossKawa))
                .append("\n下家牌池: ").append(formatDetections(snap.rightKawa))
                .append("\n赖子: ").append(snap.laiziTile)
                .append("\nbz 区: ").append(snap.bzZone)
                .append("\n放大牌: ").append(seat >= 0 ? snap.reactTile + " (actor=" + seat + ")" : "无")
                .append("\n桌面总牌数: ").append(snap.regularCount)
                .append("\n");
        return sb.toString();
    }

    /** 帧循环，在帧线程上运行。 */
    private void frameLoop() {
        // Exits without rescheduling once running is false, which ends the loop after
        // stopPipeline.
        if (!running) return;
        long start = System.currentTimeMillis();
        try {
            // 校准中或未校准：跳过推理，但仍要安排下一帧，否则校准完成后不会恢复。
            if (!paused && profile.isComplete() && profile.hasLaizi()) {
                Bitmap bmp = screenCapture.captureBitmap();
                if (bmp != null) {
                    boolean handedOff = false;
                    try {
                        handedOff = processFrame(bmp);
                    } finally {
                        // 未转交给调试缓存（含异常路径）时在这里回收。
                        if (!handedOff) bmp.recycle();
                    }
                }
            }
        } catch (Throwable t) {
            // Any frame error is logged and swallowed so the loop keeps rescheduling.
            Log.e("AssistantService", "帧处理异常：" + t.getMessage(), t);
        }

        long elapsed = System.currentTimeMillis() - start;
        long wait = Math.max(0, FRAME_INTERVAL_MS - elapsed);
        if (running) {
            frameHandler.postDelayed(new ServiceCommandTask(this, 4), wait);
        }
    }

    private void startForegroundForProjection() {
        // From API 29 a media-projection foreground type must be declared to start foreground
        // capture; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void startPipeline(int resultCode, Intent data, String modelKey) {
        // A second START while running is ignored, keeping the existing capture and model.
        if (running) return;
        profile = TableState.load(this);
        try {
            detector = new YoloDetector(this, modelKey);
        } catch (Throwable e) {
            // A model load failure shows an error on the main thread and stops the service before
            // anything else is created.
            Log.e("AssistantService", "本地模型加载失败：" + e.getMessage());
            mainHandler.post(new ServiceErrorTask(this, e, 0));
            stopSelf();
            return;
        }

        stabilizer = new TurnHistory();
        sceneReader = new MeldDetector(profile);
        SessionState state = new SessionState();
        // -1 sizes mean nothing remembered, so the size-delta rules cannot fire on the first
        // frame.
        state.lastHandSize = -1;
        state.lastMeldCount = 0;
        state.lastPondSize = -1;
        state.awaitingKanDraw = false;
        state.handSizeAtKan = 0;
        state.afterPon = false;
        state.handSizeAfterPon = -1;
        trigger = state;
        meldRegistry = new MeldTracker();
        adviceClient = new CloudAdvisor(this);

        // 悬浮窗：加载布局并贴在屏幕右侧垂直居中。
        FloatingWindow ui = new FloatingWindow(this);
        this.overlayUI = ui;
        Context context = ui.context;
        // The window is built and attached only once per FloatingWindow; attached guards against
        // adding the view twice.
        if (!ui.attached) {
            ui.overlayView = LayoutInflater.from(context).inflate(R.layout.overlay_advice, null, false);
            ui.anchorView = ui.overlayView.findViewById(R.id.card_laizi);
            ui.secondaryAnchor = ui.overlayView.findViewById(R.id.card_advice);
            TextView title = (TextView) ui.overlayView.findViewById(R.id.advice_title);
            ui.statusView = (TextView) ui.overlayView.findViewById(R.id.advice_text);
            ui.resultView = (TextView) ui.overlayView.findViewById(R.id.advice_meta);
            ui.textSizePx = ui.statusView.getTextSize();
            ui.toPx(86);
            ui.layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            ui.layoutParams.gravity = Gravity.START | Gravity.TOP;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int cardWidth = ui.toPx(80);
            int occupiedWidth = ui.toPx(8) + cardWidth;
            int cardHeight = ui.toPx(96);
            // Anchors the card near the right edge: width 1080 at density 3 gives x = 1080 − (24 +
            // 240) − 12 = 804, and y centres a 96 dp card vertically.
            ui.layoutParams.x = displayMetrics.widthPixels - occupiedWidth - ui.toPx(4);
            ui.layoutParams.y = Math.max(0, (displayMetrics.heightPixels - cardHeight) / 2);
            ui.overlayView.setOnTouchListener(new DragTouchListener(ui));
            ui.windowManager.addView(ui.overlayView, ui.layoutParams);
            ui.attached = true;
        }
        if (profile.isComplete() && profile.hasLaizi()) {
            ui.runOnMain(new AdviceStatusTask(ui, 0));
        } else {
            ui.runOnMain(new StatusUpdateTask(ui, "未校准", 1));
        }
        // 悬浮窗按钮回调
        ui.dismissAction = new ServiceCommandTask(this, 0);
        ui.confirmAction = new ServiceCommandTask(this, 1);
        ui.primaryAction = new ServiceCommandTask(this, 2);
        ui.secondaryAction = new ServiceCommandTask(this, 3);
        adviceClient.serviceHolder = new AssistantCallback(this);

        // 录屏
        ScreenCapture capture = new ScreenCapture(this);
        screenCapture = capture;
        DisclaimerDialogHelper onProjectionStopped = new DisclaimerDialogHelper(0, this);
        // Real display metrics set the capture size, so the virtual display mirrors the full
        // screen at its true resolution.
        if (capture.projection == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) capture.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);
            capture.width = metrics.widthPixels;
            capture.height = metrics.heightPixels;
            MediaProjection projection = capture.projectionManager.getMediaProjection(resultCode, data);
            capture.projection = projection;
            // If the projection cannot be created from the permission result, everything set up so
            // far is torn down and the service stops.
            if (projection == null) {
                Log.e("ScreenCapture", "MediaProjection 创建失败");
                stopPipeline();
                stopSelf();
                return;
            }
            // The stop callback runs on the main looper; the helper is built with this service,
            // leading to stopOnProjectionEnd.
            projection.registerCallback(new ProjectionCallback(onProjectionStopped),
                    new Handler(Looper.getMainLooper()));
            // RGBA_8888 reader holding up to two images feeds the mirrored virtual display.
            ImageReader reader = ImageReader.newInstance(capture.width, capture.height, PixelFormat.RGBA_8888, 2);
            capture.imageReader = reader;
            capture.virtualDisplay = capture.projection.createVirtualDisplay("Majiang3Capture",
                    capture.width, capture.height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        }

        frameThread = new HandlerThread("majiang3-frame");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());

        // running is set only after every resource exists, then the first frame task is posted.
        running = true;
        paused = false;
        frameHandler.post(new ServiceCommandTask(this, 4));
    }

    private void stopPipeline() {
        // Cleared first so a frame loop in progress will not reschedule; quitSafely lets
        // already-due messages finish.
        running = false;
        if (frameThread != null) {
            frameThread.quitSafely();
            frameThread = null;
        }
        frameHandler = null;

        ScreenCapture capture = this.screenCapture;
        if (capture != null) {
            // Capture resources are released in order virtual display, image reader, projection,
            // each in its own try so one failure does not skip the rest.
            try {
                VirtualDisplay display = capture.virtualDisplay;
                if (display != null) display.release();
            } catch (Throwable ignore) { }
            capture.virtualDisplay = null;
            try {
                ImageReader reader = capture.imageReader;
                if (reader != null) reader.close();
            } catch (Throwable ignore) { }
            capture.imageReader = null;
            try {
                MediaProjection projection = capture.projection;
                if (projection != null) projection.stop();
            } catch (Throwable ignore) { }
            capture.projection = null;
            screenCapture = null;
        }
        if (detector != null) {
            // close is expected to coordinate with detector.lock, which processFrame checks before
            // running the session.
            detector.close();
            detector = null;
        }
        if (adviceClient != null) {
            // Stops the advisor's background executor so no advice callbacks run after shutdown.
            adviceClient.executor.shutdownNow();
            adviceClient = null;
        }
        FloatingWindow ui = this.overlayUI;
        if (ui != null) {
            if (ui.attached) {
                View root = ui.overlayView;
                if (root != null) {
                    try {
                        ui.windowManager.removeViewImmediate(root);
                    } catch (Throwable ignore) { }
                    ui.attached = false;
                    ui.overlayView = null;
                }
            }
            overlayUI = null;
        }
        if (boxOverlay != null) {
            hideBoxOverlay();
            boxOverlay = null;
        }
        if (calibrationOverlay != null) {
            calibrationOverlay.hideOverlay();
            calibrationOverlay = null;
        }
        if (meldRegistry != null) { meldRegistry.clear(); meldRegistry = null; }
        // Laizi, lock and overlay flags are reset so a later start begins from a clean recognition
        // state.
        lastLaiziTile = "";
        laiziLocked = false;
        showBoxes = false;
        SHOWING_BOXES = false;
        autoTapPending = null;
        reactPending = null;
        reactCandidateVk = "";
        autoTapCooldownUntilMs = 0L;
        autoAdvice = null;

        // The cached frame is recycled under the lock so a concurrent debug save cannot copy a
        // recycled bitmap.
        synchronized (debugCacheLock) {
            if (latestFrameForDebug != null) {
                latestFrameForDebug.recycle();
                latestFrameForDebug = null;
            }
            latestRawDetections = null;
            latestStableDetections = null;
            latestSnapshot = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bound; the service is driven entirely through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        ensureChannel();
        // ALIVE tracks create and destroy, so the home switch reflects the service even before the
        // pipeline starts.
        ALIVE = true;
    }

    @Override
    public void onDestroy() {
        // Teardown runs before clearing ALIVE, so the service reports alive until its resources
        // are released.
        stopPipeline();
        ALIVE = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing; START_NOT_STICKY keeps the system from recreating the
        // service without a projection token.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
            Intent resultData = intent.getParcelableExtra(EXTRA_RESULT_DATA);
            String modelKey = intent.getStringExtra(EXTRA_MODEL_KEY);
            if (resultData != null) {
                // Foreground is started before the pipeline because creating the media projection
                // needs a running foreground service of that type.
                startForegroundForProjection();
                startPipeline(resultCode, resultData, modelKey);
            } else {
                stopSelf();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPipeline();
            stopSelf();
        } else if (ACTION_TOGGLE_OVERLAY.equals(action)) {
            toggleOverlay();
        } else if (ACTION_RELOAD_PROFILE.equals(action)) {
            reloadProfile();
        }
        return START_NOT_STICKY;
    }
}
