/*
 * Captures the paint, text direction, break strategy and hyphenation frequency from a
 * PrecomputedText.Params so two sets of layout parameters can be compared as values. equals
 * compares individual paint attributes instead of paint identity, and hashCode hashes a subset of
 * those attributes, so equal objects get equal hashes. toString prints the same values for
 * debugging.
 */
package text;

import android.graphics.Paint;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

/**
 * 文本布局参数封装类。
 *
 * <p>封装了影响文本测量和布局的参数。两个 LayoutParams 相等当且仅当
 * 所比较的排版参数都相同。</p>
 */
public final class TextLayoutParams {

    /** 文本画笔（包含字号、字体等信息） */
    public final TextPaint paint;

    /** 文本方向启发算法（LTR/RTL） */
    public final TextDirectionHeuristic textDirection;

    /** 断行策略 */
    public final int breakStrategy;

    /** 连字策略（断词排版） */
    public final int hyphenationFrequency;

    /**
     * 从 PrecomputedText.Params 构造 LayoutParams。
     *
     * @param params 预计算文本参数
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        // All four values are read once here; later comparisons go through the stored paint's
        // getters.
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    /**
     * 比较两个 LayoutParams 是否相等。
     */
    @Override
    public boolean equals(Object other) {
        // Identity short-cuts the comparison; null and other types fail the instanceof check.
        if (other == this) return true;
        if (!(other instanceof TextLayoutParams)) return false;

        final TextLayoutParams o = (TextLayoutParams) other;
        // Floats are compared exactly with ==, the typeface by equals with both-null counting as
        // equal, and the direction heuristic by reference, so two params must share the same
        // heuristic instance.
        return breakStrategy == o.breakStrategy &&
               hyphenationFrequency == o.hyphenationFrequency &&
               (paint.getTextSize() == o.paint.getTextSize()) &&
               (paint.getTextScaleX() == o.paint.getTextScaleX()) &&
               (paint.getTextSkewX() == o.paint.getTextSkewX()) &&
               (paint.getLetterSpacing() == o.paint.getLetterSpacing()) &&
               TextUtils.equals(paint.getFontFeatureSettings(),
                               o.paint.getFontFeatureSettings()) &&
               paint.getFlags() == o.paint.getFlags() &&
               paint.isElegantTextHeight() == o.paint.isElegantTextHeight() &&
               paint.getTextLocales().equals(o.paint.getTextLocales()) &&
               (paint.getTypeface() == null ? o.paint.getTypeface() == null
                                            : paint.getTypeface().equals(o.paint.getTypeface())) &&
               textDirection == o.textDirection;
    }

    /**
     * 获取哈希码。
     */
    @Override
    public int hashCode() {
        // Font feature settings, which equals compares, are left out of the hash; that still keeps
        // equal objects' hashes equal.
        return Objects.hash(
                paint.getTextSize(),
                paint.getTextScaleX(),
                paint.getTextSkewX(),
                paint.getLetterSpacing(),
                paint.getFlags(),
                paint.getTextLocales(),
                paint.getTypeface(),
                paint.isElegantTextHeight(),
                textDirection,
                breakStrategy,
                hyphenationFrequency);
    }

    /**
     * 获取字符串表示（用于调试）。
     */
    @Override
    public String toString() {
        // Also prints font variation settings, which equals does not compare.
        return "{"
                + "textSize=" + paint.getTextSize()
                + ", textScaleX=" + paint.getTextScaleX()
                + ", textSkewX=" + paint.getTextSkewX()
                + ", letterSpacing=" + paint.getLetterSpacing()
                + ", elegantTextHeight=" + paint.isElegantTextHeight()
                + ", textLocale=" + paint.getTextLocales()
                + ", typeface=" + paint.getTypeface()
                + ", variationSettings=" + paint.getFontVariationSettings()
                + ", textDir=" + textDirection
                + ", breakStrategy=" + breakStrategy
                + ", hyphenationFrequency=" + hyphenationFrequency
                + "}";
    }
}
