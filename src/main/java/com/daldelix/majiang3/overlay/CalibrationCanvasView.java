/*
 * Provides a full-screen overlay on which the user marks rotatable rectangles or a single point,
 * working in raw screen coordinates from MotionEvent.getRawX/getRawY. onTouchEvent turns gestures
 * into state changes: in TAP mode a short tap stores the point, and in RECT mode a press can
 * rotate, resize or move an existing rectangle or start a new axis-aligned one. onDraw shifts the
 * canvas by the view's on-screen location so the stored screen coordinates land correctly, then
 * paints read-only shapes, editable shapes with their handles, the rubber-band rectangle and the
 * point. Callers should call setMode before setEditableRects or setReadOnlyRects, because setMode
 * clears both lists.
 */
package com.daldelix.majiang3.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calibration.CalibrationController;
import listeners.TargetCallback;
import overlay.CalibrationListener;
import overlay.SelectionMode;

import app.mahjong.assist.MarkedRect;

/**
 * Editable rectangles are never changed in place here: each edit builds a new MarkedRect and
 * stores it at the same index, so an earlier getRects snapshot keeps the shapes it was given.
 */
public final class CalibrationCanvasView extends View {
    /**
     * The constructor sizes all stroke widths through dpToPx, so the line thickness looks the same
     * across screen densities.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint activeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cornerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint handleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pointFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint readOnlyStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint readOnlyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawn and hit-tested in list order; touches search from the end, so the shape drawn last,
     * which is on top, wins a tie.
     */
    public final ArrayList<MarkedRect> editableRects = new ArrayList<>();
    /**
     * Shown underneath the editable shapes and never hit-tested, so the user cannot drag them.
     */
    public final ArrayList<MarkedRect> readOnlyRects = new ArrayList<>();
    public CalibrationListener listener;
    /**
     * Only TAP is checked explicitly; any other mode gets the handle, corner, move and
     * new-rectangle gestures.
     */
    public SelectionMode mode = SelectionMode.RECT;
    /**
     * Holds the tapped point in screen coordinates; it is replaced by a copy on every set and
     * read, so callers never share the instance.
     */
    public PointF initialPoint;
    /**
     * Non-null only while a new rectangle is being dragged out; it is always axis-aligned and is
     * turned into a MarkedRect on ACTION_UP.
     */
    public RectF dragRect;
    /**
     * Raw values set in onTouchEvent: 1 after a reset, 2 drawing a new rect, 3 dragging a corner,
     * 4 moving, 5 rotating. The switches test dragState - 1.
     */
    public int dragState = 1;
    /**
     * -1 means nothing is selected; the selected rectangle is drawn with activeStrokePaint.
     */
    public int selectedIndex = -1;
    /**
     * Local corner order, inferred from the resize switch: 0 has the minimum x and y, 1 has max x
     * and min y, 2 has max x and y, 3 has min x and max y.
     */
    public int selectedCorner = -1;
    /**
     * Raw screen position of the last ACTION_DOWN; it is the fixed anchor of a new rectangle and
     * the origin for measuring tap movement.
     */
    public float downX;
    public float downY;
    /**
     * Finger position minus the rectangle centre at grab time, so a moved shape stays under the
     * same spot of the finger instead of snapping its centre to it.
     */
    public float grabOffsetX;
    public float grabOffsetY;
    /**
     * The rotation and the atan2 angle of the finger around the centre at grab time; a rotate
     * gesture adds only the change in angle to the starting rotation.
     */
    public float startRotation;
    public float startAngle;

