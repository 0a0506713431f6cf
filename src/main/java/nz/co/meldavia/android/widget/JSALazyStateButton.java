package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import nz.co.meldavia.android.R;

/**
 * Extends Button to provide image filter selection states to promote not maintaining state 
 * images in your drawable directories.
 */
public class JSALazyStateButton extends JSAFontButton {

	// ================================================
	// Members
	// ================================================

	private int mPressedFilterColor;
	private int mSelectedFilterColor;
	private int mCheckedFilterColor;

	private int mDisabledAlpha;

	// private filter - values can only default to the application specific defaults and will never require
	// XML definition
	private int mNoFilterColor;


	// ================================================
	// Constructors
	// ================================================

	public JSALazyStateButton(Context context) {
		super(context);
	}

	public JSALazyStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
	}

	public JSALazyStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
	}


	// ================================================
	// Protected Methods
	// ================================================

	/**
	 * Load and apply attributes from defined XML. If XML values not defined initialise defaults.
	 * 
	 * @param context
	 * @param attrs
	 * 
	 * (non-Javadoc)
	 * @see nz.co.meldavia.android.widget.JSAFontButton#initialiseAttributes(android.content.Context, android.util.AttributeSet)
	 */
	@Override
	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSALazyStateImageView);
		Resources resources = getResources();

		// getInteger reads the raw int of a colour value; the resource colour is used when the
		// attribute is missing.
		this.mPressedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaPressedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_pressed_filter));
		this.mSelectedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaSelectedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_selected_filter));
		this.mCheckedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaCheckedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_checked_filter));

		// An alpha between 0 and 255 applied to the background while disabled.
		this.mDisabledAlpha = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaDisabledAlpha,
				resources.getInteger(R.integer.JSALazyStateImageView_disabled_alpha));

		// Always taken from resources; there is no XML attribute for it.
		this.mNoFilterColor = resources.getColor(R.color.JSALazyStateImageView_no_filter);

		// The checked colour is read but never applied in refreshDrawableState.
		typedAttributes.recycle();
	}

	@Override
	public void refreshDrawableState() {
		super.refreshDrawableState();

		// Only the background drawable is tinted and faded; the text colour stays as it is.
		Drawable drawable = this.getBackground();

		if (drawable == null) {
			return;
		}
		drawable = drawable.mutate();

		// Re-applied on every state refresh, so enabling the button restores full opacity.
		drawable.setAlpha(this.isEnabled() ? 255 : this.mDisabledAlpha);

		// Selected takes precedence over pressed; any other state gets the no-filter colour.
		// SRC_ATOP tints only the drawable's opaque pixels.
		drawable.setColorFilter(
				this.isSelected() ? this.mSelectedFilterColor : (
						this.isPressed() ? this.mPressedFilterColor : this.mNoFilterColor), 
						PorterDuff.Mode.SRC_ATOP);
	}

}
