package app.resources;

/** sRGB ↔ CIE XYZ 与 L*（CIELAB 明度）换算。 */
public final class CamUtils {
    /** 线性 sRGB（0..100）→ XYZ（D65）。 */
    public static final float[][] SRGB_TO_XYZ = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f},
    };
    public static final float[][] XYZ_TO_SRGB = {
            {3.2413774792388685f, -1.5376652402851851f, -0.49885366846268053f},
            {-0.9691452513005321f, 1.8758853451067872f, 0.04156585616912061f},
            {0.05562093689691305f, -0.20395524564742123f, 1.0571799111220335f},
    };
    public static final float[] WHITE_POINT_D65 = {95.047f, 100.0f, 108.883f};

    private CamUtils() {}

    /** 8 位 sRGB 分量 → 线性值（0..100）。 */
    public static float linearized(int component) {
        float normalized = component / 255.0f;
        return normalized <= 0.04045f
                ? normalized / 12.92f * 100.0f
                : (float) Math.pow((normalized + 0.055f) / 1.055f, 2.4f) * 100.0f;
    }

    /** 线性值（0..100）→ 8 位 sRGB 分量。 */
    public static int delinearized(float linear) {
        float normalized = linear / 100.0f;
        float v = normalized <= 0.0031308f
                ? normalized * 12.92f
                : 1.055f * (float) Math.pow(normalized, 1.0 / 2.4) - 0.055f;
        return Math.max(0, Math.min(255, Math.round(v * 255.0f)));
    }

    /** L*（0..100）→ 相对亮度 Y（0..100）。 */
    public static float yFromLstar(float lstar) {
        float fy = (lstar + 16.0f) / 116.0f;
        return lstar > 8.0f ? fy * fy * fy * 100.0f : lstar / 903.2963f * 100.0f;
    }

    /** 给定 L* 的灰色。 */
    public static int argbFromLstar(float lstar) {
        int c = delinearized(yFromLstar(lstar));
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    public static int argbFromXyz(float x, float y, float z) {
        float[][] m = XYZ_TO_SRGB;
        int r = delinearized(m[0][0] * x + m[0][1] * y + m[0][2] * z);
        int g = delinearized(m[1][0] * x + m[1][1] * y + m[1][2] * z);
        int b = delinearized(m[2][0] * x + m[2][1] * y + m[2][2] * z);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
