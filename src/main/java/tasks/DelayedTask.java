/*
 * When run, calls AssistantService.refreshSceneQuietly on the service reached through the stored
 * callback. The callback is captured at construction, so the task acts on that service even if it
 * runs later.
 */
package tasks;

import app.mahjong.assist.AssistantCallback;

import com.daldelix.majiang3.service.AssistantService;

/** 建议出错后的自动刷新（不弹 toast，保留赖子锁）。 */
public final class DelayedTask implements Runnable {
    public final int mode;
    public final AssistantCallback callback;

    public DelayedTask(int mode, AssistantCallback callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void run() {
        AssistantService.refreshSceneQuietly(callback.service);
    }
}
