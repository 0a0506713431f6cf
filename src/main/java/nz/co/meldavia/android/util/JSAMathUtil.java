package nz.co.meldavia.android.util;

/**
 * Angle and range helpers.
 */
public abstract class JSAMathUtil {

    private static final double RADIANS_PER_DEGREE = Math.PI / 180.0;

    public static double toRadians(double degrees) {
        return degrees * RADIANS_PER_DEGREE;
    }

    public static double toDegrees(double radians) {
        return radians / RADIANS_PER_DEGREE;
    }

    /**
     * Wraps a value onto the circular range [min, max), e.g. -90 on (0, 360) gives 270 and 360
     * gives 0.
     */
    public static double boundCircularValue(double value, double min, double max) {
        // Equal bounds would mean a zero range to take the remainder by.
        if (max <= min) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        double range = max - min;
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90; adding the range then
        // gives 270.
        double result = (value - min) % range;
        if (result < 0) {
            result += range;
        }
        return result + min;
    }

    public static float boundCircularValue(float value, float min, float max) {
        float result = (float) boundCircularValue((double) value, (double) min, (double) max);
        // rounding to float can land exactly on max; that is the same point as min
        return result >= max ? min : result;
    }

}
