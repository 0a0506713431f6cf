package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * Allow ListView to expand and fill all its vertical space without wrapping.
 * <p>
 * This should never be used in any scrolling PARENT container (such as a ScrollView) as it spoofs the layout
 * to enforce no bounds whatsoever.
 * <p>
 * It is possible to set the list as scrollable after the list is measured to re-enforce the bounds of the list 
 * view to allow it to be used in a scrollable container.
 * <p>
 * TODO note: improve this to reduce dependency on children layout wrapping content. Correct inefficiencies.
 */
// TODO wanting grid of series of single row or columns
// TODO efficiency is not great here
public class JSANonScrollingListView extends ListView {

	// ================================================
	// Constructors
	// ================================================

	public JSANonScrollingListView(Context context) {
		super(context);
	}

	public JSANonScrollingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSANonScrollingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	// ================================================
	// Protected Constants
	// ================================================

	/**
	 * Arbitrary max list height to force on child list view.
	 */
	protected static final int MAX_LIST_HEIGHT = 1048576;


	// ================================================
	// Members
	// ================================================

	/**
	 * Flag to indicate if the list should be scrollable once measured.
	 */
	private boolean mScrollable;


	// ================================================
	// Public Methods
	// ================================================

	public boolean isScrollable() {
		// Only affects touch handling; unlike the grid, measuring ignores this flag.
		return mScrollable;
	}

	public void setScrollable(boolean scrollable) {
		// No invalidate or relayout; the flag is read on the next touch event.
		this.mScrollable = scrollable;
	}

	/**
	 * Overriding the standard height measurement to always return in full.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.AbsListView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// remeasure with width and height where mHeight == the calculated height
		// this ensures that height is corrected if width changes
		this.setMeasuredDimension(this.getMeasuredWidth(), measuredHeight);
	}

	/**
	 * Override touch events if needed to stop scrolling in the view (or force it).
	 * 
	 * (non-Javadoc)
	 * @see android.widget.AbsListView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.mScrollable) {
			return super.onTouchEvent(event);
		}

		// Swallows drags only, so item taps and clicks still reach the list.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// this is a scroll event - return true to stop any scrolling given to super
			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Provides an approximate value of the height required to contain the list's contents based upon the
	 * list preferred item height. This method will be unsure and won't know until well after measuring and
	 * laying out the list what the actual height will be.
	 * 
	 * @return
	 */
	public int getUnspecifiedHeightEstimate() {
		// Assumes every row has the theme's list preferred item height.
		return this.getUnspecifiedHeightEstimate(JSADimensionUtil.getListPreferredItemHeight(getContext()));
	}

	/**
	 * List items may not be the same height as the built-in list preferred item height. Use this variant
	 * to provide the exact height of items and from this get a more accurate approximation of the height
	 * of the list ahead of time.
	 * 
	 * @param itemHeight
	 * @return
	 */
	public int getUnspecifiedHeightEstimate(int itemHeight) {
		ListAdapter adapter = this.getAdapter();
		int listPadding = this.getListPaddingTop() + this.getListPaddingBottom();

		// An empty or missing adapter gives just the vertical list padding.
		if (adapter == null || adapter.getCount() == 0) {
			return listPadding;
		}

		int dividerSize = 0;
		Drawable divider = this.getDivider();

		// Divider space counts only when a divider exists and has a positive height.
		if (divider != null && this.getDividerHeight() > 0) {
			dividerSize = this.getDividerHeight();
		}

		// Example: 5 items at 48px with 1px dividers and 8px padding gives 8 + 240 + 4 = 252.
		return listPadding + (adapter.getCount() * itemHeight) + (dividerSize * (adapter.getCount() - 1));
	}

}
