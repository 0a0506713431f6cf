package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import nz.co.meldavia.android.R;

/**
 * EditText with clear-button support
 *
 * XML attributes:
 *
 * <em>jsaClearDrawable</em>: reference to a drawable to be used as a clear button.
 *
 * <em>jsaClearMode</em>: when the clear button should be visible
 * values described at {@link JSAClearableEditText#setClearMode(int)}
 *
 */
public class JSAClearableEditText extends EditText {

	/**
	 * Mode values are bit flags tested with '&', so they can be OR-ed together; NEVER is the empty
	 * set and is checked by equality before any bit test.
	 */
	public static final int CLEAR_MODE_NEVER = 0x0000;
	public static final int CLEAR_MODE_EDITING = 0x0001;
	public static final int CLEAR_MODE_NOT_EDITING = 0x0002;
	public static final int CLEAR_MODE_EMPTY_TEXT = 0x0004;
	/**
	 * ALWAYS sets all three bits, so the button shows focused or not and with empty text too.
	 */
	public static final int CLEAR_MODE_ALWAYS = CLEAR_MODE_EDITING | CLEAR_MODE_NOT_EDITING | CLEAR_MODE_EMPTY_TEXT;

	protected Drawable mClearDrawable;

	protected int mClearMode = CLEAR_MODE_EDITING;

	// focus and input listeners proxied through to our overloaded implementations below
	protected OnTouchListener mProxiedOnTouchListener;
	/**
	 * These hold the caller's listeners, because the real View slots are taken by this class's own
	 * listeners in initialise().
	 */
	protected OnFocusChangeListener mProxiedOnFocusChangeListener;

	// ---------------------------------------------------
	// constructors

	public JSAClearableEditText(Context context) {
		super(context);
		initialise();
	}

