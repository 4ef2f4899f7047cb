package app.mahjong.assist;

import android.graphics.PointF;

import java.util.ArrayList;

/** 旋转矩形：中心、半宽、半高与旋转角（弧度），坐标为屏幕坐标。 */
public final class MarkedRect {
    public final float centerX;
    public final float centerY;
    public final float halfWidth;
    public final float halfHeight;
    public final float rotation;

    public MarkedRect(float centerX, float centerY, float halfWidth, float halfHeight, float rotation) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.halfWidth = halfWidth;
        this.halfHeight = halfHeight;
        this.rotation = rotation;
    }

    /** 矩形自身坐标（以中心为原点、未旋转）→ 屏幕坐标。 */
    public PointF toScreen(float lx, float ly) {
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        return new PointF((float) (centerX + lx * cos - ly * sin), (float) (centerY + lx * sin + ly * cos));
    }

    /** 屏幕坐标 → 矩形自身坐标。 */
    public PointF toLocal(float x, float y) {
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        float dx = x - centerX, dy = y - centerY;
        return new PointF((float) (dx * cos + dy * sin), (float) (-dx * sin + dy * cos));
    }

    public boolean contains(float x, float y) {
        PointF p = toLocal(x, y);
        return Math.abs(p.x) <= halfWidth && Math.abs(p.y) <= halfHeight;
    }

    /** 四个角：0 左上、1 右上、2 右下、3 左下（未旋转时）。 */
    public PointF[] corners() {
        return new PointF[]{toScreen(-halfWidth, -halfHeight), toScreen(halfWidth, -halfHeight),
                toScreen(halfWidth, halfHeight), toScreen(-halfWidth, halfHeight)};
    }

    /**
     * 用一条轴向直线裁剪多边形（Sutherland–Hodgman 的一步），保留的一侧：
     * 'L' x ≥ v，'R' x ≤ v，'T' y ≥ v，'B' y ≤ v。
     */
    public static ArrayList<PointF> clipEdge(ArrayList<PointF> polygon, char edge, float v) {
        ArrayList<PointF> out = new ArrayList<>(polygon.size() + 2);
        for (int i = 0, n = polygon.size(); i < n; i++) {
            PointF cur = polygon.get(i), prev = polygon.get((i + n - 1) % n);
            boolean curIn = inside(cur, edge, v), prevIn = inside(prev, edge, v);
            if (curIn != prevIn) {
                boolean vertical = edge == 'L' || edge == 'R';
                float t = vertical ? (v - prev.x) / (cur.x - prev.x) : (v - prev.y) / (cur.y - prev.y);
                out.add(new PointF(prev.x + t * (cur.x - prev.x), prev.y + t * (cur.y - prev.y)));
            }
            if (curIn) out.add(cur);
        }
        return out;
    }

    private static boolean inside(PointF p, char edge, float v) {
        switch (edge) {
            case 'L': return p.x >= v;
            case 'R': return p.x <= v;
            case 'T': return p.y >= v;
            default: return p.y <= v;
        }
    }
}
