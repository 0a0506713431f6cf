/*
 * Extends the platform text appearance span so it can draw with a typeface loaded from a path held
 * in a custom styled attribute. Each constructor first lets the platform span set family, style,
 * size and colours, then reads that attribute. It comes from the given appearance style, or from
 * the context's theme when there is none. At measure time the path, or else the family, is loaded
 * through the application's font cache if the application is one, or else straight from assets.
 */
package nz.co.meldavia.android.text.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.JSAFontCache;

public class JSATypefaceTextAppearanceSpan extends TextAppearanceSpan {

    private Context mContext;
    private String mTypeface;

    public JSATypefaceTextAppearanceSpan(Context context, Parcel src) {
        super(src);
        initSpan(context, -1);
    }

    public JSATypefaceTextAppearanceSpan(Context context, int appearance) {
        super(context, appearance);
        initSpan(context, appearance);
    }

    public JSATypefaceTextAppearanceSpan(Context context, int appearance, int colorList) {
        super(context, appearance, colorList);
        initSpan(context, appearance);
    }

    public JSATypefaceTextAppearanceSpan(Context context, String family, int style, int size,
                                         ColorStateList color, ColorStateList linkColor) {
        super(family, style, size, color, linkColor);
        initSpan(context, -1);
    }

    private void initSpan(Context context, int appearance) {
        mContext = context;
        TypedArray a;
        // -1 marks that there is no style resource, so the attribute is read from the context's
        // theme.
        if (appearance == -1)
            a = context.obtainStyledAttributes(R.styleable.JSAFontTextView);
        else
            a = context.obtainStyledAttributes(appearance, R.styleable.JSAFontTextView);
        mTypeface = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        a.recycle();
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        int typeface = getTextStyle();

        // The custom attribute wins over the family. With no attribute and a family of "serif",
        // "serif" itself is passed on as the asset path.
        String typefacePath = mTypeface != null ? mTypeface : getFamily();
        Typeface tf = null;
        if (typefacePath != null || typeface != 0) {
            Typeface old = paint.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            // Styles add up: an old bold paint under an italic span asks for bold italic (1 | 2 =
            // 3).
            int want = oldStyle | typeface;

            if (typefacePath != null) {
                if (mContext.getApplicationContext() != null && mContext.getApplicationContext() instanceof JSAFontCache) {
                    JSAFontCache fontCache = (JSAFontCache) mContext.getApplicationContext();
                    tf = fontCache.getTypeFace(mContext, typefacePath);
                } else {
                    tf = Typeface.createFromAsset(mContext.getAssets(), typefacePath);
                }
            } else {
                if (old == null)
                    tf = Typeface.defaultFromStyle(want);
                else
                    tf = Typeface.create(old, want);
            }

            // Style bits the loaded face lacks are faked. If want is 3 and the face is plain (0),
            // fake is 3, so fake bold is turned on and the text is skewed.
            int fake = want & ~tf.getStyle();

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }

        int textSize = getTextSize();
        // A size of zero or less leaves the paint's current size alone.
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
    }
}
