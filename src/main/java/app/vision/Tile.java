/*
 * Immutable record of one recognised tile: class id, label, display name, confidence and screen
 * rectangle. box() returns the stored RectF itself, so a caller that changes it changes this
 * tile's box.
 */
package app.vision;

import android.graphics.RectF;

/** 一个识别结果：类别、标签、显示名、置信度与屏幕坐标框。 */
public final class Tile {
    public final int classId;
    public final String label;
    public final String shown;
    public final float score;
    private final RectF box;

    public Tile(int classId, String label, String shown, float score, RectF box) {
        this.classId = classId;
        this.label = label;
        this.shown = shown;
        this.score = score;
        this.box = box;
    }

    public RectF box() {
        return box;
    }
}
