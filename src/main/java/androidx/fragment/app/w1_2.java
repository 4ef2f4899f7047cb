package androidx.fragment.app;

/** 画布拖动状态的编号换算：原值减 1。 */
public final class w1_2 {
    private w1_2() {}

    public static int e(int state) {
        return state - 1;
    }
}
