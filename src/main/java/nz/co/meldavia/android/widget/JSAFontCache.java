package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Implemented by an Application that keeps the typefaces it has loaded, so the font widgets share one Typeface per
 * asset instead of loading the font file again for every view.
 */
public interface JSAFontCache {

    /**
     * @param context Context of the view asking
     * @param typefaceName Path of the font under assets (the jsaTypeface attribute)
     * @return the typeface, or null if it cannot be loaded
     */
    public Typeface getTypeFace(Context context, String typefaceName);
}
