/*
 * Holds what the service's result overlay needs: the application context, its WindowManager, the
 * drawing view and a visibility flag. Only the constructor does work, fetching the window service
 * from the application context.
 */
package overlay;

import android.content.Context;
import android.view.WindowManager;

import com.daldelix.majiang3.service.AssistantService;

/**
 * 悬浮层窗口，持有识别结果绘制视图。
 */
public final class OverlayWindow {
    public RectLabelView overlay;
    public boolean visible;
    public final Context context;
    public final WindowManager windowManager;

    public OverlayWindow(AssistantService service) {
        Context context = service.getApplicationContext();
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

}
