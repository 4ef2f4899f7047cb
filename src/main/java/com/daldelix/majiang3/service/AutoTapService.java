package com.daldelix.majiang3.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * 自动出牌的点击服务（AccessibilityService）。
 *
 * <p>通过无障碍的 {@link GestureDescription} 在屏幕上派发点击。用户必须在「设置 → 无障碍」里手动启用本服务。
 */
public final class AutoTapService extends AccessibilityService {

    private static final String TAG = "V3-autotap";
    private static volatile AutoTapService sInstance;

    /** 本服务是否已连接（用户已在「无障碍」里开启）。 */
    public static boolean isReady() {
        return sInstance != null;
    }

    /** 在 (x,y) 派发一个短按手势。 */
    public static boolean tap(float x, float y) {
        AutoTapService inst = sInstance;
        if (inst == null) {
            Log.w(TAG, "无障碍服务未连接，忽略点击 (" + (int) x + "," + (int) y + ")");
            return false;
        }
        return inst.dispatchTap(x, y);
    }

    private boolean dispatchTap(float x, float y) {
        try {
            Path p = new Path();
            p.moveTo(x, y);
            // 按压时长在 40~80ms 之间随机
            long duration = 40L + (long) (Math.random() * 40L);
            GestureDescription.StrokeDescription s = new GestureDescription.StrokeDescription(p, 0, duration);
            GestureDescription gd = new GestureDescription.Builder()
                    .addStroke(s).build();
            boolean ok = dispatchGesture(gd, null, null);
            Log.i(TAG, "点击 (" + (int) x + "," + (int) y + ") 派发=" + ok);
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "点击派发异常：" + t.getMessage());
            return false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // 本服务不监听无障碍事件，只用于点击派发。
    }

    @Override
    public void onInterrupt() {
        // 本服务不监听无障碍事件，只用于点击派发。
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
        Log.i(TAG, "无障碍服务已连接（自动出牌可用）");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        Log.i(TAG, "无障碍服务已断开（自动出牌不可用）");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }
}
