/*
 * Applies a custom font, named by the jsaTypeface XML attribute, to a radio button. The
 * constructors that take attributes read that name and pass it to initialiseTypeface. The font
 * comes from the application's JSAFontCache when it has one, and otherwise is loaded straight from
 * the assets. Any failure is logged and not thrown.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Extends RadioButton to provide extra support for applying custom font files. 
 */
public class JSAFontRadioButton extends RadioButton {

	// ================================================
	// Constructors
	// ================================================

	public JSAFontRadioButton(Context context) {
		// No attributes are read here, so the default font stays.
		super(context);
	}

	public JSAFontRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
	}

	public JSAFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
	}

	// ================================================
	// Protected Methods
	// ================================================

	/**
	 * Load and apply attributes from defined XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
		String typefaceName = typedAttributes.getString(R.styleable.JSAFontTextView_jsaTypeface);
		// The array is recycled before the font is loaded because only the name string is needed
		// from it.
		typedAttributes.recycle();

		this.initialiseTypeface(context, typefaceName);
	}

	/**
	 * Assign to the view the given override font.
	 * 
	 * @param typefaceName
	 */
	protected void initialiseTypeface(Context context, String typefaceName) {
		// A null name means the attribute was absent, and edit mode skips asset loading inside the
		// layout editor.
		if (context == null || typefaceName == null || this.isInEditMode()) {
			return;
		}

		Context applicationContext = context.getApplicationContext();

		try {
			Typeface typeFace = null;

			// The application's cache is used when the application context is a JSAFontCache;
			// otherwise the name is treated as an asset path.
			if (applicationContext instanceof JSAFontCache) {
				typeFace = ((JSAFontCache)applicationContext).getTypeFace(context, typefaceName);

			} else {
				typeFace = Typeface.createFromAsset(context.getAssets(), typefaceName);
			}

			// A null result leaves the current typeface in place.
			if (typeFace != null) {
				this.setTypeface(typeFace);
			}

		} catch (Exception e) {
			// Any exception is caught and logged with the class and font name, so a missing font
			// file leaves the default font instead of crashing.
			JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typefaceName, e);
		}
	}

}
