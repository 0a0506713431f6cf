package nz.co.meldavia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String building, conversion and decoding helpers.
 */
public abstract class JSAStringUtil {

    /* repeat */

    /**
     * e.g. repeat("-", 3) gives "---"; a count of 0 or less gives "".
     */
    public static String repeat(String s, int count) {
        return repeat(s, "", count);
    }

    /**
     * e.g. repeat("?", ", ", 3) gives "?, ?, ?"; a count of 0 or less gives "".
     */
    public static String repeat(String s, String separator, int count) {
        // Null parts are refused up front, even with a count of 0, instead of being appended as
        // the text "null".
        if (s == null || separator == null) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The separator goes before every item but the first, so there is none at either end.
            if (i != 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /* streams */

    /**
     * Reads the stream to its end as UTF-8 text. The stream is left open for the caller to close.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Bytes are gathered before decoding, so a multi-byte character split across two reads is
        // not broken.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        // Malformed UTF-8 becomes replacement characters rather than an error.
        return bos.toString("UTF-8");
    }

    /* enums */

    /**
     * @return the enum's name, or null for null
     */
    public static String enumToString(Enum<?> value) {
        // name() rather than toString(), so an enum that overrides toString still round-trips
        // through stringToEnum.
        return value == null ? null : value.name();
    }

    /**
     * @return the constant of that name, or defaultValue if the name is null or names no constant
     */
    public static <T extends Enum<T>> T stringToEnum(String name, T defaultValue, Class<T> clazz) {
        if (name == null) {
            return defaultValue;
        }
        try {
            // Names are case sensitive: "red" does not match a constant RED and gives the default.
            return Enum.valueOf(clazz, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /* decoding */

    /**
     * Turns the toString() form of a String, primitive or primitive wrapper back into a value of
     * that type.
     *
     * @return the decoded value, or null for a null value
     * @throws IllegalArgumentException if the type is not one of those, or the value does not
     * parse (NumberFormatException)
     */
    public static Object decodeString(String value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // Object and CharSequence take the text unchanged.
        if (type == String.class || type == CharSequence.class || type == Object.class) {
            return value;
        } else if (type == Integer.class || type == Integer.TYPE) {
            // Decimal only: "0x10" or "1.5" throw NumberFormatException, which is an
            // IllegalArgumentException.
            return Integer.valueOf(value);
        } else if (type == Long.class || type == Long.TYPE) {
            return Long.valueOf(value);
        } else if (type == Short.class || type == Short.TYPE) {
            return Short.valueOf(value);
        } else if (type == Byte.class || type == Byte.TYPE) {
            return Byte.valueOf(value);
        } else if (type == Double.class || type == Double.TYPE) {
            return Double.valueOf(value);
        } else if (type == Float.class || type == Float.TYPE) {
            return Float.valueOf(value);
        } else if (type == Boolean.class || type == Boolean.TYPE) {
            // Anything other than "true" in any letter case gives false, never an error.
            return Boolean.valueOf(value);
        } else if ((type == Character.class || type == Character.TYPE) && value.length() == 1) {
            return value.charAt(0);
        }
        throw new IllegalArgumentException("cannot decode \"" + value + "\" as " + type);
    }

}
