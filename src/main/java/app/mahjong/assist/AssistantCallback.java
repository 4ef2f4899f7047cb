/*
 * Bridges the calibration overlay back to the assistant service: a result or a close first clears
 * the calibration overlay. It then posts the follow-up step to the service's main handler instead
 * of running it inside the overlay callback.
 */
package app.mahjong.assist;

import com.daldelix.majiang3.service.AssistantService;

import overlay.OverlayCallback;
import tasks.ServiceGuardTask;

/**
 * Calibration overlay callback: clears the overlay and continues on the main handler.
 **/
public final class AssistantCallback implements OverlayCallback {
    public final AssistantService service;

    public AssistantCallback(AssistantService service) {
        this.service = service;
    }

    @Override
    public void onResult(TableState state) {
        AssistantService.clearCalibrationOverlay(service);
        AssistantService.getMainHandler(service).post(new ServiceGuardTask(this, state, 4));
    }

    @Override
    public void onClose() {
        AssistantService.clearCalibrationOverlay(service);
        // Key 9 reaches ServiceCommandTask's default branch, which calls AssistantService.resume.
        AssistantService.getMainHandler(service).post(new ServiceCommandTask(service, 9));
    }
}
