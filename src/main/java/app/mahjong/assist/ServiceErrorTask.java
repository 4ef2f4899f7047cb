/*
 * Carries an error to one of two AssistantService reporters as a Runnable: serviceStep 0 reports a
 * model load failure, and any other value shows the save-error toast.
 */
package app.mahjong.assist;

import com.daldelix.majiang3.service.AssistantService;

/**
 * Reports an error through AssistantService, selected by serviceStep.
 **/
public record ServiceErrorTask(AssistantService service, Throwable error, int serviceStep) implements Runnable {

    @Override
    public void run() {
        switch (serviceStep) {
            case 0:
                AssistantService.showModelLoadError(service, error);
                break;
            default:
                AssistantService.showSaveErrorToast(service, error);
                break;
        }
    }
}
