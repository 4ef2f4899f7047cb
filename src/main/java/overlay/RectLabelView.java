/*
 * Draws a rounded outline for each Tile in items, colored by its class id, and for tiles scoring
 * at least 0.45 a filled label with the class display name just above the box. Tile boxes are in
 * screen coordinates, so onDraw shifts the canvas by the view's own on-screen position before
 * drawing and restores it afterwards.
 */
package overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import app.vision.Tile;
import app.labels.LabelUtils;

import java.util.ArrayList;

/**
 * 绘制识别得到的目标矩形框和标签文字的自定义 View。
 */
public final class RectLabelView extends View {
    public static final int[] PALETTE = new int[]{
            0xFFF59E0B, 0xFF38BDF8, 0xFF22C55E, 0xFFF97316, 0xFFF43F5E,
            0xFFA78BFA, 0xFFFACC15
    };
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();
    public ArrayList<Tile> items = new ArrayList<>();

    public RectLabelView(Context context) {
        super(context);
        // Set so onDraw is called for this View.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * 1.4f);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(8f * density);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        canvas.save();
        // 以屏幕坐标绘制
        canvas.translate(-loc[0], -loc[1]);
        for (Tile tile : this.items) {
            // The class id picks a palette entry by remainder, e.g. classId 9 → 9 % 7 = 2 → the
            // green entry; abs keeps negative ids in range.
            int color = PALETTE[Math.abs(tile.classId) % PALETTE.length];
            strokePaint.setColor(color);
            RectF rect = tile.box();
            canvas.drawRoundRect(rect, 5f * density, 5f * density, strokePaint);
            // Low-scoring tiles keep their outline but get no label.
            if (tile.score < 0.45f) continue;
            String label = LabelUtils.displayName(tile.classId);
            textPaint.getTextBounds(label, 0, label.length(), this.textBounds);
            float pad = 3f * density;
            float padV = 2f * density;
            float bw = pad * 2f + this.textBounds.width();
            float bh = padV * 2f + this.textBounds.height();
            // The label box is clamped so it stays within the view's width and not left of 0, and
            // sits 1 pixel above the box, clamped to 0 for boxes near the top.
            float bx = Math.max(0f, Math.min(this.getWidth() - bw, rect.left));
            float by = Math.max(0f, rect.top - bh - 1f);
            // 标签底色：框颜色，约 70% 不透明
            fillPaint.setColor(
                    color & 0xFFFFFF | 178 << 24
            );
            canvas.drawRoundRect(bx, by, bx + bw, by + bh, 4f * density, 4f * density, fillPaint);
            // The baseline is set at the top padding plus the text height so the glyphs sit inside
            // the padded box.
            canvas.drawText(label, bx + pad, by + padV + this.textBounds.height(), this.textPaint);
        }
        canvas.restore();
    }
}
