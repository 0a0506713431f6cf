package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Resource and theme helpers.
 */
public abstract class JSAResourceUtil {

    /**
     * Reads a raw resource fully into memory (the resource stream is closed).
     */
    public static ByteArrayOutputStream getRawResource(Context context, int resourceId) throws IOException {
        // The whole resource is held in memory, so this suits small raw files only.
        return JSAFileUtil.readFileStream(context.getResources().openRawResource(resourceId));
    }

    /**
     * Resolves an attribute of the context's theme, following references, e.g.
     * resolveThemeAttribute(context, android.R.attr.listChoiceBackgroundIndicator).resourceId.
     *
     * @throws IllegalArgumentException if the theme does not define the attribute
     */
    public static TypedValue resolveThemeAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the value holds the final data rather than a
        // reference to another attribute.
        if (!context.getTheme().resolveAttribute(attribute, value, true)) {
            throw new IllegalArgumentException("theme attribute not found: " + attribute);
        }
        return value;
    }

}
