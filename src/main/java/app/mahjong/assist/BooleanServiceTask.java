package app.mahjong.assist;

import com.daldelix.majiang3.service.AssistantService;

/**
 * Runs an AssistantService call that takes a boolean flag, selected by serviceStep.
 **/
public record BooleanServiceTask(AssistantService service, boolean flagOff, int serviceStep) implements Runnable {

    @Override
    public void run() {
        // Step 0 shows laizi options and every other value starts calibration. flagOff is passed
        // unchanged to both.
        switch (serviceStep) {
            case 0:
                AssistantService.showLaiziOptionsFromService(service, flagOff);
                break;
            default:
                AssistantService.startCalibrationFromService(service, flagOff);
                break;
        }
    }
}
