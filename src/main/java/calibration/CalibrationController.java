/*
 * Has one method and no state; implementers learn only that the selection changed, not what was
 * added.
 */
package calibration;

/** 画布上新增矩形或点选位置后通知校准流程。 */
public interface CalibrationController {
    void onSelectionChanged();
}
