package app.resources;

import android.graphics.Color;

/**
 * CAM16 色貌：色相（度）、彩度 C、明度 J，以及 CAM16-UCS 坐标 J*、a*、b*（用于色差）。
 * 按 Li 等人 2017 年发表的 CAM16 模型计算。
 */
public final class CamColor {
    public final float hue;
    public final float chroma;
    public final float lightness;
    public final float jStar;
    public final float aStar;
    public final float bStar;

    private CamColor(float hue, float chroma, float lightness, float m) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.jStar = 1.7f * lightness / (1.0f + 0.007f * lightness);
        float mStar = (float) (Math.log1p(0.0228 * m) / 0.0228);
        double hueRad = Math.toRadians(hue);
        this.aStar = (float) (mStar * Math.cos(hueRad));
        this.bStar = (float) (mStar * Math.sin(hueRad));
    }

    /** XYZ → CAM16 的 RGB 锥响应。 */
    static float[] toCam16Rgb(float x, float y, float z) {
        return new float[]{
                0.401288f * x + 0.650173f * y - 0.051461f * z,
                -0.250268f * x + 1.204414f * y + 0.045854f * z,
                -0.002079f * x + 0.048952f * y + 0.953127f * z,
        };
    }

    /** 在默认观察条件下看一个 sRGB 颜色。 */
    public static CamColor fromColor(int argb) {
        ViewingConditions env = ViewingConditions.DEFAULT;
        float red = CamUtils.linearized(Color.red(argb));
        float green = CamUtils.linearized(Color.green(argb));
        float blue = CamUtils.linearized(Color.blue(argb));
        float[][] m = CamUtils.SRGB_TO_XYZ;
        float[] rgbC = toCam16Rgb(m[0][0] * red + m[0][1] * green + m[0][2] * blue,
                m[1][0] * red + m[1][1] * green + m[1][2] * blue,
                m[2][0] * red + m[2][1] * green + m[2][2] * blue);
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            float rD = env.rgbD[i] * rgbC[i];
            float af = (float) Math.pow(env.fl * Math.abs(rD) / 100.0, 0.42);
            rgbA[i] = Math.signum(rD) * 400.0f * af / (af + 27.13f);
        }
        float a = (11.0f * rgbA[0] - 12.0f * rgbA[1] + rgbA[2]) / 11.0f;
        float b = (rgbA[0] + rgbA[1] - 2.0f * rgbA[2]) / 9.0f;
        float u = (20.0f * rgbA[0] + 20.0f * rgbA[1] + 21.0f * rgbA[2]) / 20.0f;
        float p2 = (40.0f * rgbA[0] + 20.0f * rgbA[1] + rgbA[2]) / 20.0f;
        float hue = (float) Math.toDegrees(Math.atan2(b, a));
        if (hue < 0) hue += 360.0f;
        float ac = p2 * env.nbb;
        float j = 100.0f * (float) Math.pow(ac / env.aw, env.c * env.z);
        float huePrime = hue < 20.14f ? hue + 360.0f : hue;
        float eHue = 0.25f * ((float) Math.cos(Math.toRadians(huePrime) + 2.0) + 3.8f);
        float p1 = 50000.0f / 13.0f * eHue * env.nc * env.ncb;
        float t = p1 * (float) Math.hypot(a, b) / (u + 0.305f);
        float alpha = (float) (Math.pow(t, 0.9) * Math.pow(1.64 - Math.pow(0.29, env.n), 0.73));
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        return new CamColor(hue, chroma, j, chroma * env.flRoot);
    }

    /** 由明度 J、彩度 C、色相 h（默认观察条件）构造。 */
    public static CamColor fromJch(float j, float c, float h) {
        return new CamColor(h, c, j, c * ViewingConditions.DEFAULT.flRoot);
    }

    /** 在给定观察条件下还原成 sRGB（超出色域的分量被截断）。 */
    public int toColor(ViewingConditions env) {
        float alpha = chroma == 0.0f || lightness == 0.0f ? 0.0f : chroma / (float) Math.sqrt(lightness / 100.0);
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, env.n), 0.73), 1.0 / 0.9);
        double hRad = Math.toRadians(hue);
        float eHue = 0.25f * ((float) Math.cos(hRad + 2.0) + 3.8f);
        float ac = env.aw * (float) Math.pow(lightness / 100.0, 1.0 / env.c / env.z);
        float p1 = eHue * (50000.0f / 13.0f) * env.nc * env.ncb;
        float p2 = ac / env.nbb;
        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);
        float gamma = 23.0f * (p2 + 0.305f) * t / (23.0f * p1 + 11.0f * t * hCos + 108.0f * t * hSin);
        float a = gamma * hCos;
        float b = gamma * hSin;
        float[] rgbA = {
                (460.0f * p2 + 451.0f * a + 288.0f * b) / 1403.0f,
                (460.0f * p2 - 891.0f * a - 261.0f * b) / 1403.0f,
                (460.0f * p2 - 220.0f * a - 6300.0f * b) / 1403.0f,
        };
        float[] rgbF = new float[3];
        for (int i = 0; i < 3; i++) {
            float base = Math.max(0.0f, 27.13f * Math.abs(rgbA[i]) / (400.0f - Math.abs(rgbA[i])));
            float rC = Math.signum(rgbA[i]) * (100.0f / env.fl) * (float) Math.pow(base, 1.0 / 0.42);
            rgbF[i] = rC / env.rgbD[i];
        }
        float x = 1.86206786f * rgbF[0] - 1.01125463f * rgbF[1] + 0.14918677f * rgbF[2];
        float y = 0.38752654f * rgbF[0] + 0.62144744f * rgbF[1] - 0.00897398f * rgbF[2];
        float z = -0.01584150f * rgbF[0] - 0.03412294f * rgbF[1] + 1.04996444f * rgbF[2];
        return CamUtils.argbFromXyz(x, y, z);
    }
}
