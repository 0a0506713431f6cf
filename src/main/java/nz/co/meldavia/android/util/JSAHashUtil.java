package nz.co.meldavia.android.util;

/**
 * Hash code and hex helpers.
 */
public abstract class JSAHashUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * An int is its own hash, the same as Integer.hashCode.
     */
    public static int hashCode(int value) {
        return value;
    }

    /**
     * Same as Double.hashCode: the two halves of the value's bits folded together.
     */
    public static int hashCode(double value) {
        long bits = Double.doubleToLongBits(value);
        // For example, 1.0 has bits 0x3FF0000000000000, giving 0x3FF00000 ^ 0 = 0x3FF00000.
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * @return the bytes as lower case hex, two digits per byte
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift undoes sign extension, so byte -1 gives "ff" and the index
            // stays within 0..15.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

}
