package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Allow GridView to expand and fill all its vertical space without wrapping and without scrolling.
 * <p>
 * This should never be used in any scrolling PARENT container (such as a ScrollView) as it spoofs the layout
 * to enforce no bounds whatsoever.
 * <p>
 * It is possible to set the list as scrollable after the list is measured to re-enforce the bounds of the list 
 * view to allow it to be used in a scrollable container.
 */
public class JSANonScrollingGridView extends GridView {

	// ================================================
	// Constructors
	// ================================================

	public JSANonScrollingGridView(Context context) {
		super(context);
	}

	public JSANonScrollingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSANonScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	// ================================================
	// Constants
	// ================================================

	/**
	 * Arbitrary max list height to force on child grid view.
	 */
	protected static final int MAX_LIST_HEIGHT = 1048576;


	// ================================================
	// Members
	// ================================================

	/**
	 * Flag to indicate if the list should be scrollable once measured.
	 */
	protected boolean mScrollable;


	// ================================================
	// Public Methods
	// ================================================

	/**
	 * Public getter for field.
	 * 
	 * @return
	 */
	public boolean getScrollable() {
		return mScrollable;
	}

	/**
	 * Public setter for field.
	 * 
	 * @param scrollable
	 */
	public void setScrollable(boolean scrollable) {
		// Returns early when nothing changes, so a new layout is only requested on a real change.
		if (scrollable == this.mScrollable) {
			return;
		}

		this.mScrollable = scrollable;

		// Measures again, so the measure mode switches at once.
		this.requestLayout();
	}

	/**
	 * Overriding the standard height measurement to always return in full.
	 * 
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * 
	 * (non-Javadoc)
	 * @see android.widget.AbsListView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// While scrollable, both measuring and touch handling behave like a normal GridView.
		if (mScrollable) {
			// don't override measuring
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// only an unspecified height is overridden; any other mode is measured normally
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// sets height to some completely ridiculous number so we should never
		// hit this on screen
		super.onMeasure(widthMeasureSpec, 
				MeasureSpec.makeMeasureSpec(MAX_LIST_HEIGHT, MeasureSpec.AT_MOST));
		// keep the full height measured above
		int measuredHeight = this.getMeasuredHeight();

		// A second measure with the real spec; only the width it gives is kept.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// remeasure with width and height where mHeight == the calculated height
		// this ensures that height is corrected if width changes
		this.setMeasuredDimension(this.getMeasuredWidth(), measuredHeight);
	}

	/**
	 * Override touch events if needed to stop (or not) scrolling in the view.
	 * 
	 * @param event
	 * @return
	 * 
	 * (non-Javadoc)
	 * @see android.widget.AbsListView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mScrollable) {
			return super.onTouchEvent(event);
		}

		// Drops drag moves so the grid can't scroll, but keeps down and up so taps and item clicks
		// still work.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// this is a scroll event - return true to stop any scrolling given to super
			return true;
		}

		return super.onTouchEvent(event);
	}

}
