/*
 * A long press finishes calibration on the overlay, like action 3 of ActionClickListener;
 * returning true consumes the event so no ordinary click follows.
 */
package overlay;

import android.view.View;

public final class LongPressListener implements View.OnLongClickListener {

    public LongPressListener(CalibrationOverlay controller) {
        this.controller = controller;
    }

    public final CalibrationOverlay controller;

    @Override
    public boolean onLongClick(View view) {
        this.controller.finishCalibration();
        return true;
    }
}
