package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Extends TextView to provide extra support for applying custom font files and automatically scaling down or
 * up text to fit within the bounds of the view. 
 */
public class JSAFontTextView extends TextView {

	// ================================================
	// Constants
	// ================================================

	private static final boolean DEBUG = false;

	// TODO does this still need to exist?
	protected static final int MAX_MEASURE_SIZE = 1048576;
	// used to prevent an infinite loop looking for the optimal font size
	private static final int MAX_SEARCH_ITERATIONS = 10;


	// ================================================
	// Members
	// ================================================

	protected boolean mResizeRequired;

	protected TextPaint mTextPaint = new TextPaint();
	protected Rect mTextBounds = new Rect();

	// supports expressing scaling in ratio as a min and max
	protected float mTextScaleMin = 1.0f;
	protected float mTextScaleMax = 1.0f;
	// controls if the text size of the view will be increased or decreased to support some variance
	// in scale when assigning the final scale of the text
	protected float mTextSizeScaleMin = 1.0f;
	protected float mTextSizeScaleMax = 1.0f;
	// stores original font size for later
	protected float mTextSize;


	// ================================================
	// Constructors
	// ================================================

	public JSAFontTextView(Context context) {
		super(context);
		// Taken after super so it holds the size from the theme or XML; the fitting code scales
		// from this base.
		mTextSize = this.getTextSize();
	}

