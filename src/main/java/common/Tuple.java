/*
 * Immutable holder of a count, an arity and two untyped values; callers must cast first and second
 * back to their real types.
 */
package common;

/** 计数 + 两个值。 */
public final class Tuple {
    public final int count;
    public final int arity;
    public final Object first;
    public final Object second;

    public Tuple(int count, int arity, Object first, Object second) {
        this.count = count;
        this.arity = arity;
        this.first = first;
        this.second = second;
    }
}
