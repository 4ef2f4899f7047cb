package app.vision;

import android.graphics.RectF;

/** 抑制前的候选框。 */
public final class Candidate {
    public final int classIndex;
    public final String label;
    public final String normalized;
    public final float score;
    public final RectF rect;

    public Candidate(int classIndex, String label, String normalized, float score, RectF rect) {
        this.classIndex = classIndex;
        this.label = label;
        this.normalized = normalized;
        this.score = score;
        this.rect = rect;
    }
}
