/*
 * Puts one of three fixed status texts into a FloatingWindow, picked by mode, and sets the
 * window's busy flag to match that state.
 */
package overlay;

import cn.daldelix.mahjongai.third.R;

/** Sets the floating window's status text: waiting (mode 0), recognizing (mode 1) or error. */
public final class AdviceStatusTask implements Runnable {

    public final int mode;
    public final FloatingWindow overlay;

    public AdviceStatusTask(FloatingWindow overlay, int mode) {
        this.mode = mode;
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        // Each branch does nothing once the window is no longer attached. Any mode other than 0 or
        // 1 is handled as the error case.
        switch (this.mode) {
            case 0: {
                FloatingWindow ow = this.overlay;
                if (ow.attached) {
                    ow.busy = false;
                    ow.setStatusText(ow.context.getString(R.string.advice_waiting));
                }
                break;
            }
            case 1: {
                FloatingWindow ow = this.overlay;
                if (ow.attached) {
                    ow.busy = false;
                    ow.setStatusText("识别中");
                }
                break;
            }
            default: {
                FloatingWindow ow = this.overlay;
                if (ow.attached) {
                    // Only the error branch marks the window busy; the two normal states clear the
                    // flag.
                    ow.busy = true;
                    ow.setStatusText("出错");
                }
                break;
            }
        }
    }
}