    public CalibrationCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokePaint.setStyle(Style.STROKE);
        this.strokePaint.setColor(0xFFFDE68A);
        this.strokePaint.setStrokeWidth(this.dpToPx(2.0F));
        this.fillPaint.setStyle(Style.FILL);
        this.fillPaint.setColor(0x44FDE68A);
        this.activeStrokePaint.setStyle(Style.STROKE);
        this.activeStrokePaint.setColor(0xFFF59E0B);
        this.activeStrokePaint.setStrokeWidth(this.dpToPx(2.5F));
        this.cornerFillPaint.setStyle(Style.FILL);
        this.cornerFillPaint.setColor(0xFFF59E0B);
        this.cornerStrokePaint.setStyle(Style.STROKE);
        this.cornerStrokePaint.setColor(Color.WHITE);
        this.cornerStrokePaint.setStrokeWidth(this.dpToPx(1.5F));
        this.handleFillPaint.setStyle(Style.FILL);
        this.handleFillPaint.setColor(0xFF38BDF8);
        this.handleLinePaint.setStyle(Style.STROKE);
        this.handleLinePaint.setColor(0xFF38BDF8);
        this.handleLinePaint.setStrokeWidth(this.dpToPx(1.5F));
        this.pointFillPaint.setStyle(Style.FILL);
        this.pointFillPaint.setColor(0xFFF59E0B);
        this.readOnlyStrokePaint.setStyle(Style.STROKE);
        this.readOnlyStrokePaint.setColor(0x88B7C0C8);
        this.readOnlyStrokePaint.setStrokeWidth(this.dpToPx(1.4F));
        this.readOnlyFillPaint.setStyle(Style.FILL);
        this.readOnlyFillPaint.setColor(0x22B7C0C8);
    }

    public void setListener(CalibrationListener listener) {
        this.listener = listener;
    }

    /**
     * Resets every list, the point and the gesture state, so a mode switch always starts from an
     * empty canvas; a null mode falls back to RECT.
     */
    public void setMode(SelectionMode mode) {
        this.mode = mode != null ? mode : SelectionMode.RECT;
        this.editableRects.clear();
        this.readOnlyRects.clear();
        this.dragRect = null;
        this.initialPoint = null;
        this.dragState = 1;
        this.selectedIndex = -1;
        this.selectedCorner = -1;
        this.invalidate();
    }

    /**
     * Copies the given list and drops any selection, because old indices may not match the new
     * contents.
     */
    public void setEditableRects(List<MarkedRect> rects) {
        this.editableRects.clear();
        if (rects != null) {
            this.editableRects.addAll(rects);
        }

        this.dragState = 1;
        this.selectedIndex = -1;
        this.selectedCorner = -1;
        this.invalidate();
    }

    public void setReadOnlyRects(List<MarkedRect> rects) {
        this.readOnlyRects.clear();
        if (rects != null) {
            this.readOnlyRects.addAll(rects);
        }

        this.invalidate();
    }

    /**
     * A null point clears the marker.
     */
    public void setInitialPoint(PointF point) {
        this.initialPoint = point == null ? null : new PointF(point.x, point.y);
        this.invalidate();
    }

    /**
     * Returns a new list, so callers can change it without affecting the view.
     */
    public List<MarkedRect> getRects() {
        return new ArrayList<>(this.editableRects);
    }

    public PointF getLastPoint() {
        if (this.initialPoint == null) {
            return null;
        } else {
            PointF p = this.initialPoint;
            return new PointF(p.x, p.y);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dims everything behind the overlay before the shapes are drawn.
        canvas.drawColor(0x55000000);
        int[] loc = new int[2];
        // Shapes are stored in screen coordinates, so translating by minus the view's screen
        // location maps them into view space; for example, a view at (0, 80) draws a corner at
        // screen y 300 at view y 220.
        this.getLocationOnScreen(loc);
        canvas.save();
        canvas.translate(-loc[0], -loc[1]);
        Path path = new Path();
        Iterator<MarkedRect> readOnlyIterator = this.readOnlyRects.iterator();

        PointF[] corners;
        // One Path is reused and reset for each shape, so no path is allocated per rectangle.
        while(readOnlyIterator.hasNext()) {
            MarkedRect r = readOnlyIterator.next();
            corners = r.corners();
            path.reset();
            path.moveTo(corners[0].x, corners[0].y);
            path.lineTo(corners[1].x, corners[1].y);
            path.lineTo(corners[2].x, corners[2].y);
            path.lineTo(corners[3].x, corners[3].y);
            path.close();
            canvas.drawPath(path, this.readOnlyFillPaint);
            canvas.drawPath(path, this.readOnlyStrokePaint);
        }

        // For each editable shape this draws a fill, an outline that is highlighted when selected,
        // four corner circles and a rotation handle.
        for(int i = 0; i < this.editableRects.size(); ++i) {
            MarkedRect rect = this.editableRects.get(i);
            boolean isSelected = i == this.selectedIndex;
            corners = rect.corners();
            float halfHeight = rect.halfHeight;
            path.reset();
            path.moveTo(corners[0].x, corners[0].y);
            path.lineTo(corners[1].x, corners[1].y);
            path.lineTo(corners[2].x, corners[2].y);
            path.lineTo(corners[3].x, corners[3].y);
            path.close();
            canvas.drawPath(path, this.fillPaint);
            canvas.drawPath(path, isSelected ? this.activeStrokePaint : this.strokePaint);
            float handleRadius = this.dpToPx(6.0F);

            for(int j = 0; j < 4; ++j) {
                canvas.drawCircle(corners[j].x, corners[j].y, handleRadius, this.cornerFillPaint);
                canvas.drawCircle(corners[j].x, corners[j].y, handleRadius, this.cornerStrokePaint);
            }

            // The rotation handle sits 28 dp beyond the top-edge midpoint along the shape's own up
            // axis, so it turns with the shape; onTouchEvent uses the same offset to hit-test it,
            // and the two must stay in step.
            PointF topMid = rect.toScreen(0.0F, -halfHeight);
            PointF handleCenter = rect.toScreen(0.0F, -halfHeight - this.dpToPx(28.0F));
            canvas.drawLine(topMid.x, topMid.y, handleCenter.x, handleCenter.y, this.handleLinePaint);
            canvas.drawCircle(handleCenter.x, handleCenter.y, this.dpToPx(8.0F), this.handleFillPaint);
            canvas.drawCircle(handleCenter.x, handleCenter.y, this.dpToPx(8.0F), this.cornerStrokePaint);
        }

        if (this.dragRect != null) {
            canvas.drawRect(this.dragRect, this.activeStrokePaint);
        }

        if (this.initialPoint != null) {
            canvas.drawCircle(this.initialPoint.x, this.initialPoint.y, this.dpToPx(8.0F), this.pointFillPaint);
        }

        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the stored shapes are in screen space;
                // view-relative getX/getY would be off by the view's screen location.
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                x = this.downX;
                y = this.downY;
                // In TAP mode a press only resets the gesture; the point is decided on release so
                // that drags can be told apart from taps.
                if (this.mode == SelectionMode.TAP) {
                    this.dragState = 1;
                    return true;
                } else {
                    // The hit radii are larger than the drawn circles (22 dp versus 8 dp, 20 dp
                    // versus 6 dp) so small handles are easy to grab.
                    float handleHitPx = this.dpToPx(22.0F);
                    float cornerHitPx = this.dpToPx(20.0F);

                    int i;
                    MarkedRect r;
                    PointF cp;
                    float dist;
                    // Priority is rotation handle, then corner, then interior, then a new
                    // rectangle; a corner that overlaps another shape's handle therefore starts a
                    // rotation.
                    for(i = this.editableRects.size() - 1; i >= 0; --i) {
                        r = this.editableRects.get(i);
                        cp = r.toScreen(0.0F, -r.halfHeight - this.dpToPx(28.0F));
                        dist = (float)Math.sqrt((cp.x - x) * (cp.x - x) + (cp.y - y) * (cp.y - y));
                        if (dist <= handleHitPx) {
                            this.dragState = 5;
                            this.selectedIndex = i;
                            this.startRotation = r.rotation;
                            this.startAngle = (float)Math.atan2(y - r.centerY, x - r.centerX);
                            this.invalidate();
                            return true;
                        }
                    }

                    // Any corner within cornerHitPx starts a resize; shapes are checked from the
                    // top down, and within a shape the corners are checked in index order.
                    for(i = this.editableRects.size() - 1; i >= 0; --i) {
                        PointF[] corners = this.editableRects.get(i).corners();

                        for(int ci = 0; ci < 4; ++ci) {
                            dist = (float)Math.sqrt((corners[ci].x - x) * (corners[ci].x - x) + (corners[ci].y - y) * (corners[ci].y - y));
                            if (dist <= cornerHitPx) {
                                this.dragState = 3;
                                this.selectedIndex = i;
                                this.selectedCorner = ci;
                                this.invalidate();
                                return true;
                            }
                        }
                    }

                    for(i = this.editableRects.size() - 1; i >= 0; --i) {
                        r = this.editableRects.get(i);
                        if (r.contains(x, y)) {
                            this.dragState = 4;
                            this.selectedIndex = i;
                            this.grabOffsetX = x - r.centerX;
                            this.grabOffsetY = y - r.centerY;
                            this.invalidate();
                            return true;
                        }
                    }

                    // The press missed every shape, so a zero-size rectangle is anchored at the
                    // press point and grows with ACTION_MOVE.
                    this.dragState = 2;
                    this.dragRect = new RectF(x, y, x, y);
                    this.invalidate();
                    return true;
                }
            case MotionEvent.ACTION_UP:
                x = event.getRawX();
                y = event.getRawY();
                RectF finishedRect;
                if (this.mode == SelectionMode.TAP) {
                    float movePx = x - this.downX;
                    float movePy = y - this.downY;
                    // Squared distances avoid a square root; at density 2 the slop is 24 px, so
                    // the squared threshold is 576, and a 20 px move (400) still counts as a tap.
                    if (movePx * movePx + movePy * movePy < this.dpToPx(12.0F) * this.dpToPx(12.0F)) {
                        this.initialPoint = new PointF(x, y);
                        // The listener must be a TargetCallback whose target is a CalibrationController,
                        // otherwise the casts throw ClassCastException.
                        if (this.listener != null) {
                            ((CalibrationController)((TargetCallback)this.listener).target).onSelectionChanged();
                        }
                    }

                    this.invalidate();
                    return true;
                } else {
                    // A release ends whatever gesture was active; only the new-rectangle state
                    // (raw value 2) creates a shape.
                    if (this.dragState - 1 == 1 && this.dragRect != null) {
                        finishedRect = this.dragRect;
                        // Rectangles 8 dp or smaller on either side are discarded, which also
                        // drops a press released without moving, since dragRect is still zero-size
                        // then.
                        if (finishedRect.width() > this.dpToPx(8.0F) && finishedRect.height() > this.dpToPx(8.0F)) {
                            // For example, dragRect (100, 200, 180, 260) becomes centre (140,
                            // 230), half-width 40, half-height 30 and rotation 0.
                            MarkedRect newRect = new MarkedRect((finishedRect.left + finishedRect.right) / 2.0F, (finishedRect.top + finishedRect.bottom) / 2.0F, Math.abs(finishedRect.right - finishedRect.left) / 2.0F, Math.abs(finishedRect.bottom - finishedRect.top) / 2.0F, 0.0F);
                            this.editableRects.add(newRect);
                            if (this.listener != null) {
                                ((CalibrationController)((TargetCallback)this.listener).target).onSelectionChanged();
                            }
                        }

                        this.dragRect = null;
                    }

                    // The selection is cleared on every release, so the highlight lasts only while
                    // the finger is down.
                    this.dragState = 1;
                    this.selectedIndex = -1;
                    this.selectedCorner = -1;
                    this.invalidate();
                    return true;
                }
            case MotionEvent.ACTION_MOVE:
                x = event.getRawX();
                y = event.getRawY();
                float l;
                float t;
                MarkedRect r;
                // 1 = drawing a new rect, 2 = dragging a corner, 3 = moving, 4 = rotating
                switch (this.dragState - 1) {
                    case 1:
                        if (this.dragRect != null) {
                            finishedRect = this.dragRect;
                            // Min and max against the fixed down point let the rectangle grow in
                            // any direction without negative width or height.
                            l = Math.min(this.downX, x);
                            t = Math.min(this.downY, y);
                            float ri = Math.max(this.downX, x);
                            float bo = Math.max(this.downY, y);
                            finishedRect.set(l, t, ri, bo);
                            this.invalidate();
                        }
                        break;
                    case 2:
                        if (this.selectedIndex >= 0 && this.selectedIndex < this.editableRects.size() && this.selectedCorner >= 0) {
                            r = this.editableRects.get(this.selectedIndex);
                            // Resizing works in the shape's unrotated local frame, where the
                            // corner's two edges are plain x and y bounds; the other two edges
                            // stay at plus or minus the half-sizes.
                            PointF lp = r.toLocal(x, y);

                            float ml = -r.halfWidth;
                            float mt = -r.halfHeight;
                            float mr = r.halfWidth;
                            float mb = r.halfHeight;
                            switch(this.selectedCorner) {
                                case 0:
                                    ml = lp.x;
                                    mt = lp.y;
                                    break;
                                case 1:
                                    mr = lp.x;
                                    mt = lp.y;
                                    break;
                                case 2:
                                    mr = lp.x;
                                    mb = lp.y;
                                    break;
                                case 3:
                                    ml = lp.x;
                                    mb = lp.y;
                            }

                            // Swapping keeps the half-sizes non-negative when the corner is
                            // dragged past the opposite edge; the held corner becomes its mirror
                            // (0<->1, 3<->2 across left/right; 0<->3, 1<->2 across top/bottom).
                            if (ml > mr) {
                                t = ml;
                                ml = mr;
                                mr = t;
                                this.selectedCorner ^= 1;
                            }

                            if (mt > mb) {
                                t = mt;
                                mt = mb;
                                mb = t;
                                this.selectedCorner = 3 - this.selectedCorner;
                            }

                            // The new centre is the local midpoint mapped back to the screen. For
                            // example, with half-sizes 40 and 30, corner 2 dragged to local (60,
                            // 50) gives bounds -40..60 and -30..50, so the local centre is (10,
                            // 10) and the half-sizes become 50 and 40, while the opposite corner
                            // stays where it was.
                            PointF newCenter = r.toScreen((ml + mr) / 2.0F, (mt + mb) / 2.0F);
                            this.editableRects.set(this.selectedIndex, new MarkedRect(newCenter.x, newCenter.y, (mr - ml) / 2.0F, (mb - mt) / 2.0F, r.rotation));
                            this.invalidate();
                        }
                        break;
                    case 3:
                        if (this.selectedIndex >= 0 && this.selectedIndex < this.editableRects.size()) {
                            r = this.editableRects.get(this.selectedIndex);
                            // Only the centre changes; the size and rotation are carried over from
                            // the current shape.
                            this.editableRects.set(this.selectedIndex, new MarkedRect(x - this.grabOffsetX, y - this.grabOffsetY, r.halfWidth, r.halfHeight, r.rotation));
                            this.invalidate();
                        }
                        break;
                    case 4:
                        if (this.selectedIndex >= 0 && this.selectedIndex < this.editableRects.size()) {
                            r = this.editableRects.get(this.selectedIndex);
                            // The angle is measured around the current centre, which a rotate
                            // gesture never moves, so it matches the centre used for startAngle.
                            float curAngle = (float)Math.atan2(y - r.centerY, x - r.centerX);
                            float newRotation = this.startRotation + (curAngle - this.startAngle);
                            this.editableRects.set(this.selectedIndex, new MarkedRect(r.centerX, r.centerY, r.halfWidth, r.halfHeight, newRotation));
                            this.invalidate();
                        }
                }

                return true;
            // A cancelled gesture drops the rubber-band rectangle without adding it; edits already
            // made to existing shapes are kept.
            case MotionEvent.ACTION_CANCEL:
                this.dragState = 1;
                this.dragRect = null;
                this.invalidate();
                return true;
            // Returning false for other actions, such as extra pointers, leaves them unhandled by
            // this view.
            default:
                return false;
        }
    }

    /**
     * Converts density-independent pixels using the display density; at density 3, 6 dp becomes 18
     * px.
     */
    public final float dpToPx(float dp) {
        return dp * this.getResources().getDisplayMetrics().density;
    }
}
