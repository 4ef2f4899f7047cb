/*
 * Turns touch events on the floating window into three gestures. A drag moves the whole window, a
 * short tap runs the action of the anchor the press began in, and a long press is handed to a
 * delayed LongPressTask. ACTION_DOWN snapshots positions, time and anchor hits into the fields,
 * and MOVE, UP and CANCEL read that snapshot. New positions go into the FloatingWindow's shared
 * layout params.
 */
package overlay;

import common.LongPressTask;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/** Touch listener: handles overlay drag, taps on the window's two tap targets
 *  and long-press on the window. Plain View.OnTouchListener. */
public final class DragTouchListener implements View.OnTouchListener {

    public final FloatingWindow overlay;
    public boolean dragged;
    /**
     * Cleared on every down; while it is set, the release is not treated as a tap.
     */
    public boolean longPressFired;
    public int startWindowX;
    public int startWindowY;
    public float downRawX;
    public float downRawY;
    public float downX;
    public float downY;
    public boolean downInPrimary;
    public boolean downInSecondary;
    public long downTime;
    public LongPressTask longPressTask;

    public DragTouchListener(FloatingWindow overlay) {
        this.overlay = overlay;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        FloatingWindow ow = this.overlay;
        Handler h = ow.handler;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.downRawX = ev.getRawX();
                this.downRawY = ev.getRawY();
                this.downX = ev.getX();
                this.downY = ev.getY();
                this.startWindowX = ow.layoutParams.x;
                this.startWindowY = ow.layoutParams.y;
                this.downTime = System.currentTimeMillis();
                this.dragged = false;
                this.longPressFired = false;
                // The press point, in the touched view's coordinates, is compared with each
                // anchor's bounds in its parent. Edges count as inside, and a null anchor never
                // matches.
                float x = this.downX;
                float y = this.downY;
                View primary = ow.anchorView;
                boolean insidePrimary = primary != null
                        && x >= primary.getLeft() && x <= primary.getRight()
                        && y >= primary.getTop() && y <= primary.getBottom();
                this.downInPrimary = insidePrimary;
                View secondary = ow.secondaryAnchor;
                boolean insideSecondary = secondary != null
                        && x >= secondary.getLeft() && x <= secondary.getRight()
                        && y >= secondary.getTop() && y <= secondary.getBottom();
                this.downInSecondary = insideSecondary;
                // The long press fires on the window's main-thread handler 700 ms after the press,
                // unless a drag, UP or CANCEL removes it first.
                this.longPressTask = new LongPressTask(this, v, 3);
                h.postDelayed(this.longPressTask, 700L);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Raw screen coordinates are used because the window moves during a drag, which
                // would shift view-local coordinates under the finger.
                int dx = (int) (ev.getRawX() - this.downRawX);
                int dy = (int) (ev.getRawY() - this.downRawY);
                float density = ow.context.getResources().getDisplayMetrics().density;
                // The slop is 12 dp, for example 36 px at density 3. Once it is exceeded, dragged
                // stays true until the next press.
                float threshold = density * 12.0f;
                if (!this.dragged && (Math.abs(dx) > threshold || Math.abs(dy) > threshold)) {
                    this.dragged = true;
                    if (this.longPressTask != null) {
                        h.removeCallbacks(this.longPressTask);
                    }
                }
                if (this.dragged) {
                    ow.layoutParams.x = this.startWindowX + dx;
                    ow.layoutParams.y = this.startWindowY + dy;
                    try {
                        ow.windowManager.updateViewLayout(ow.overlayView, ow.layoutParams);
                    } catch (Throwable ignored) {}
                    return true;
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (this.longPressTask != null) {
                    h.removeCallbacks(this.longPressTask);
                }
                long held = System.currentTimeMillis() - this.downTime;
                // A tap needs no drag, no fired long press and under 300 ms, so a release between
                // 300 and 700 ms runs nothing. The secondary anchor is checked first, so a press
                // inside both runs only secondaryAction.
                if (!this.dragged && !this.longPressFired && held < 300L) {
                    if (this.downInSecondary && ow.secondaryAction != null) {
                        ow.secondaryAction.run();
                        return true;
                    }
                    if (this.downInPrimary && ow.primaryAction != null) {
                        ow.primaryAction.run();
                        return true;
                    }
                    return true;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (this.longPressTask != null) {
                    h.removeCallbacks(this.longPressTask);
                    return true;
                }
                return true;
            }
            default:
                // Other actions, such as extra pointers going down, are not consumed.
                return false;
        }
    }
}