	public JSAFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialiseAttributes(context, attrs);
		mTextSize = this.getTextSize();
	}

	public JSAFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(context, attrs);
		mTextSize = this.getTextSize();
	}

	public JSAFontTextView(Context context, String typefaceName) {
		super(context);
		mTextSize = this.getTextSize();

		// Runs after mTextSize is stored; setting a typeface does not change the size.
		initialiseTypeface(context, typefaceName);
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

		// prevents rendering just 0 scaled text
		this.mTextScaleMin = Math.max(0.1f, 
				typedAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1.0f));
		// Min is clamped first so max can be raised to at least min, keeping min <= max whatever
		// the XML holds.
		this.mTextScaleMax = Math.max(this.mTextScaleMin, 
				typedAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1.0f));
		// prevents shrinking of text size to the point of being invisible
		this.mTextSizeScaleMin = Math.max(0.1f, 
				typedAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMin, 1.0f));
		// Same order as the horizontal pair: a max below min is raised to min, giving no size
		// range.
		this.mTextSizeScaleMax = Math.max(this.mTextSizeScaleMin, 
				typedAttributes.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMax, 1.0f));

		// Recycled only after every attribute is read; reading it after recycle is invalid.
		typedAttributes.recycle();

		this.initialiseTypeface(context, typefaceName);
	}

	/**
	 * Assign to the view the given override font.
	 * 
	 * @param typefaceName
	 */
	protected void initialiseTypeface(Context context, String typefaceName) {
		if (context == null || typefaceName == null || this.isInEditMode()) {
			return;
		}

		Context applicationContext = context.getApplicationContext();

		try {
			Typeface typeFace = null;

			if (applicationContext instanceof JSAFontCache) {
				typeFace = ((JSAFontCache)applicationContext).getTypeFace(context, typefaceName);

			} else {
				typeFace = Typeface.createFromAsset(context.getAssets(), typefaceName);
			}

			if (typeFace != null) {
				this.setTypeface(typeFace);
			}

		} catch (Exception e) {
			JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typefaceName, e);
		}
	}

	/**
	 * Returns the minimum horizontal text scale.
	 * 
	 * @return
	 */
	public float getTextScaleMin() {
		return mTextScaleMin;
	}

	/**
	 * Returns the maximum horizontal text scale.
	 * 
	 * @return
	 */
	public float getTextScaleMax() {
		return mTextScaleMax;
	}

	/**
	 * Sets the minimum horizontal text scale. Negative values are rejected and values below 0.1 are
	 * raised to 0.1.
	 * 
	 * @param textScaleMin
	 */
	public void setTextScaleMin(float textScaleMin) {
		// Zero passes this check and is then raised to 0.1.
		if (textScaleMin < 0) {
			throw new IllegalArgumentException();
		}

		mTextScaleMin = Math.max(0.1f, textScaleMin);
		// Pulls max up so min never exceeds max.
		mTextScaleMax = Math.max(this.mTextScaleMin, this.mTextScaleMax);
	}

	/**
	 * Sets the maximum horizontal text scale. Negative values are rejected and values below 0.1 are
	 * raised to 0.1.
	 * 
	 * @param textScaleMax
	 */
	public void setTextScaleMax(float textScaleMax) {
		if (textScaleMax < 0) {
			throw new IllegalArgumentException();
		}

		mTextScaleMax = Math.max(0.1f, textScaleMax);
		// Pulls min down to the new max, keeping min <= max; a max of 0.1 can leave min below its
		// 0.1 floor only if min was already there.
		this.mTextScaleMin = Math.min(this.mTextScaleMin, this.mTextScaleMax);

		this.requestLayout();
	}

	public float getTextSizeScaleMin() {
		return mTextSizeScaleMin;
	}

	public float getTextSizeScaleMax() {
		return mTextSizeScaleMax;
	}

	public void setTextSizeScaleMin(float textSizeScaleMin) {
		if (textSizeScaleMin < 0) {
			throw new IllegalArgumentException();
		}

		this.mTextSizeScaleMin = Math.max(0.1f, textSizeScaleMin);
		this.mTextSizeScaleMax = Math.max(this.mTextSizeScaleMin, this.mTextSizeScaleMax);
	}

	public void setTextSizeScaleMax(float textSizeScaleMax) {
		if (textSizeScaleMax < 0) {
			throw new IllegalArgumentException();
		}

		// Same clamping as the horizontal setters, but no relayout is requested, so the new range
		// applies on the next text or layout change.
		this.mTextSizeScaleMax = Math.max(0.1f, textSizeScaleMax);
		this.mTextSizeScaleMin = Math.min(this.mTextSizeScaleMin, this.mTextSizeScaleMax);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Keeps the base size in step with caller changes; setTextSizePixels calls super directly
		// so the fitting steps don't overwrite this base.
		mTextSize = this.getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// Current content box size; before the first layout this is zero or negative and
		// updateTextScale does nothing.
		this.updateTextScale(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(), 
				getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != oldw || h != oldh) {
			// dims have changed, so we need to relayout/redraw
			mResizeRequired = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// only draw and resize if the dimensions have changed, or we previously
		// flagged that a resize was required
		if (changed || mResizeRequired) {
			this.updateTextScale(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(), 
					bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());

			// reset pending flag
			mResizeRequired = false;
		}
	}

	// TODO work on sizing up text when view height larger than text
	
	/**
	 * Certain attributes need to be manually scaled up or down to fill the height and width available to the
	 * outer view. This methods determines the best scale for the text within the bounds of the view. It is
	 * possible if scale is all that is allowed, that there will still be some empty space.
	 * 
	 * @param availableWidth
	 * @param availableHeight
	 */
	protected void updateTextScale(int availableWidth, int availableHeight) {
		// No text or no room: the scale and size are left as they are.
		if (this.getText() == null || this.getText().length() == 0 || availableHeight <= 0 || availableWidth <= 0) {
			return;
		}

		// text size modifiers
		float textSizeMin = mTextSize * mTextSizeScaleMin;
		float textSizeMax = mTextSize * mTextSizeScaleMax;

		// With no scale range, only the base size and scale are used; the size scales are ignored.
		if (mTextScaleMin == mTextScaleMax) {
			this.setTextScaleX(mTextScaleMin);
			this.setTextSizePixels(mTextSize);

			return;
		}

		int measuredWidth_min = this.getMeasuredWidth(textSizeMin, mTextScaleMin);

		// Even the smallest size at the smallest scale is too wide, so it is clipped at those
		// settings.
		if (measuredWidth_min >= availableWidth) {
			// text wouldn't fit even at its smallest, so use the smallest settings
			this.setTextScaleX(mTextScaleMin);
			this.setTextSizePixels(textSizeMin);

			return;
		}

		int measuredWidth_max = this.getMeasuredWidth(mTextSize, mTextScaleMax);

		// Fits at full scale with the base size, so no search is needed.
		if (measuredWidth_max <= availableWidth) {
			// text is small enough that you could scale up the whole thing
			// and still fit - so do it.
			this.setTextScaleX(mTextScaleMax);
			this.setTextSizePixels(mTextSize);

			return;
		}

		int measuredWidth_cur = this.getMeasuredWidth(mTextSize, mTextScaleMin);

		// use the original text size if it fits at the minimum scale, otherwise the minimum text size
		float textSizeStart = measuredWidth_cur <= availableWidth ? mTextSize : textSizeMin;
		this.setTextSizePixels(textSizeStart);

		// run bisection approximation - this is used because the text
		// scaling operation seems to behave in a non-linear fashion - but the
		// operation is somewhat monotonic - so bisection works.
		float scale = this.getScaleForWidth(availableWidth, mTextScaleMin, mTextScaleMax);

		this.setTextScaleX(scale);

		// An exact pixel fit keeps the base size; otherwise the size is searched between the size
		// chosen above and textSizeMax.
		if (this.getMeasuredWidth(mTextSize, scale) == availableWidth) {
			// no size scaling needed
			return;
		}

		// find out the text size that perfectly fits
		float textSize = this.getSizeForWidth(availableWidth, textSizeStart, textSizeMax);

		this.setTextSizePixels(textSize);
	}

	/**
	 * Bisection over the scale at the base text size; it assumes width grows with scale.
	 */
	protected float getScaleForWidth(int availableWidth, float scaleMin, float scaleMax) {
		int iterations = 0;

		do {
			float scale = (scaleMin + scaleMax) / 2;
			int measuredSize = getMeasuredWidth(mTextSize, scale);

			if (measuredSize == availableWidth) {
				// A width exactly equal to the target returns at once; widths are truncated to
				// whole pixels, so several scales can match.
				return scale;

			} else if (measuredSize < availableWidth) {
				scaleMin = scale;

			} else {
				scaleMax = scale;
			}
		} while (++iterations < MAX_SEARCH_ITERATIONS);

		// Returns the low bound, the last scale known not to be too wide, or scaleMin itself if
		// none was found.
		return scaleMin;
	}

	/**
	 * Bisection over the text size at the current horizontal scale, in the same way as
	 * getScaleForWidth.
	 */
	protected float getSizeForWidth(int availableWidth, float sizeMin, float sizeMax) {
		int iterations = 0;

		do {
			float size = (sizeMin + sizeMax) / 2;
			int measuredSize = getMeasuredWidth(size, this.getTextScaleX());

			if (measuredSize == availableWidth) {
				return size;

			} else if (measuredSize < availableWidth) {
				sizeMin = size;

			} else {
				sizeMax = size;
			}
		} while (++iterations < MAX_SEARCH_ITERATIONS);

		// Returns the largest size that was measured as fitting, or sizeMin if none fit.
		return sizeMin;
	}

	protected void setTextSizePixels(float textSize) {
		// Bypasses the override so mTextSize keeps the base size during fitting.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Performs the measuring operation using the given size and scale additives to measure
	 * the required width to display the length of the view's text.
	 * 
	 * @param textSize
	 * @param textScaleX
	 * @return
	 */
	protected int getMeasuredWidth(float textSize, float textScaleX) {
		// Works on a copy so the test size and scale are not applied to the view's own paint.
		TextPaint textPaint = new TextPaint(this.getPaint());
		textPaint.setTextSize(textSize);
		textPaint.setTextScaleX(textScaleX);

		// The width is truncated to int, so equality tests against the available width are
		// whole-pixel matches.
		return (int)Layout.getDesiredWidth(this.getText(), textPaint);
	}

}
