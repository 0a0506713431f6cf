package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Custom view for text display
 *
 * XML attributes:
 *
 * <em>android:textSize</em> {@link JSACustomTextView#setTextSize(float)}<br/>
 * <em>android:textColor</em> {@link JSACustomTextView#setTextColor(int)}<br/>
 * <em>android:text</em> {@link JSACustomTextView#setText(String)}<br/>
 * <em>jsaTypeface</em> {@link JSACustomTextView#setTextFont(String, int)} <br/>
 * <em>jsaTextUnderline</em> {@link JSACustomTextView#setTextUnderline(boolean)}<br/>
 * <em>jsaTextUnderlineOffset</em> {@link JSACustomTextView#setTextUnderlineOffset(int)}<br/>
 * <em>jsaTextAlign</em> {@link JSACustomTextView#setTextAlign(int)}<br/>
 * <em>jsaTextRotation</em> {@link JSACustomTextView#setTextRotation(float)}<br/>
 *
 */
public class JSACustomTextView extends View {

	protected static final int DEFAULT_TEXT_SIZE = 16;
	protected static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	protected static final int DEFAULT_TEXT_STYLE = Typeface.NORMAL;
	protected static final int DEFAULT_TEXT_UNDERLINE_OFFSET = 6;
	/**
	 * This is an index into Paint.Align.values(); 1 matches the CENTER default of mTextAlign.
	 */
	protected static final int DEFAULT_ALIGN = 1;
	protected static final float DEFAULT_ROTATION = 0.0f;

	/**
	 * The text to draw
	 */
	protected String mText;

	/**
	 *  Paint to draw the text
	 */
	protected TextPaint mTextPaint = new TextPaint();

	/**
	 * Text drawing alignment
	 */
	protected Align mTextAlign = Align.CENTER;

	/**
	 * The measured bounds for the text {@link #mText}
	 */
	protected Rect mTextBounds = new Rect();

	/**
	 * If text to be underlined
	 */
	private boolean mTextUnderline;

	/**
	 * The underline offset from the bottom of the text
	 */
	private int mTextUnderlineOffset = DEFAULT_TEXT_UNDERLINE_OFFSET;

	/**
	 * The rotation to apply to the text
	 */
	protected float mRotationDegrees = DEFAULT_ROTATION;

	// ---------------------------------------------------
	// constructors

	/**
	 * Constructor
	 * @param context the context
	 */
	public JSACustomTextView(Context context) {
		super(context);
		initialise();
	}

	/**
	 * Constructor called when inflated from XML
	 * @param context the context
	 * @param attrs the attributes of the XML tag that is inflating the view
	 */
	public JSACustomTextView(Context context, AttributeSet attrs) {
		// initialise() runs first so the XML setters below compare against the paint defaults. A
		// setter given a value equal to the default returns early.
		super(context, attrs);
		initialise();

		// default attributes
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSACustomTextView);

		// text
		setText(typedArray.getString(R.styleable.JSACustomTextView_android_text));

		// text color
		setTextColor(typedArray.getColor(R.styleable.JSACustomTextView_android_textColor, DEFAULT_TEXT_COLOR));

		// text size
		setTextSize(typedArray.getDimensionPixelOffset(R.styleable.JSACustomTextView_android_textSize, DEFAULT_TEXT_SIZE));

		// rotation
		setTextRotation(
				typedArray.getFloat(R.styleable.JSACustomTextView_jsaTextRotation, DEFAULT_ROTATION)
		);
		
		// underline
		setTextUnderline(
				typedArray.getBoolean(R.styleable.JSACustomTextView_jsaTextUnderline, false)
		);
		// The offset is read with getInt, so it is a plain pixel count and no dimension units are
		// applied.
		setTextUnderlineOffset(
				typedArray.getInt(R.styleable.JSACustomTextView_jsaTextUnderlineOffset, DEFAULT_TEXT_UNDERLINE_OFFSET)
		);

		// alignment
		setTextAlign(
				typedArray.getInt(R.styleable.JSACustomTextView_jsaTextAlign, DEFAULT_ALIGN)
		);

		// style, read from the JSACustomTextView styleable that defines it
		int style = typedArray.getInt(R.styleable.JSACustomTextView_jsaTextStyle, DEFAULT_TEXT_STYLE);

		typedArray.recycle();

		// function attributes for font
		TypedArray typedArray2 = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

		// font
		String typeFaceName = typedArray2.getString(R.styleable.JSAFontTextView_jsaTypeface);
		
		// The style was read above from the JSACustomTextView attributes.
		
		// Loading the font can throw, for example when the asset is missing. The error is logged,
		// and the view keeps the paint's current typeface.
		try {
			if (typeFaceName != null) {
				// passed in font, create it
				Typeface tf = Typeface.createFromAsset(context.getAssets(), typeFaceName);
				if (tf != null) {
					setTextFont(tf);
				} else {
					setDefaultTextFont(style);
				}
			} else {
				// use default
				setDefaultTextFont(style);
			}
		} catch (Exception e) {
			JSALogUtil.e("error assigning font", e, JSACustomTextView.class);
		}

		typedArray2.recycle();
	}

	/**
	 * Initialise
	 */
	protected void initialise() {
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(DEFAULT_TEXT_COLOR);
	}

	// ---------------------------------------------------
	// getters / setters

	/**
	 * Get the of the text drawn by this view
	 * @return the text
	 */
	public String getText() {
		return mText;
	}

	/**
	 * Set the string to draw
	 * @param text the text to display
	 */
	public void setText(String text) {
		// A null text is ignored, so once text is set it cannot be set back to null through this
		// method.
		if (text == null || JSAObjectUtil.equals(mText, text)) {
			return;
		}

		mText = text;
		requestLayout();
		invalidate();
	}

	/**
	 * Get the text size
	 * @return the text size
	 */
	public float getTextSize() {
		return mTextPaint.getTextSize();
	}
	
	/**
	 * Set the text size
	 * @param textSize the text size
	 */
	public void setTextSize(float textSize) {
		// The size may change the measured size, so a layout is requested as well as a redraw.
		if (mTextPaint.getTextSize() == textSize) {
			return;
		}

		mTextPaint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}
	
	/**
	 * Get the color the text is drawn with
	 * @return the color
	 */
	public int getTextColor() {
		return mTextPaint.getColor();
	}
	
	/**
	 * Set the color to draw the text with
	 * @param textColor the color
	 */
	public void setTextColor(int textColor) {
		// Color affects only drawing, so only a redraw is needed and no layout.
		if (mTextPaint.getColor() == textColor) {
			return;
		}
		
		mTextPaint.setColor(textColor);
		invalidate();
	}
	
	/**
	 * Get the text alignment
	 * @return the text alignment
	 */
	public Align getTextAlign() {
		return mTextAlign;
	}
	
	/**
	 * Set the alignment the text will be drawn from
	 * @param i the index of an alignment within {@link Paint.Align}
	 */
	public void setTextAlign(int i) {
		// Indexes outside 0..2 are ignored silently. The index follows the declared order of
		// Paint.Align.
		if (i >= 0 && i <= 2) {
			setTextAlign(Paint.Align.values()[i]);
		}
	}
	
	/**
	 * Set the alignment the text will be drawn from
	 * @param textAlign the alignment
	 */
	public void setTextAlign(Paint.Align textAlign) {
		if (textAlign == null || mTextAlign.equals(textAlign)) {
			return;
		}
		
		mTextAlign = textAlign;
		invalidate();
	}

	/**
	 * Get if the text is to be underlined
	 * @return if the text is to be underlined
	 */
	public boolean getTextUnderline() {
		return mTextUnderline;
	}
	
	/**
	 * Set the text to be underlined
	 * @param underline if the text is to be underlined
	 */
	public void setTextUnderline(boolean underline) {
		if (mTextUnderline == underline) {
			return;
		}
		
		// The paint draws its own underline. mTextUnderline also makes onMeasure extend the bounds
		// down by the offset.
		mTextPaint.setUnderlineText(underline);
		mTextUnderline = underline;
		invalidate();
	}

	/**
	 * Get the offset from the text that the underline is to be drawn
	 * @return the underline offset from the text
	 */
	public int getTextUnderlineOffset() {
		return mTextUnderlineOffset;
	}
	
	/**
	 * Set the offset from the text that the underline is to be drawn
	 * @param underlineOffset the underline offset from the text
	 */
	public void setTextUnderlineOffset(int underlineOffset) {
		if (mTextUnderlineOffset == underlineOffset) {
			return;
		}

		mTextUnderlineOffset = underlineOffset;
		invalidate();
	}

	/**
	 * Get the typeface of the text
	 * @return the typeface
	 * @see android.graphics.Typeface
	 */
	public Typeface getTextFont() {
		return mTextPaint.getTypeface();
	}
	
	/**
	 * Set the font being used
	 * @param textFont the typeface
	 * @see android.graphics.Typeface
	 */
	public void setTextFont(Typeface textFont) {
		if (textFont == null) {
			return;
		}

		// The same Typeface set again still triggers a layout, because no equality check is made.
		mTextPaint.setTypeface(textFont);
		requestLayout();
		invalidate();
	}

	/**
	 * Set the typeface of the text by font family and style, this font should be available on the
	 * device
	 *
	 * @param fontFamilyName the font family name
	 * @param style the font style
	 * @see android.graphics.Typeface
	 */
	public void setTextFont(String fontFamilyName, int style) {
		if (fontFamilyName == null) {
			return;
		}
		setTextFont(Typeface.create(fontFamilyName, style));
	}

	/**
	 * Set the typeface of the text by font family and style, this font should be available on the
	 * device
	 *
	 * @param fontFamilyName the font family name
	 * @see android.graphics.Typeface
	 */
	public void setTextFont(String fontFamilyName, boolean isBold, boolean isItalic) {
		if (fontFamilyName == null) {
			return;
		}
		// BOLD and ITALIC are separate bits, so adding them gives BOLD_ITALIC when both are true.
		setTextFont(fontFamilyName, (isBold ? Typeface.BOLD : 0) + (isItalic ? Typeface.ITALIC : 0));
	}

	/**
	 * Set the font style being used by the {@link #setTextColor(int) text paint}
	 * @param style the style to use, for example {@link Typeface#NORMAL}
	 */
	public void setDefaultTextFont(int style) {
		setTextFont(Typeface.defaultFromStyle(style));
	}

	/**
	 * Set the font style being used by the {@link #setTextColor(int) text paint}
	 * @param isBold if the font is to be bold
	 * @param isItalic if the font is to be italic
	 */
	public void setDefaultTextFont(boolean isBold, boolean isItalic) {
		setTextFont(Typeface.defaultFromStyle((isBold ? Typeface.BOLD : 0) + (isItalic ? Typeface.ITALIC : 0)));
	}

	/**
	 * Turn on or off the anti-aliasing for the {@link #setTextColor(int) text paint}
	 * @param antiAlias if the paint is to be anti-aliased
	 */
	public void setAntiAlias(boolean antiAlias) {
		mTextPaint.setAntiAlias(antiAlias);
		invalidate();
	}

	/**
	 * Get the text rotation to be applied
	 * @return the clockwise rotation in degrees
	 */
	public float getTextRotation() {
		return mRotationDegrees;
	}

	/**
	 * Set the text rotation to be applied
	 * @param degrees the clockwise rotation in degrees
	 */
	public void setTextRotation(float degrees) {
		// The rotation is kept in the 0..360 range, so equal angles such as -90 and 270 compare as
		// the same value.
		float newValue = JSAMathUtil.boundCircularValue(degrees, 0.0f, 360.0f);
		if (mRotationDegrees == newValue) {
			return;
		}

		mRotationDegrees = newValue;
		requestLayout();
		invalidate();
	}

	// ---------------------------------------------------
	// layout

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// calculate text's bounds
		String drawnText = mText;
		if (drawnText != null) {
			// getTextBounds gives bounds relative to the baseline: top is negative, and bottom is
			// the descent below the baseline.
			mTextPaint.getTextBounds(drawnText, 0, drawnText.length(), mTextBounds);					
		} else {
			// A fresh empty Rect makes the null text measure as zero size, apart from padding.
			mTextBounds = new Rect();
		}

		if (mTextUnderline) {
			// With underline on, the bottom reaches at least the offset below the baseline, so the
			// line is not clipped.
			mTextBounds.bottom = Math.max(mTextBounds.bottom, mTextUnderlineOffset);
		}

		// determine measured size and update measurement
		setMeasuredDimension(
				measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec)
		);
	}

	/**
	 * Determines the width of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		int result;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told exactly how big we should be, so do that.
			result = specSize;
		} else {
			// Measure the text for wrap_content or AT_MOST

			// only text width, without padding
			double theta = JSAMathUtil.toRadians(mRotationDegrees);
			// This is the width of the rotated bounding box, w*|cos| + h*|sin|. Example: 100x20
			// text at 90 degrees needs 20 wide.
			double width = (double)mTextBounds.width() * Math.abs(Math.cos(theta));
			double height = (double)mTextBounds.height() * Math.abs(Math.sin(theta));
			// Casting truncates, so the fractional pixel is dropped.
			result = (int)(width + height);

			// add padding
			result += getPaddingLeft() + getPaddingRight();

			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * @param measureSpec A measureSpec packed into an int
	 * @return  The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		int result;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told exactly how big we should be, so do that.
			result = specSize;
		} else {
			// measure the text for wrap_content or AT_MOST

			// only text height, without padding
			double theta = JSAMathUtil.toRadians(mRotationDegrees);
			// This is the height of the rotated box, w*|sin| + h*|cos|. Example: 100x20 text at 90
			// degrees needs 100 high.
			double width = (double)mTextBounds.width() * Math.abs(Math.sin(theta));
			double height = (double)mTextBounds.height() * Math.abs(Math.cos(theta));
			result = (int)(width + height);

			// add padding
			result += getPaddingTop() + getPaddingBottom();

			if (specMode == View.MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	// ---------------------------------------------------
	// drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// check we have the bits
		if (mText == null || mTextBounds == null) {
	     	return;
		}

		// draw the text
		double x, y;
		float measuredWidth, measuredHeight;

		// get the rotation theta angle
		double theta = JSAMathUtil.toRadians(mRotationDegrees);

		// offset so rotation is anchored to the top right corner (initial text location)
		// as we'll be rotating clockwise we need to offset the text downwards...
		float sinAngle = FloatMath.sin((float)theta);
		float cosAngle = FloatMath.cos((float)theta);
		// The canvas is shifted down by the text height times cos, because the text is drawn
		// upward from its baseline.
		canvas.translate(0.0f, mTextBounds.height()*cosAngle);

		// padding
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// if rotated between 180 and 360 degrees...
		if (sinAngle < 0.0f) {
			// When sin is negative the rotated text extends up and left, so the canvas is shifted
			// back into view.
			canvas.translate(-sinAngle*mTextBounds.height(), -sinAngle*mTextBounds.width());
		}

		// if rotated between 90 and 270 degrees...
		if (cosAngle < 0.0f) {
			// When cos is negative the text points left and up, so it is shifted right and down by
			// its projected size.
			canvas.translate(-cosAngle*mTextBounds.width(), -cosAngle*mTextBounds.height());
		}

		// measure the size of the text when displayed at this angle
		measuredWidth = (int)(Math.abs(cosAngle)*mTextBounds.width() + Math.abs(sinAngle)*mTextBounds.height()) + getPaddingLeft() + getPaddingRight();
		measuredHeight = (int)(Math.abs(sinAngle)*mTextBounds.width() + Math.abs(cosAngle)*mTextBounds.height()) + getPaddingTop() + getPaddingBottom();

		// calculate a fractional location for the text based on it's alignment and rotation
		double xAlign = alignmentFraction(mTextAlign, theta, true);
		double yAlign = alignmentFraction(mTextAlign, theta, false);

		// determine where the text is to be drawn (x/y are it's top right corner)
		x = xAlign * (getWidth() - measuredWidth);
		// Fractions between 0 and 1 spread the leftover space. Example: 0.5 with 40 spare pixels
		// gives a 20 pixel offset. The leftover can be negative when the view is smaller than the
		// text.
		y = yAlign * (getHeight() - measuredHeight);

		// offset the canvas and draw the text
		canvas.translate(
				(int)x,
				(int)y
		);

		// The rotation is applied last, about the origin that was just translated to, so all
		// earlier offsets are unrotated.
		canvas.rotate(mRotationDegrees);

		// offset our text's Y position with it's height so drawing starts from the bottom of the text
		// and not the top
		canvas.drawText(mText, 0, -mTextBounds.bottom, mTextPaint);
	}

	/**
	 * Gets an indicator of where on this horizontal or vertical arc of a square an intersection for
	 * an angle from it's center to a point outside of it's edges is. <br/>
	 * <br/>
	 * Eg.<br/>
	 * <pre>
	 * 		J	J	J	J	X
	 * 		J				X
	 * 		J							^
	 * 		J							^
	 * 		J				A <-------- C
	 * 		J							::
	 * 		J							::
	 * 		J							::
	 * 		J				B
	 * </pre>
	 * Where the lines:<br/>
	 * - A -> B is the left edge <br />
	 * - A -> C is the angle from the centre of the rectangle <br />
	 * - C -> A is the angle from the centre, using the opposite direction, this is returned <br />
	 * - B -> C is the angle from the centre, using the opposite direction <br />
	 * - J -> C is the angle from the centre <br />
	 * - X -> C is the angle from the centre, using the opposite direction <br />
	 * - ^ -> C is the angle from the centre, using the opposite direction <br />
	 * <br/>
	 * If vertical
	 * - 0 is the bottom of the square <br />
	 * - 0.5 is the horizontal intersect <br />
	 * - 1 is the top of the square <br />
	 * <br/>
	 * If horizontal
	 * - 0 is the left side <br />
	 * - 0.5 is the vertical intersect <br />
	 * - 1 is the right side <br />
	 *
	 *
	 * @param where The edge of the square (left/top/center <=> LEFT/TOP/CENTER, right/bottom <=> RIGHT)
	 * @param theta The angle for the line from the centre of the square
	 * @param onHorizontal If the alignment is on the horizontal axis
	 * @return The fraction for the position on this side
	 */
	protected static double alignmentFraction(Align where, double theta, boolean onHorizontal) {

		// if center just return half
		if (where == Align.CENTER) {
			// CENTER does not depend on the angle.
			return 0.5;
		}

		// if onVertical, subtract 90 degrees to convert it so always horizontal
		if (!onHorizontal) {
			// Theta is turned back a quarter circle so the horizontal piecewise table below also
			// serves the vertical axis.
			theta = JSAMathUtil.boundCircularValue(theta - Math.PI/2, 0, 2*Math.PI);
		}

		// if right alignment then add 180 degrees
		if (where == Align.RIGHT) {
			// RIGHT is the mirror of LEFT: a half turn makes the same table give the opposite
			// edge.
			theta = JSAMathUtil.boundCircularValue(theta + Math.PI, 0, 2*Math.PI);
		}

		//
		// calculate value for this side...
		//
		
		// 0 < theta < 45 degrees, left side
		if (theta < Math.PI/4) {
			return 0.0;
		}
		
		// 45 degrees < theta < 135 degrees, lower half of the right-side
		if (theta < 3*Math.PI/4) {
			// This rises linearly from 0 at 45 degrees to 1 at 135 degrees. Example: 90 degrees
			// gives 0.5.
			return (theta - Math.PI/4)/(Math.PI/2);
		}
		
		// 135 degrees < theta < 225 degrees, right side
		if (theta < 5*Math.PI/4) {
			return 1.0;
		}
		
		// 225 degrees < theta < 315 degrees, upper half of the right-side
		if (theta < 7*Math.PI/4) {
			// This falls linearly from 1 at 225 degrees to 0 at 315 degrees. Example: 270 degrees
			// gives 0.5.
			return 1.0 - (theta - 5*Math.PI/4)/(Math.PI/2);
		}
		
		// 315 degrees < theta < 360 degrees, left side
		return 0.0;
	}

}
