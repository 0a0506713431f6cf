/*
 * A CheckedTextView that sets its typeface from the jsaTypeface attribute during inflation. The
 * typeface is taken from the Application when it implements JSAFontCache, otherwise from the app's
 * assets, and any failure is logged so the default font stays. The context-only constructor leaves
 * the font unchanged.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontCheckedTextView extends CheckedTextView {

    // region [Constructor]
    public JSAFontCheckedTextView(Context context) {
        // must have context constructor...
        super(context);
    }

    public JSAFontCheckedTextView(Context context, AttributeSet attrs) {
        // must have context AND attribute set constructor
        super(context, attrs);
        // Called after super so the custom typeface overrides styled defaults.
        initialiseAttributes(context, attrs);
    }

    public JSAFontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        // constructor with style
        super(context, attrs, defStyle);
        // The styled constructor applies the same typeface lookup; defStyle only affects the base
        // attributes.
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(Context context, AttributeSet attrs) {
        // Only jsaTypeface is read from the shared styleable, and the array is recycled right
        // after.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String typefaceName = typedArray.getString(R.styleable.JSAFontTextView_jsaTypeface);
        typedArray.recycle();

        initialiseTypeface(context, typefaceName);
    }
    // endregion

    // region [Typeface]
    protected void initialiseTypeface(Context context, String typefaceName) {
        // Returns early in the editor preview or when no name was given.
        if (context == null || typefaceName == null || isInEditMode()) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        try {
            Typeface typeface;
            // A font cache on the application context takes priority over direct asset loading.
            if (applicationContext instanceof JSAFontCache) {
                typeface = ((JSAFontCache)applicationContext).getTypeFace(context, typefaceName);
            } else {
                AssetManager assets = context.getAssets();
                // The name is an asset path; a missing file throws into the catch.
                typeface = Typeface.createFromAsset(assets, typefaceName);
            }
            // A null typeface leaves the view's current one.
            if (typeface != null)
                setTypeface(typeface);
        } catch (Exception e) {
            // Logs the class and font name so a broken asset can be traced without a crash.
            JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + typefaceName, e);
        }
    }
    // endregion

}
