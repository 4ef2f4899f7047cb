/*
 * Tests the service's lifecycle and floating window: start with a good or bad model key, STOP,
 * TOGGLE_OVERLAY, RELOAD_PROFILE and the end of the projection. They also cover the laizi and
 * advice cards, through short and long presses, the chooser dialog, calibration and debug
 * snapshots. setUp only creates the service; each test decides whether to save a profile before
 * start() sends the START intent. frame() calls the private processFrame directly, and its static
 * helpers (frame, adviceText, discardHand) are shared with PipelineTest. One test holds the
 * service's debugCacheLock from a separate thread to stop a frame midway and check that a refresh
 * made meanwhile survives.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mahjong.assist.TableState;
import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.ServiceHarness.TestService;
import com.daldelix.majiang3.service.AssistantService;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import overlay.CalibrationOverlay;
import overlay.RectLabelView;

import stubs.AdvisorStub;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String key;
    private ServiceController<TestService> controller;
    private AdvisorStub advisor;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        advisor = AdvisorStub.start(0, "k1");
        app.support.MemberStatus.prefs(app()).edit().putString("api_url", advisor.url())
                .putString("api_key", "k1").commit();
        // The model is installed in setUp, but the service is only created, not started, so each
        // test can save a profile first or pass a different key.
        key = ServiceHarness.installModel(tmp.getRoot());
        controller = Robolectric.buildService(TestService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        advisor.stop();
        ServiceHarness.TestService.assets = null;
    }

    TestService start(String modelKey) {
        // Start id 1. The later commands in a test use higher ids.
        controller.withIntent(ServiceHarness.startIntent(modelKey)).startCommand(0, 1);
        waitFor(() -> true);
        return controller.get();
    }

    public static String adviceText() {
        // TestSupport.window finds the view by id in the service's floating window.
        return ((TextView) TestSupport.window(R.id.advice_text)).getText().toString();
    }

    @Test
    public void startWithWrongKeyShowsModelErrorAndStops() {
        // A key other than the one installModel generated makes the model fail to decrypt. The
        // service then shows the error toast, stops itself and never adds its window.
        TestService s = start("00".repeat(32));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("模型加载失败：模型解密失败"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(TestSupport.window(R.id.card_laizi));
    }

    @Test
    public void startShowsFloatingWindowAndStopTearsDown() {
        start(key);
        assertNotNull(TestSupport.window(R.id.card_laizi));
        assertEquals("未校准", adviceText());
        // STOP removes the floating window, and the service stops itself.
        controller.withIntent(new Intent("com.daldelix.majiang3.STOP")).startCommand(0, 2);
        assertNull(TestSupport.window(R.id.card_laizi));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** The frame loop's own step after a capture: the service processes one frame. */
    public static void frame(AssistantService s, List<float[]> dets) throws Exception {
        // processFrame is private, so it is called through reflection and runs on the caller's
        // thread, which keeps each frame synchronous in the tests.
        Method m = AssistantService.class.getDeclaredMethod("processFrame", Bitmap.class);
        m.setAccessible(true);
        m.invoke(s, ServiceHarness.frame(dets));
    }

    public static List<float[]> discardHand() {
        List<float[]> d = new ArrayList<>();
        // Fourteen hand tiles, the count that puts the key into READY_TO_DISCARD.
        String[] tiles = {"1w", "1w", "1w", "2w", "2w", "2w", "3w", "3w", "3w", "5t", "5t", "5t", "ef", "ef"};
        for (int i = 0; i < tiles.length; i++) d.add(ServiceHarness.hand(tiles[i], i));
        d.add(ServiceHarness.det("2w", 800, 800, 60, 90, 0.9f));   // on the laizi point
        return d;
    }

    @Test
    public void frameAtDiscardSizeAsksAdvisorAndShowsAdvice() throws Exception {
        CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
        TestService s = start(key);
        // With a saved profile, the advice starts at the waiting text instead of the uncalibrated
        // one.
        assertEquals(app().getString(R.string.advice_waiting), adviceText());
        frame(s, discardHand());
        // The meta line shows the laizi read from the 2w at the laizi point, before any advice has
        // come back.
        assertEquals("二万", ((TextView) TestSupport.window(R.id.advice_meta)).getText().toString());
        assertTrue(AssistantService.getCurrentValidityKey(s).startsWith("READY_TO_DISCARD|"));
        waitFor(() -> adviceText().equals("东"));
        // pendingTag holds the JSON last sent to the advisor: the laizi as 2m and all fourteen
        // hand tiles.
        JSONObject sent = new JSONObject(AssistantService.getAdviceClient(s).pendingTag);
        assertEquals("2m", sent.getString("laizi"));
        assertEquals(14, sent.getJSONArray("hand").length());
    }

    static View card(int id) {
        View card = TestSupport.window(id);
        View root = card.getRootView();
        // A window that has not been laid out has zero-sized views. Measuring and laying it out
        // once gives the cards real bounds to touch.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        return card;
    }

    /** Touches the floating window at the centre of one of its cards, held for holdMs. */
    static void press(int cardId, long holdMs) {
        View card = card(cardId);
        View root = card.getRootView();
        // The touch goes to the root at the card's centre, so the window's own touch handling
        // decides which card was pressed.
        float x = (card.getLeft() + card.getRight()) / 2f, y = (card.getTop() + card.getBottom()) / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper by holdMs between DOWN and UP lets the long-press timers run.
        // In these tests 50 ms acts as a short press and 700 ms as a long one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        root.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    static android.app.AlertDialog chooser() {
        // The latest dialog is the one the last short press on the laizi card opened.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View cell(android.app.AlertDialog d, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Returns the first view showing the text. If the dialog has no such cell, get(0) throws.
        d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void laiziCardChooserLocksUnlocksAndRefreshes() throws Exception {
        CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
        TestService s = start(key);
        // A short press on the laizi card opens the tile chooser.
        press(R.id.card_laizi, 50);
        cell(chooser(), "三万").performClick();
        assertEquals("已锁定为 三万（跨局保留，换牌短按改）", ShadowToast.getTextOfLatestToast());
        frame(s, discardHand());                   // the laizi point shows 2w, the lock keeps 3w
        assertEquals("三万", ((TextView) TestSupport.window(R.id.advice_meta)).getText().toString());

        press(R.id.card_laizi, 50);
        assertTrue(chooser().isShowing());
        cell(chooser(), "恢复自动识别").performClick();
        assertEquals("已恢复自动识别赖子", ShadowToast.getTextOfLatestToast());
        // A third press opens the chooser again, for the refresh button used below.
        press(R.id.card_laizi, 50);
        // Refresh while a frame is in flight on the frame thread, held midway for 300 ms: the rest
        // of that frame must not undo the refresh (no auto-refresh from the advisor meanwhile).
        AssistantService.setLastAutoRefreshMs(s, System.currentTimeMillis());
        // processFrame takes this monitor partway through a frame, so holding it from another
        // thread stops the frame there.
        Object frameMidway = field(s, "debugCacheLock");
        Thread frameThread = AssistantService.getFrameHandler(s).getLooper().getThread();
        // The frame thread counts as held midway only when it is BLOCKED and its top frame is
        // processFrame, which means it is waiting for the monitor inside a frame.
        BooleanSupplier heldMidway = () -> frameThread.getState() == Thread.State.BLOCKED
                && frameThread.getStackTrace()[0].getMethodName().equals("processFrame");
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        // The holder keeps the lock until the frame is seen waiting, then for 300 ms more, so the
        // refresh click is sure to fall inside the frame.
        Thread holder = new Thread(() -> {
            synchronized (frameMidway) {
                held.countDown();
                while (!heldMidway.getAsBoolean()) LockSupport.parkNanos(1_000_000L);
                LockSupport.parkNanos(300_000_000L);
            }
        });
        holder.setDaemon(true);
        holder.start();
        // Waiting until the holder owns the lock ensures that the posted frame blocks rather than
        // finishing first.
        held.await();
        // Posted to the service's frame handler, so the frame runs on the frame thread, as it does
        // in real use.
        AssistantService.getFrameHandler(s).post(() -> {
            try {
                frame(s, discardHand());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            done.countDown();
        });
        waitFor(heldMidway);
        // The chooser's neutral button is the refresh, clicked while the frame is still stopped.
        chooser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();    // the dialog hands the click on here
        // Once the holder lets go, the frame must finish within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        waitFor(() -> true);
        assertEquals("已刷新，下一帧重新识别", ShadowToast.getTextOfLatestToast());
        // An empty validity key after the late frame shows that the frame did not bring back the
        // state the refresh cleared.
        assertEquals("", AssistantService.getCurrentValidityKey(s));
    }

    @Test
    public void adviceCardSavesDebugSnapshot() throws Exception {
        CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
        TestService s = start(key);
        press(R.id.card_advice, 50);
        // With no frame processed yet, the snapshot fails and says so in a toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("保存失败：还没有可用的帧", ShadowToast.getTextOfLatestToast());
        frame(s, discardHand());
        press(R.id.card_advice, 50);
        waitFor(() -> "调试快照已保存".equals(ShadowToast.getTextOfLatestToast()));
        // Each snapshot goes into its own folder under v3-debug. Only one was taken, so dirs[0] is
        // it.
        File[] dirs = new File(s.getExternalFilesDir(null), "v3-debug").listFiles();
        for (String f : new String[]{"screen.png", "detections_raw.txt", "detections_stable.txt", "snapshot.txt",
                "registry.txt", "last_payload.json", "last_response.txt", "zone_profile.json"}) {
            // Each of the eight files must exist as a regular file.
            assertTrue(f, new File(dirs[0], f).isFile());
        }
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dirs[0], "snapshot.txt").toPath()))
                .contains("赖子: 2w"));
    }

    @Test
    public void longPressCalibratesAndResultReloadsProfile() {
        TestService s = start(key);
        assertEquals("未校准", adviceText());
        // A 700 ms press on the advice card opens calibration at step 1 of 9.
        press(R.id.card_advice, 700);
        CalibrationOverlay overlay = (CalibrationOverlay) field(s, "calibrationOverlay");
        assertEquals("校准 1 / 9", overlay.titleView.getText().toString());
        // The layout is set directly on the overlay, so cancelling is checked with a complete
        // table in hand.
        overlay.layout = ServiceHarness.profile();
        // Cancelling discards that layout, so the advice stays uncalibrated.
        overlay.cancelButton.performClick();
        waitFor(() -> true);
        assertEquals("未校准", adviceText());

        // A long press on the laizi card opens calibration of the laizi point.
        press(R.id.card_laizi, 700);
        overlay = (CalibrationOverlay) field(s, "calibrationOverlay");
        assertEquals("校准赖子", overlay.titleView.getText().toString());
        overlay.layout = ServiceHarness.profile();
        overlay.saveButton.performClick();          // nothing current: pick slot 1 and name it
        // The slot picker's grid: row 1, cell 0 is the slot that gets clicked, and the positive
        // button confirms the name.
        LinearLayout grid = (LinearLayout) ((ViewGroup) ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(app().getString(R.string.advice_waiting), adviceText());
        // After saving, the new profile is loaded and the overlay field is cleared.
        assertNull(field(s, "calibrationOverlay"));
    }

    public static Object field(Object o, String name) {
        try {
            // The field is looked up on AssistantService itself, because getDeclaredField does not
            // see fields declared only on the TestService subclass.
            java.lang.reflect.Field f = AssistantService.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void toggleBoxesReloadProfileAndProjectionEnd() throws Exception {
        CoreUtils.saveToSlot(app(), "slot_1", ServiceHarness.profile(), "测试桌");
        TestService s = start(key);
        // Each TOGGLE_OVERLAY switches the detection boxes and their RectLabelView window: on the
        // first time, off the second.
        controller.withIntent(new Intent("com.daldelix.majiang3.TOGGLE_OVERLAY")).startCommand(0, 2);
        waitFor(() -> true);
        assertTrue(AssistantService.isShowingBoxes());
        assertTrue(TestSupport.windowOfType(RectLabelView.class));
        controller.withIntent(new Intent("com.daldelix.majiang3.TOGGLE_OVERLAY")).startCommand(0, 3);
        waitFor(() -> true);
        assertFalse(AssistantService.isShowingBoxes());
        assertFalse(TestSupport.windowOfType(RectLabelView.class));

        frame(s, discardHand());
        waitFor(() -> adviceText().equals("东"));
        // An empty table is saved to slot_2 and the laizi is locked before the reload, so the
        // reload can be checked against both.
        CoreUtils.saveToSlot(app(), "slot_2", TableState.empty(), "空");
        press(R.id.card_laizi, 50);
        cell(chooser(), "三万").performClick();
        // After RELOAD_PROFILE the advice goes back to uncalibrated, the refresh toast shows and
        // the validity key is empty.
        controller.withIntent(new Intent("com.daldelix.majiang3.RELOAD_PROFILE")).startCommand(0, 4);
        assertEquals("未校准", adviceText());
        assertEquals("已刷新，下一帧重新识别", ShadowToast.getTextOfLatestToast());
        assertEquals("", AssistantService.getCurrentValidityKey(s));

        // Ending the projection through the recorded callback removes the floating window, and the
        // service stops itself.
        ServiceHarness.projectionCallback.onStop();
        waitFor(() -> true);
        assertNull(TestSupport.window(R.id.card_laizi));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
