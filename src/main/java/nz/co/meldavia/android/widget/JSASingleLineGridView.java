/*
 * Keeps every child's layout height equal to the grid's own height while mMaximiseChildHeight is
 * on, and puts children back to WRAP_CONTENT once after it is turned off. Heights are applied when
 * a child is added during layout, after each layoutChildren pass and on every size change.
 * mChildrenMaximised remembers whether children are still stretched, so switching off still resets
 * them.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A GridView variant that can stretch the height of its children to its own height.
 * 
 * 
 */
public class JSASingleLineGridView extends JSANonScrollingGridView {

	public JSASingleLineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSASingleLineGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public JSASingleLineGridView(Context context) {
		super(context);
	}

	protected boolean mMaximiseChildHeight = true;

	protected boolean mChildrenMaximised;

	public boolean getMaximiseChildHeight() {
		return mMaximiseChildHeight;
	}

	/**
	 * Only redraws; the new heights are applied at the next layout pass or size change.
	 */
	public void setMaximiseChildHeight(boolean doMaximise) {
		if (doMaximise == mMaximiseChildHeight) {
			return;
		}
		mMaximiseChildHeight = doMaximise;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateChildrenHeight();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		updateChildrenHeight();
	}

	@Override
	protected boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		final boolean added = super.addViewInLayout(child, index, params,
				preventRequestLayout);
		// A child added during layout gets the current grid height at once.
		if (added && mMaximiseChildHeight) {
			final ViewGroup.LayoutParams childParams = child.getLayoutParams();
			childParams.height = getHeight();
			mChildrenMaximised = true;
		}

		return added;
	}

	/**
	 * Returns early when stretching is off and no child is stretched. The assignment in the
	 * condition records the current setting and picks the height: with a 300-pixel grid each child
	 * becomes 300; after switching off, each becomes WRAP_CONTENT and later calls return early.
	 * Only children whose height differs are asked to lay out again.
	 */
	protected void updateChildrenHeight() {
		if (!mMaximiseChildHeight && !mChildrenMaximised) {
			return;
		}

		final int height;
		if (mChildrenMaximised = mMaximiseChildHeight) {
			height = getHeight();
		} else {
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final ViewGroup.LayoutParams childParams = child
					.getLayoutParams();
			if (childParams != null && childParams.height != height) {
				childParams.height = height;
				child.requestLayout();
			}
		}
	}
}
