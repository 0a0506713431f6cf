package nz.co.meldavia.android.tuple;

/**
 * An immutable pair of values; either may be null.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class JSATuple<A, B> {

    /**
     * equals and hashCode are not overridden, so two tuples holding equal values are not equal.
     */
    private final A mA;
    private final B mB;

    public JSATuple(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }

}
