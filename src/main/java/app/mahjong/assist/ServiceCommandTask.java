/*
 * Lets fixed AssistantService operations be posted as Runnables, with key choosing the operation.
 * The choices cover entering calibration or laizi calibration, showing the laizi chooser, and the
 * debug snapshot save steps. They also cover the frame timer loop and showing or hiding the box
 * overlay.
 */
package app.mahjong.assist;

import com.daldelix.majiang3.service.AssistantService;

/**
 * Runs one of the fixed AssistantService calls, selected by key.
 **/
public record ServiceCommandTask(AssistantService service, int key) implements Runnable {

    @Override
    public void run() {
        switch (key) {
            case 0:
                AssistantService.enterCalibrationFromService(service);
                break;
            case 1:
                AssistantService.enterLaiziCalibrationFromService(service);
                break;
            case 2:
                AssistantService.showLaiziChooserFromService(service);
                break;
            case 3:
                AssistantService.saveDebugSnapshotFromService(service);
                break;
            case 4:
                AssistantService.frameTimerLoop(service);
                break;
            case 5:
                AssistantService.proceedDebugSave(service);
                break;
            case 6:
                AssistantService.showDebugSavedToast(service);
                break;
            case 7:
                AssistantService.showBoxOverlay(service);
                break;
            case 8:
                AssistantService.hideBoxOverlay(service);
                break;
            // Every key outside 0 to 8 resumes the service; AssistantCallback.onClose posts key 9
            // to reach this branch.
            default:
                AssistantService.resume(service);
                break;
        }
    }
}
