package nz.co.meldavia.android.util;

/**
 * Ready-made filter functions for {@link JSAArrayUtil#filter}.
 */
public abstract class JSAFilterUtil {

    /**
     * Keeps the non-null items.
     */
    public static class NonNullFilterFunction<T> implements JSAArrayUtil.FilterFunction<T> {

        /**
         * Holds no state, so a single instance can be shared between calls.
         */
        @Override
        public boolean filter(T item) {
            return item != null;
        }
    }

}
