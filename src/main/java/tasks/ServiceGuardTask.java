/*
 * When run, passes the TableState captured at construction to AssistantService.applyProfile for
 * the callback's service. The object is passed as is, so changes made to it before the task runs
 * are applied too.
 */
package tasks;

import app.mahjong.assist.AssistantCallback;
import app.mahjong.assist.TableState;

import com.daldelix.majiang3.service.AssistantService;

/** 校准保存后，在主线程把新方案交给服务。 */
public final class ServiceGuardTask implements Runnable {
    public final AssistantCallback callback;
    public final TableState state;
    public final int mode;

    public ServiceGuardTask(AssistantCallback callback, TableState state, int mode) {
        this.callback = callback;
        this.state = state;
        this.mode = mode;
    }

    @Override
    public void run() {
        AssistantService.applyProfile(callback.service, state);
    }
}
