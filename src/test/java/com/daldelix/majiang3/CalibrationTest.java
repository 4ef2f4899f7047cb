/*
 * Drives the calibration overlay with simulated touches and button clicks, then checks what it
 * stored: the rectangles drawn per zone, the laizi point, the optional reaction buttons and the
 * slot they went into. Each overlay test builds a CalibrationOverlay and calls showOverlay before
 * acting on its canvas and buttons. Results are read back from the canvas, the title and hint
 * views, the latest toast or dialog, the Heard callback, and TableState and CoreUtils storage. The
 * last two tests call the rectangle geometry, zone lookup and slot-key helpers directly, with no
 * overlay.
 */
package com.daldelix.majiang3;

import static com.daldelix.majiang3.TestSupport.app;
import static com.daldelix.majiang3.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import app.mahjong.assist.CallType;
import app.mahjong.assist.MarkedRect;
import app.mahjong.assist.TableState;
import app.mahjong.assist.Zone;
import app.support.CoreUtils;

import cn.daldelix.mahjongai.third.R;

import com.daldelix.majiang3.overlay.CalibrationCanvasView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import overlay.CalibrationOverlay;
import overlay.OverlayCallback;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /** What the overlay reported to its caller. */
    static final class Heard implements OverlayCallback {
        TableState result;
        boolean closed;

        @Override
        public void onResult(TableState state) {
            result = state;
        }

        @Override
        public void onClose() {
            closed = true;
        }
    }

    /**
     * Each event has down time and event time 0 and no meta state. It is dispatched straight to
     * the view, so no window or real clock is involved.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Sends a single move event, so the view sees the whole displacement in one step. That is
     * enough to create or move a rectangle, but it never passes through the positions in between.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    static void click(CalibrationOverlay o, int id) {
        o.rootView.findViewById(id).performClick();
    }

    static String title(CalibrationOverlay o) {
        return o.titleView.getText().toString();
    }

    /**
     * The dialog's custom area holds a container whose first child holds the EditText as its own
     * first child. These casts break if that view tree changes.
     */
    static EditText dialogInput(AlertDialog d) {
        return (EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void drawEveryZoneMarkLaiziAndButtonsThenSaveNewSlot() {
        Heard heard = new Heard();
        // Arguments as the tests use them: the context, the callback, true for a laizi-only run,
        // and the slot to save into (or null).
        CalibrationOverlay o = new CalibrationOverlay(app(), heard, false, "slot_1");
        o.showOverlay();
        CalibrationCanvasView canvas = o.canvas;
        // Eight zones plus the laizi point make nine numbered steps. The reaction-button steps
        // come afterwards and are counted separately.
        assertEquals("校准 1 / 9", title(o));

        click(o, R.id.btn_next);
        assertEquals("请至少画 1 个矩形", ShadowToast.getTextOfLatestToast());

        // Dragging from (10,100) to (110,160) gives a rectangle centred at (60,130) with half
        // sizes 50 and 30. The second drag adds another rectangle, and undo removes the newest
        // one.
        drag(canvas, 10, 100, 110, 160);
        drag(canvas, 200, 300, 260, 340);
        assertEquals(2, canvas.getRects().size());
        assertEquals("已有 2 个矩形，可加可调", o.hintView.getText().toString());
        click(o, R.id.btn_undo);
        MarkedRect r = canvas.getRects().get(0);
        assertEquals(1, canvas.getRects().size());
        assertEquals(60f, r.centerX, 0.01f);
        assertEquals(30f, r.halfHeight, 0.01f);

        // Moving the corner at (110,160) to (130,180) keeps (10,100) fixed. The rectangle then
        // spans 10..130 by 100..180: centre x 70, half width 60, half height 40.
        drag(canvas, 110, 160, 130, 180);          // right-bottom corner
        r = canvas.getRects().get(0);
        assertEquals(70f, r.centerX, 0.01f);
        assertEquals(60f, r.halfWidth, 0.01f);
        assertEquals(40f, r.halfHeight, 0.01f);
        // A drag that starts inside the body shifts the whole rectangle by (10,10), from centre
        // (70,140) to (80,150), without resizing it.
        drag(canvas, 70, 140, 80, 150);            // body
        r = canvas.getRects().get(0);
        assertEquals(80f, r.centerX, 0.01f);
        assertEquals(150f, r.centerY, 0.01f);
        // The top edge is at 150 - 40 = 110, so with one dp equal to one pixel the handle sits at
        // y 82. Dragging it to (148,150), straight right of the centre, turns the rectangle a
        // quarter turn clockwise.
        drag(canvas, 80, 82, 148, 150);            // rotation handle 28 dp above the top edge
        assertEquals(Math.PI / 2, canvas.getRects().get(0).rotation, 0.01);

        click(o, R.id.btn_next);
        // Steps 1 to 7 cover the remaining zones in Zone enum order, with one small rectangle
        // each, each drawn lower than the last.
        for (int step = 1; step < 8; step++) {
            assertEquals(Zone.values()[step].label(), o.subtitleView.getText().toString());
            drag(canvas, 20, 400 + step * 40, 80, 430 + step * 40);
            click(o, R.id.btn_next);
        }

        assertEquals("校准 9 / 9", title(o));
        click(o, R.id.btn_next);
        // Next is refused until a tap marks the laizi point; the tap at (50,50) becomes the saved
        // laizi.
        assertEquals("请先点击赖子位置", ShadowToast.getTextOfLatestToast());
        tap(canvas, 50, 50);
        click(o, R.id.btn_next);

        // Each button step takes one tap and may be skipped with next. Undo clears the current
        // step's tap, so only PON and PASS end up stored.
        assertEquals("反应按钮 1 / 4（可选）", title(o));
        tap(canvas, 400, 400);                     // PON
        click(o, R.id.btn_next);
        click(o, R.id.btn_next);                   // KAN skipped
        tap(canvas, 420, 420);                     // WIN, then undone
        click(o, R.id.btn_undo);
        click(o, R.id.btn_next);
        tap(canvas, 500, 500);                     // PASS
        click(o, R.id.btn_next);
        assertEquals("已完成校准", title(o));

        click(o, R.id.btn_save);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // A blank name falls back to the slot's default label, as the toast and slotInfo below
        // show.
        dialogInput(name).setText(" ");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("已保存到「方案 1」", ShadowToast.getTextOfLatestToast());
        // Saving hides the overlay and removes its canvas window. The callback receives a layout
        // with the same laizi that TableState.load returns.
        assertFalse(o.overlayShown);
        assertNull(TestSupport.window(R.id.calibration_canvas));

        TableState saved = TableState.load(app());
        assertEquals(saved.laizi, heard.result.laizi);
        assertEquals(new PointF(50, 50), saved.laizi);
        assertEquals(EnumSet.of(CallType.PON, CallType.PASS), saved.actions.keySet());
        assertEquals(Math.PI / 2, saved.zoneTiles(Zone.SELF_HAND_MELD).get(0).rotation, 0.01);
        assertTrue(saved.isComplete());
        assertEquals("方案 1", CoreUtils.slotInfo(app(), "slot_1").name);
    }

    @Test
    public void cornerDraggedPastTheOppositeCornerKeepsThatCornerFixed() {
        // No callback and no slot are given; only the canvas is inspected.
        CalibrationOverlay o = new CalibrationOverlay(app(), null, false, null);
        o.showOverlay();
        // The rectangle spans 200..300 by 600..680. Its top-left corner is then dragged in 16
        // moves to (360,740), crossing the fixed corner (300,680) on the way. The result spans
        // 300..360 by 680..740: centre (330,710), half sizes 30 and 30.
        drag(o.canvas, 200, 600, 300, 680);
        touch(o.canvas, MotionEvent.ACTION_DOWN, 200, 600);
        for (int i = 1; i <= 16; i++) touch(o.canvas, MotionEvent.ACTION_MOVE, 200 + 10 * i, 600 + 8.75f * i);
        touch(o.canvas, MotionEvent.ACTION_UP, 360, 740);
        MarkedRect r = o.canvas.getRects().get(0);
        assertEquals(new PointF(330, 710), new PointF(r.centerX, r.centerY));
        assertEquals(new PointF(30, 30), new PointF(r.halfWidth, r.halfHeight));
    }

    @Test
    public void laiziOnlyCalibrationSkipsButtons() {
        CoreUtils.saveToSlot(app(), "slot_2", MainScreenTest.completeLayout(), "桌X");
        // Passing true starts the laizi-only flow. The title names the laizi step, and one tap
        // plus next finishes, with no zone or button steps.
        CalibrationOverlay o = new CalibrationOverlay(app(), null, true, null);
        o.showOverlay();
        assertEquals("校准赖子", title(o));
        tap(o.canvas, 77, 88);
        click(o, R.id.btn_next);
        assertEquals("已完成校准", title(o));
        click(o, R.id.btn_save);                   // no slot given: the current one is reused
        assertEquals("已保存到「桌X」", ShadowToast.getTextOfLatestToast());
        assertEquals(new PointF(77, 88), TableState.load(app()).laizi);
    }

    @Test
    public void saveRules() {
        Heard heard = new Heard();
        CalibrationOverlay empty = new CalibrationOverlay(app(), heard, false, null);
        empty.showOverlay();
        // With nothing drawn, save is refused. The toast lists every zone in enum order, followed
        // by the laizi point.
        click(empty, R.id.btn_save);
        assertEquals("还需校准：本家手牌副露、本家牌池、上家手牌副露、上家牌池、对家手牌副露、对家牌池、下家手牌副露、下家牌池、赖子点",
                ShadowToast.getTextOfLatestToast());
        click(empty, R.id.btn_cancel);
        assertTrue(heard.closed);
        assertNull(TestSupport.window(R.id.calibration_canvas));

        CoreUtils.saveToSlot(app(), "slot_6", MainScreenTest.completeLayout(), "桌F");
        CoreUtils.saveToSlot(app(), "slot_7", MainScreenTest.completeLayout(), "桌G");
        // With slot_6 given, save succeeds without any drawing, so the overlay started from an
        // already complete layout. It makes slot_6 current even though slot_7 was saved later.
        CalibrationOverlay used = new CalibrationOverlay(app(), heard, false, "slot_6");
        used.showOverlay();
        click(used, R.id.btn_save);
        assertEquals("已保存到「桌F」", ShadowToast.getTextOfLatestToast());
        assertEquals("slot_6", CoreUtils.loadZoneStore(app()).first);
        assertNotNull(heard.result);
    }

    @Test
    public void landscapeStartsOnDefaultLayoutAndPickerSavesIntoChosenSlot() {
        // On a landscape screen the overlay starts from a built-in default layout that is already
        // complete and has a laizi point.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        Heard heard = new Heard();
        CalibrationOverlay o = new CalibrationOverlay(app(), heard, false, null);
        assertTrue(o.usingDefaultLayout);
        assertTrue(o.layout.isComplete() && o.layout.hasLaizi());
        o.showOverlay();
        assertEquals("已加载默认布局,拖动调整位置后点'保存方案'", ShadowToast.getTextOfLatestToast());

        o.saveButton.performLongClick();
        // A long click on save and the save-as button each open the slot picker.
        assertEquals(4, pickerGrid().getChildCount());   // hint + 3 rows of 3 slots
        click(o, R.id.btn_save_as);
        assertEquals(4, pickerGrid().getChildCount());
        click(o, R.id.btn_save);                   // nothing current: the picker opens
        LinearLayout column = pickerGrid();
        // The hint is child 0, so index 2 is the second row (slots 4 to 6) and its child 1 is slot
        // 5.
        LinearLayout secondRow = (LinearLayout) column.getChildAt(2);
        secondRow.getChildAt(1).performClick();    // slot 5
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogInput(name).setText("横屏桌");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("横屏桌", CoreUtils.slotInfo(app(), "slot_5").name);
        assertEquals("slot_5", CoreUtils.loadZoneStore(app()).first);
        assertEquals(heard.result.zoneTiles(Zone.LEFT_KAWA).get(0).rotation,
                o.layout.zoneTiles(Zone.LEFT_KAWA).get(0).rotation, 1e-6f);
    }

    /**
     * Resetting after the read means a later call fails unless a new picker has opened since this
     * one, which is how the picker checks above prove each action opened a picker.
     */
    static LinearLayout pickerGrid() {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        return (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void geometryAndZones() {
        // Centre (100,100), half width 20, half height 10, turned π/2 clockwise on screen. The
        // left-top offset (-20,-10) maps to (10,-20), giving the corner (110,80).
        MarkedRect r = new MarkedRect(100, 100, 20, 10, (float) (Math.PI / 2));
        PointF[] c = r.corners();
        assertEquals(110f, c[0].x, 0.01f);         // left-top turned a quarter clockwise
        assertEquals(80f, c[0].y, 0.01f);
        // (105,118) lies at offset (5,18), which is (18,-5) in the rectangle's own axes and fits
        // within 20 by 10. (118,105) becomes (5,-18), which exceeds the half height.
        assertTrue(r.contains(105, 118));
        assertFalse(r.contains(118, 105));
        // The point at offset (0,20) from the centre becomes (20,0) in the unrotated axes.
        PointF local = r.toLocal(100, 120);
        assertEquals(20f, local.x, 0.01f);
        assertEquals(0f, local.y, 0.01f);

        ArrayList<PointF> square = new ArrayList<>(List.of(new PointF(0, 0), new PointF(10, 0),
                new PointF(10, 10), new PointF(0, 10)));
        // Clipping at the left edge x = 5 keeps the right half of the 10 by 10 square as four
        // points. With the bottom edge at y = -1, above the whole square, nothing is left.
        ArrayList<PointF> half = MarkedRect.clipEdge(square, 'L', 5);
        assertEquals(4, half.size());
        for (PointF p : half) assertTrue(p.x >= 5);
        assertTrue(MarkedRect.clipEdge(square, 'B', -1).isEmpty());

        TableState t = TableState.empty()
                .withZone(Zone.SELF_HAND_MELD, List.of(new MarkedRect(100, 100, 50, 50, 0)))
                .withZone(Zone.SELF_KAWA, List.of(new MarkedRect(100, 100, 10, 10, 0), new MarkedRect(200, 100, 30, 30, 0)));
        assertEquals(Zone.SELF_HAND_MELD, t.zoneAt(100, 100));   // enum order wins on overlap
        assertEquals(Zone.SELF_KAWA, t.zoneAt(210, 110));
        assertNull(t.zoneAt(400, 400));
        EnumSet<Zone> both = EnumSet.of(Zone.SELF_HAND_MELD, Zone.SELF_KAWA);
        // The first box overlaps the SELF_HAND_MELD rectangle by 2500 and the small SELF_KAWA one
        // by 400. The second overlaps SELF_HAND_MELD by 400 and the large SELF_KAWA rectangle by
        // 2400.
        assertEquals(Zone.SELF_HAND_MELD, t.zoneWithMostOverlap(new RectF(90, 90, 140, 140), both));
        assertEquals(Zone.SELF_KAWA, t.zoneWithMostOverlap(new RectF(140, 80, 240, 120), both));
        assertNull(t.zoneWithMostOverlap(new RectF(400, 400, 410, 410), both));
        // Only zones in the given set are considered, and LEFT_KAWA has no rectangles here.
        assertNull(t.zoneWithMostOverlap(new RectF(90, 90, 140, 140), EnumSet.of(Zone.LEFT_KAWA)));
    }

    @Test
    public void slotStoreRules() {
        assertEquals("slot_9", CoreUtils.slotKey(9));
        // slotIndex is zero-based and accepts only slot_1 to slot_9. slot_10 gives -1, and saving
        // to it does not make it current.
        assertEquals(8, CoreUtils.slotIndex("slot_9"));
        assertEquals(-1, CoreUtils.slotIndex("slot_10"));
        assertEquals("方案 4", CoreUtils.slotLabel("slot_4"));
        // Unparsable slot data reads as nine empty slots and an incomplete layout, not as an
        // error.
        app().getSharedPreferences("zone_profiles", 0).edit().putString("slots", "{broken").commit();
        assertEquals(9, CoreUtils.listSlots(app()).size());
        assertTrue(CoreUtils.listSlots(app()).get(0).isEmpty());
        assertFalse(TableState.load(app()).isComplete());
        CoreUtils.saveToSlot(app(), "slot_10", MainScreenTest.completeLayout(), "越界");
        assertNull(CoreUtils.loadZoneStore(app()).first);
        assertNull(CoreUtils.slotInfo(app(), "other"));
    }
}
