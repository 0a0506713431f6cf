package nz.co.meldavia.android.util;

import java.util.ArrayList;

/**
 * Integer and number type helpers.
 */
public abstract class JSAIntegerUtil {

    /**
     * @return true for the whole number types: byte, short, int, long and their wrappers
     */
    public static boolean isInteger(Class<?> type) {
        // char and Character are not counted, nor are other Number types such as BigInteger.
        return type == Integer.TYPE || type == Integer.class
                || type == Long.TYPE || type == Long.class
                || type == Short.TYPE || type == Short.class
                || type == Byte.TYPE || type == Byte.class;
    }

    /**
     * @return true for float, double and their wrappers
     */
    public static boolean isFloatingPoint(Class<?> type) {
        // Only these four exact classes match; BigDecimal and other Number subclasses do not.
        return type == Float.TYPE || type == Float.class
                || type == Double.TYPE || type == Double.class;
    }

    public static ArrayList<Integer> toArrayList(int[] values) {
        return JSAArrayUtil.fromPrimitiveList(values);
    }

}