	public JSAClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before initialise(), so a clear drawable named in XML already exists
		// when the listeners are attached.
		initialiseAttributes(attrs);
		initialise();
	}

	public JSAClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialiseAttributes(attrs);
		initialise();
	}

	protected void initialiseAttributes(AttributeSet attrs) {
		// The TypedArray must be recycled once read; the recycle call is below.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSAClearableEditText);

		// clear drawable
		int clearDrawableResource = typedArray.getResourceId(R.styleable.JSAClearableEditText_jsaClearDrawable, 0);
		// A resource id of 0 means the attribute was not given; the default drawable is then
		// loaded later, on first need, by updateClearDrawable().
		if (clearDrawableResource != 0) {
			createClearDrawable(clearDrawableResource);
		}

		// clear mode
		mClearMode = typedArray.getInt(R.styleable.JSAClearableEditText_jsaClearMode, mClearMode);

		typedArray.recycle();
	}

	// ---------------------------------------------------

	/**
	 * Setup the onTouch listener, our listener catches touch events to check if clear button should be activated
	 */
	protected void initialise() {
		// take over the setting of the touch listener in order to know if the user has tapped the
		// clear drawable, we'll call the proxiedOnTouchListener if we don't consume the event
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
				// Index 2 of getCompoundDrawables() is the right drawable; when it is null the
				// button is hidden and a tap there must not clear the text.
				if (getCompoundDrawables()[2] == null) {
					// no clear drawable, we're done
					return onProxiedTouch(v, event);
				}

				// Clearing happens on ACTION_DOWN only, so the later MOVE and UP events of the
				// same gesture go to the caller's listener.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					// not activated
					return onProxiedTouch(v, event);
				}

				if (mClearDrawable == null) {
					return onProxiedTouch(v, event);
				}

				// The hit area is the strip of intrinsic drawable width just inside the right
				// padding. Example: width 300, right padding 10, drawable width 40 gives a hit
				// when x >= 250.
				if (event.getX() < getMeasuredWidth() - getPaddingRight() - mClearDrawable.getIntrinsicWidth()) {
					// not touching the drawable
					return onProxiedTouch(v, event);
				}

				// clear contents
				setText("");
				// The event is consumed so the caller's listener never sees the tap that cleared
				// the text.
				return true;
			}

			private boolean onProxiedTouch(android.view.View v, android.view.MotionEvent event) {
				if (mProxiedOnTouchListener != null) {
					return mProxiedOnTouchListener.onTouch(v, event);
				}
				// With no caller listener, returning false lets EditText handle the touch
				// normally.
				return false;
			}

		});

		// listen to when the text input changes
		super.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Visibility depends on text length, so it is re-checked after every change,
				// including the setText("") done by the clear tap.
				updateClearDrawable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// listen to when the input is gained or lost
		super.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				// The caller's listener runs before the drawable is updated.
				if (mProxiedOnFocusChangeListener != null) {
					mProxiedOnFocusChangeListener.onFocusChange(v, hasFocus);
				}
				updateClearDrawable();
			}

		});

		// apply the initial visibility for any text set before the watcher existed
		updateClearDrawable();
	}

	// ---------------------------------------------------

	/**
	 * Update the clear drawable based on the current state, if required
	 */
	protected void updateClearDrawable() {
		// get the current right drawable
		Drawable currentDrawable = getCompoundDrawables()[2];

		// check if we should be visible
		boolean visible = makeClearDrawableVisible();

		// create the visibility drawable if we haven't yet
		if (visible && mClearDrawable == null) {
			// The default drawable is loaded lazily, only the first time the button has to be
			// shown.
			createClearDrawable();
		}

		// check if the drawable needs to be updated
		Drawable newDrawable = visible ? mClearDrawable : null;
		// The check is by reference: the same drawable already on the right side means no change,
		// so setCompoundDrawables is not called again.
		if (currentDrawable == newDrawable) {
			return;
		}

		// apply the new drawables
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(
				drawables[0],						// left
				drawables[1],						// top
				newDrawable,		// right
				drawables[3]						// bottom
		);
	}

	/**
	 * Determines if the drawable for the clear button should be visible, based on current state and
	 * the related clear mode
	 * @return true if the clear button is to be visible
	 */
	protected boolean makeClearDrawableVisible() {
		// An unknown mode with none of the three bits set also ends up returning false further
		// down.
		if (mClearMode == CLEAR_MODE_NEVER) {
			return false;
		}

		boolean editing = hasFocus();
		// getText() on an EditText returns an Editable, which is not null in normal use.
		int textLength = getText().toString().length();

		boolean clearWhenEditing = (mClearMode & CLEAR_MODE_EDITING) != 0;
		boolean clearWhenNotEditing = (mClearMode & CLEAR_MODE_NOT_EDITING) != 0;
		boolean clearWhenEmpty = (mClearMode & CLEAR_MODE_EMPTY_TEXT) != 0;

		// check visibility state
		if (editing && clearWhenEditing && (clearWhenEmpty || textLength != 0)) {
			// when editing then we'll show if we either clear when empty or if the text contains something
			return true;
		}

		// Without the EMPTY_TEXT bit, empty text hides the button in either focus state.
		if (!editing && clearWhenNotEditing && (clearWhenEmpty || textLength != 0)) {
			// when not editing we'll show if we either clear when empty or if the text contains something
			return true;
		}

		return false;
	}

	/**
	 * Load the default clear drawable to be used in this clear EditText
	 */
	@SuppressWarnings("deprecation")
	protected void createClearDrawable() {
		createClearDrawable(R.drawable.jsa__ic_input_delete);
	}

	/**
	 * Load the clear drawable to be used in this clear EditText and set its bounds
	 */
	@SuppressWarnings("deprecation")
	protected void createClearDrawable(int drawableId) {
		// create drawable
		mClearDrawable = getResources().getDrawable(drawableId);
		// setCompoundDrawables draws nothing for a drawable with no bounds, so the bounds are set
		// here to the intrinsic size.
		mClearDrawable.setBounds(
				0,
				0,
				mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight()
		);
	}

	// ---------------------------------------------------
	// getters / setters

	/**
	 * Get the clear mode
	 *
	 * @return the clear mode
	 * @see  JSAClearableEditText#setClearMode(int)
	 */
	public int getClearMode() {
		return mClearMode;
	}

	/**
	 * Set the mode for the clear drawable
	 *
	 * @param clearMode value to set for the mode
	 *
	 * <b>Valid Values</b>:<br/>
	 * <em>CLEAR_MODE_NEVER</em>
	 * the clear button will never be shown
	 *
	 * <em>CLEAR_MODE_EDITING</em>
	 * clear button shown when input field focused
	 *
	 * <em>CLEAR_MODE_NOT_EDITING</em>
	 * clear button shown when input field not focused
	 *
	 * <em>CLEAR_MODE_EMPTY_TEXT</em>
	 * clear button shown when text field is empty
	 *
	 * <em>CLEAR_MODE_ALWAYS</em>
	 * clear button will be shown in any state
	 *
	 */
	public void setClearMode(int clearMode) {
		// An unchanged mode returns early and does not re-evaluate visibility.
		if (clearMode == mClearMode) {
			return;
		}

		mClearMode = clearMode;
		updateClearDrawable();
	}

	/**
	 * Get the drawable used as the clear button
	 *
	 * @return the drawable
	 * @see  JSAClearableEditText#setClearDrawable(Drawable)
	 */
	public Drawable getClearDrawable() {
		return mClearDrawable;
	}

	/**
	 * Set the drawable to display as the clear button
	 * @param drawable the drawable to use
	 */
	public void setClearDrawable(Drawable drawable) {
		if (drawable == mClearDrawable) {
			return;
		}

		// setCompoundDrawables draws nothing for a drawable with no bounds, so one without bounds
		// gets its intrinsic size, as in createClearDrawable.
		if (drawable != null && drawable.getBounds().isEmpty()) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		mClearDrawable = drawable;
		updateClearDrawable();
	}

	// ---------------------------------------------------
	// setWatcher overloads, these methods take over the handling of the method to reserve the
	// methods for our own event listener (the proxy methods)

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		// The listener is stored, not installed; the internal touch listener calls it for every
		// event it does not consume.
		mProxiedOnTouchListener = listener;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		// The internal focus listener calls this listener first and then updates the clear button.
		mProxiedOnFocusChangeListener = listener;
	}

}
