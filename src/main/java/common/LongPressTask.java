/*
 * Runs when a press on the floating window is held long enough. It marks the press as fired on the
 * DragTouchListener, then runs the overlay's confirmAction if the press began in the primary area,
 * otherwise its dismissAction.
 */
package common;

import android.view.View;

import overlay.DragTouchListener;
import overlay.FloatingWindow;

/** 悬浮窗按住 700 ms：按在赖子卡上进入赖子校准，否则进入完整校准。 */
public final class LongPressTask implements Runnable {
    public final DragTouchListener listener;
    public final View view;
    public final int mode;

    public LongPressTask(DragTouchListener listener, View view, int mode) {
        this.listener = listener;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        listener.longPressFired = true;
        FloatingWindow ow = listener.overlay;
        Runnable action = listener.downInPrimary ? ow.confirmAction : ow.dismissAction;
        // Either action may be null; then only the flag changes.
        if (action != null) action.run();
    }
}
