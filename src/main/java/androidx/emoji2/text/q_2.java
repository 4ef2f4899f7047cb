package androidx.emoji2.text;

/** 可变的一对值。 */
public final class q_2 {
    public Object a;
    public Object b;

    public q_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
