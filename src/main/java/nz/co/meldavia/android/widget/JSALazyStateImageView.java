/*
 * Tints an image view by its state and fades it when disabled, so that separate state images are
 * not needed. The constructors that take attributes load filter colors and a disabled alpha from
 * XML, falling back to resource defaults. The no-filter color comes only from resources. Each time
 * the drawable state refreshes, the alpha is set, then one color filter is chosen by state.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAImageUtil;

/**
 * Extends ImageView to provide image filter selection states to promote not maintaining state 
 * images in your drawable directories.
 */
public class JSALazyStateImageView extends ImageView {

	// ================================================
	// Members
	// ================================================

	private int mPressedFilterColor;
	private int mSelectedFilterColor;
	private int mCheckedFilterColor;

	/**
	 * This alpha is applied while the view is disabled; enabled views use 255, which is fully
	 * opaque.
	 */
	private int mDisabledAlpha;

	// private filter - values can only default to the application specific defaults and will never require
	// XML definition
	private int mNoFilterColor;


	// ================================================
	// Constructors
	// ================================================

	public JSALazyStateImageView(Context context) {
		// No attributes are read here, so every color and the disabled alpha keep their zero field
		// defaults.
		super(context);
	}

	public JSALazyStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialiseAttributes(context, attrs);
	}

	public JSALazyStateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initialiseAttributes(context, attrs);
	}


	// ================================================
	// Protected Methods
	// ================================================

	/**
	 * Load and apply attributes from defined XML. If XML values not defined initialise defaults.
	 * 
	 * @param context
	 * @param attrs
	 */
	protected void initialiseAttributes(Context context, AttributeSet attrs) {
		TypedArray typedAttributes = context.obtainStyledAttributes(attrs, R.styleable.JSALazyStateImageView);
		Resources resources = this.getResources();

		// Each XML value is read as a raw integer, and the matching color resource is its default
		// when the attribute is absent.
		this.mPressedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaPressedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_pressed_filter));
		this.mSelectedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaSelectedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_selected_filter));
		this.mCheckedFilterColor = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaCheckedFilterColor,
				resources.getColor(R.color.JSALazyStateImageView_checked_filter));

		this.mDisabledAlpha = typedAttributes.getInteger(
				R.styleable.JSALazyStateImageView_jsaDisabledAlpha,
				resources.getInteger(R.integer.JSALazyStateImageView_disabled_alpha));

		// This color cannot be set from XML.
		this.mNoFilterColor = resources.getColor(R.color.JSALazyStateImageView_no_filter);

		// The array is recycled only after every read, since it must not be used afterwards.
		typedAttributes.recycle();
	}

	@SuppressLint("NewApi")
	@Override
	public void refreshDrawableState() {
		super.refreshDrawableState();

		// The alpha is set before the version check, so it applies on every API level.
		JSAImageUtil.setImageAlpha(this, this.isEnabled() ? 255 : this.mDisabledAlpha);

		// Below Froyo only the alpha is applied and no color filter is set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			return;
		}

		// Selected takes priority over pressed; a view that is both selected and pressed gets the
		// selected color, and a view that is neither gets the no-filter color.
		this.setColorFilter(this.isSelected() ? this.mSelectedFilterColor : (
				this.isPressed() ? this.mPressedFilterColor : this.mNoFilterColor));
	}

}
