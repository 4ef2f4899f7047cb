/*
 * Mutable holder of two public values; pairs compare by identity, since no equals is defined.
 */
package common;

/** 可变的一对值。 */
public final class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
