/*
 * Wraps a tap at screen coordinates (x, y) as a Runnable for one of four static AssistantService
 * tap entry points.
 */
package app.mahjong.assist;

import com.daldelix.majiang3.service.AssistantService;

/** Runs one of the AssistantService tap calls at (x, y), selected by actionKind. **/
public record ServiceActionTask(float x, float y, int actionKind) implements Runnable {

    @Override
    public void run() {
        switch (actionKind) {
            case 0:
                AssistantService.tapForDiscard(x, y);
                break;
            case 1:
                AssistantService.tapForReact(x, y);
                break;
            case 2:
                AssistantService.tapForReactRetry(x, y);
                break;
            // Every actionKind other than 0, 1 and 2, negatives included, runs the discard retry.
            default:
                AssistantService.tapForDiscardRetry(x, y);
                break;
        }
    }
}
