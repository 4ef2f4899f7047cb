/*
 * Writes a caller-given text into a FloatingWindow: into the result view in mode 0, otherwise
 * through setStatusText. Both paths do nothing once the window is detached.
 */
package overlay;

/** Posts a result text (mode 0) or a status text (other modes) to the floating window. */
public final class StatusUpdateTask implements Runnable {

    public final int mode;
    public final FloatingWindow overlay;
    public final String text;

    public StatusUpdateTask(FloatingWindow overlay, String text, int mode) {
        this.mode = mode;
        this.overlay = overlay;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                FloatingWindow ow = this.overlay;
                String msg = this.text;
                if (ow.attached) {
                    // A null or empty result is shown as a dash, and the busy flag is left as it
                    // was.
                    ow.resultView.setText(msg == null || msg.isEmpty() ? "—" : msg);
                }
                break;
            }
            default: {
                FloatingWindow ow = this.overlay;
                String msg = this.text;
                if (!ow.attached) {
                    return;
                }
                // Clears busy first; setStatusText applies its own dash fallback and shrinks text
                // of three or more characters.
                ow.busy = false;
                ow.setStatusText(msg);
                break;
            }
        }
    }
}
