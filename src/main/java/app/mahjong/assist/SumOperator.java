/*
 * Both arguments must be Integer when blockIndex is 0 and Float for any other value; other types
 * throw ClassCastException, and null throws NullPointerException on unboxing.
 */
package app.mahjong.assist;

import java.util.function.BiFunction;

/** 求和：blockIndex 为 0 时按 Integer 相加，否则按 Float 相加。
 */
public record SumOperator(int blockIndex) implements BiFunction {

    @Override
    public Object apply(Object left, Object right) {
        if (blockIndex == 0) {
            return Integer.sum((Integer) left, (Integer) right);
        } else {
            return Float.sum((Float) left, (Float) right);
        }
    }
}
