/*
 * A CheckBox whose label font comes from the jsaTypeface attribute, supplied by a JSAFontCache
 * application or loaded from assets, with failures only logged. Only the two constructors shown
 * exist, and the context-only one sets no typeface.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontCheckBox extends CheckBox {

    // region [Constructor]
    public JSAFontCheckBox(Context context) {
        // must have context constructor...
        super(context);
    }

    public JSAFontCheckBox(Context context, AttributeSet attrs) {
        // must have context AND attribute set constructor
        super(context, attrs);
        // Applied after the base constructor so the custom font replaces the styled default.
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(Context context, AttributeSet attrs) {
        // The name is copied out of the shared JSAFontTextView attributes before the array is
        // recycled.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String typefaceName = typedArray.getString(R.styleable.JSAFontTextView_jsaTypeface);
        typedArray.recycle();

        initialiseTypeface(context, typefaceName);
    }
    // endregion

    // region [Typeface]
    protected void initialiseTypeface(Context context, String typefaceName) {
        // Nothing is loaded in the editor preview or when the attribute is absent.
        if (context == null || typefaceName == null || isInEditMode()) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        try {
            Typeface typeface;
            // Prefers the application's font cache when it offers one.
            if (applicationContext instanceof JSAFontCache) {
                typeface = ((JSAFontCache)applicationContext).getTypeFace(context, typefaceName);
            } else {
                AssetManager assets = context.getAssets();
                // Otherwise the name is taken as a path inside the app's assets.
                typeface = Typeface.createFromAsset(assets, typefaceName);
            }
            // Keeps the current font when the cache returns null.
            if (typeface != null)
                setTypeface(typeface);
        } catch (Exception e) {
            // A load failure is logged, and the checkbox keeps its original font.
            JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + typefaceName, e);
        }
    }
    // endregion

}
