/*
 * RECT is the mode where the calibration canvas collects rectangles, TAP the mode where it holds a
 * single tapped point.
 */
package overlay;

public enum SelectionMode {
    RECT, TAP
}
