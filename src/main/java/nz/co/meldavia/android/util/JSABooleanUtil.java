package nz.co.meldavia.android.util;

/**
 * Boolean type helpers.
 */
public abstract class JSABooleanUtil {

    /**
     * @return true for boolean and Boolean
     */
    public static boolean isBoolean(Class<?> type) {
        // Boolean.TYPE is the class of the primitive boolean, so both forms match.
        return type == Boolean.TYPE || type == Boolean.class;
    }

}
