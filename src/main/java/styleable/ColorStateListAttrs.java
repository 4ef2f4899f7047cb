/*
 * Attribute ids read from a color state list item. Index 0 is the platform color, 1 and 2 are the
 * platform alpha and lStar, and 3 and 4 are the app's own alpha and lStar.
 */
package styleable;

import cn.daldelix.mahjongai.third.R;

/** 颜色状态列表 item 读取的属性，顺序即 TypedArray 下标。 */
public final class ColorStateListAttrs {
    public static final int[] ITEM = {
            android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, R.attr.alpha, R.attr.lStar,
    };

    private ColorStateListAttrs() {}
}
