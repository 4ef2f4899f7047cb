package overlay;

/** 校准画布的监听者；画布通过它找到 CalibrationController。 */
public interface CalibrationListener {
}
