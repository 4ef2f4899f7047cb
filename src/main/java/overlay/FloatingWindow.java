package overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.mahjong.assist.ServiceCommandTask;

import com.daldelix.majiang3.service.AssistantService;

/**
 * State of the floating overlay window, shared with its touch listener and
 * status update tasks.
 */
public final class FloatingWindow {

    public final Context context;
    public final WindowManager windowManager;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so writes from one thread are visible to readers on another.
     */
    public volatile boolean busy = false;
    public View overlayView;

    // Tap targets: a tap inside anchorView runs primaryAction, a tap inside
    // secondaryAnchor runs secondaryAction.
    public View anchorView;
    public WindowManager.LayoutParams layoutParams;
    public TextView statusView;
    public TextView resultView;

    public View secondaryAnchor;
    public float textSizePx;           // base status text size in px, scaled down for longer text

    // Action callbacks; primaryAction and secondaryAction are invoked from the touch listener.
    public ServiceCommandTask confirmAction;
    public ServiceCommandTask dismissAction;
    public ServiceCommandTask primaryAction;
    public ServiceCommandTask secondaryAction;

    /**
     * Status tasks check this before touching any views.
     */
    public boolean attached;

    public FloatingWindow(AssistantService service) {
        this.context = service.getApplicationContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.75 gives 44.
     */
    public final int toPx(int dp) {
        return Math.round(dp * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * On the main thread the action completes before return. Elsewhere it is queued.
     */
    public final void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
            return;
        }
        this.handler.post(action);
    }

    public final void setStatusText(String s) {
        if (statusView == null) {
            return;
        }
        String text = (s == null || s.isEmpty()) ? "—" : s;
        // Text of 3 or more characters shrinks to 75%: a 40 px base gives 30 px. The single dash
        // keeps full size.
        float scale = (text.length() >= 3) ? 0.75f : 1.0f;
        // While the base size is 0 the current text size stays unchanged.
        if (this.textSizePx > 0f) {
            statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizePx * scale);
        }
        statusView.setText(text);
    }
}
