/*
 * Shows a number picker inside a dialog and exposes its range, value, labels, wheel wrapping and
 * soft input setting. Before onCreate builds the view, setters only cache values in fields;
 * onCreate then copies them into the JSANumberPickerCompat, and after that setters forward each
 * change to the live picker. Getters read the picker once it exists and the cached fields before
 * that. The nested DialogFragment stores the same settings as fragment arguments and rebuilds the
 * dialog from them in onCreateDialogInternal, applying the range before the labels and the value
 * last.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;

public class JSANumberPickerDialog extends JSADialog
{
	/**
	 * Holds every setting in the fragment's argument bundle rather than in fields, so each call to
	 * onCreateDialogInternal can rebuild an identical dialog from those arguments.
	 */
	public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator>
	{
		
		/**
		 * Argument keys read back in onCreateDialogInternal; each key pairs with one builder
		 * setter below.
		 */
		private static final String ARGUMENT_DISPLAYED_VALUES = "displayed_values";
		private static final String ARGUMENT_MIN_VALUE = "min_value";
		private static final String ARGUMENT_MAX_VALUE = "max_value";
		private static final String ARGUMENT_VALUE = "value";
		private static final String ARGUMENT_WRAP_SELECTOR_WHEEL = "wrap_selector_wheel";
		private static final String ARGUMENT_SOFT_INPUT_ENABLED = "soft_input_enabled";
		
		/**
		 * Create a new DialogFragment instance with the given title.
		 * @param title
		 * The dialog title.
		 * @return
		 * The DialogFragment instance.
		 */
		public static DialogFragment create(final String title)
		{
			// The cast picks the String[] overload, so the dialog is built with no displayed
			// values.
			return create(title, (String[]) null);
		}
		
		/**
		 * Create a new DialogFragment instance with the given title and number values.
		 * @param title
		 * The dialog title.
		 * @param numberValues
		 * The number values.
		 * @return
		 * The DialogFragment instance.
		 */
		@Deprecated
		public static DialogFragment create(final String title, final String[] numberValues)
		{
			return create(title, numberValues, null);
		}
		
		/**
		 * Create a new DialogFragment instance with the given title and number values.
		 * @param title
		 * The dialog title.
		 * @param numberValues
		 * The number values.
		 * @param dialogConfigurator
		 * The dialog configurator.
		 * @return
		 * The DialogFragment instance.
		 */
		public static DialogFragment create
		(
			final String title,
			final String[] numberValues,
			final DialogConfigurator dialogConfigurator
		)
		{
			final DialogFragment instance = new DialogFragment();
			instance.putArgumentTitle(title);
			// A null array is stored as well; onCreateDialogInternal then skips
			// setDisplayedValues, which would otherwise throw on null.
			instance.putArgumentSerializable(ARGUMENT_DISPLAYED_VALUES, numberValues);
			instance.putArgumentDialogConfigurator(dialogConfigurator);
			return instance;
		}
		
		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState)
		{
			// Missing arguments fall back to a range and value of 0, no wrapping and soft input
			// on, which matches the dialog's own field defaults.
			final int theme = getArgumentTheme();
			final String title = getArgumentTitle();
			final String[] numberValues = (String[]) getArgumentSerializable(ARGUMENT_DISPLAYED_VALUES);
			final int minValue = getArgumentInt(ARGUMENT_MIN_VALUE, 0);
			final int maxValue = getArgumentInt(ARGUMENT_MAX_VALUE, 0);
			final int value = getArgumentInt(ARGUMENT_VALUE, 0);
			final boolean wrapSelectorWheel = getArgumentBoolean(ARGUMENT_WRAP_SELECTOR_WHEEL, false);
			final boolean softInputEnabled = getArgumentBoolean(ARGUMENT_SOFT_INPUT_ENABLED, true);
			final JSANumberPickerDialog dialog;
			// The themed path receives no numberValues, so the check below applies them; on the
			// other path they are already set, and the equality check in setDisplayedValues makes
			// the second call return early.
			if(theme != 0)
				dialog = JSANumberPickerDialog.create(getActivity(), theme, title);
			else dialog = JSANumberPickerDialog.create(getActivity(), title, numberValues);
			// Min and max come before the labels and the value, so the value is set last, against
			// the final range.
			dialog.setMinValue(minValue);
			dialog.setMaxValue(maxValue);
			if(numberValues != null)
				dialog.setDisplayedValues(numberValues);
			dialog.setWrapSelectorWheel(wrapSelectorWheel);
			dialog.setSoftInputEnabled(softInputEnabled);
			dialog.setValue(value);
			return dialog;
		}
		
		@Override
		public JSANumberPickerDialog getDialog()
		{
			// The cast holds because onCreateDialogInternal always builds a JSANumberPickerDialog.
			return (JSANumberPickerDialog) super.getDialog();
		}
		
		/**
		 * Builder-style setters only write arguments and return this for chaining; they take
		 * effect when the dialog is next created.
		 */
		public DialogFragment setMinValue(final int minValue)
		{
			putArgumentInt(ARGUMENT_MIN_VALUE, minValue);
			return this;
		}
		
		public DialogFragment setMaxValue(final int maxValue)
		{
			putArgumentInt(ARGUMENT_MAX_VALUE, maxValue);
			return this;
		}
		
		public DialogFragment setValue(final int value)
		{
			putArgumentInt(ARGUMENT_VALUE, value);
			return this;
		}
		
		public DialogFragment setWrapSelectorWheel(final boolean wrapSelectorWheel)
		{
			putArgumentBoolean(ARGUMENT_WRAP_SELECTOR_WHEEL, wrapSelectorWheel);
			return this;
		}
		
		public DialogFragment setSoftInputEnabled(boolean softInputEnabled)
		{
			putArgumentBoolean(ARGUMENT_SOFT_INPUT_ENABLED, softInputEnabled);
			return this;
		}
		
	}
	
        /**
         * Null until onCreate inflates the layout; every setter and getter checks it to decide
         * between the live picker and the cached fields.
         */
        private JSANumberPickerCompat mNumberPicker;
	
	private String[] mDisplayedValues;
	private int mMinValue, mMaxValue, mValue;
	private boolean mWrapSelectorWheel;
	/**
	 * Starts true, so soft input stays enabled unless it is turned off.
	 */
	private boolean mSoftInputEnabled = true;
	
	protected JSANumberPickerDialog(final Context context)
	{
		super(context);
	}
	
	protected JSANumberPickerDialog(final Context context, final int theme)
	{
		super(context, theme);
	}
	
	protected JSANumberPickerDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	protected JSANumberPickerDialog
	(
		final Context context,
		final boolean cancelable,
		final DialogInterface.OnCancelListener cancelListener,
		final DialogConfigurator dialogConfigurator
	)
	{
		super(context, cancelable, cancelListener, dialogConfigurator);
	}
	
	public static JSANumberPickerDialog create(final Context context, final int theme, final String title)
	{
		final JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, theme);
		dialog.setTitle(title);
		return dialog;
	}
	
	public static JSANumberPickerDialog create(final Context context, final String title)
	{
		return create(context, title, (String[]) null);
	}
	
	/**
	 * Create a new number picker dialog.
         * @param context
	 * The context.
	 * @param title
	 * The dialog title.
	 * @param numberValues
	 * The number values.
	 * @return
	 * The number picker dialog.
         */
	public static JSANumberPickerDialog create(final Context context, final String title, final String[] numberValues)
	{
		return create(context, title, numberValues, null);
	}
	
	/**
	 * Create a new number picker dialog.
	 * @param context
	 * The context.
	 * @param title
	 * The dialog title.
         * @param numberValues
	 * The number values.
	 * @param dialogConfigurator
	 * The dialog configurator.
	 * @return
	 * The number picker dialog.
	 */
	public static JSANumberPickerDialog create
	(
		final Context context,
		final String title,
		final String[] numberValues,
		final DialogConfigurator dialogConfigurator
	)
	{
		// Dialogs from this factory are cancelable and have no cancel listener.
		final JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, true, null, dialogConfigurator);
		if(numberValues != null)
			dialog.setDisplayedValues(numberValues);
		dialog.setTitle(title);
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The content view is set before super.onCreate runs, and the cached settings are pushed
		// into the picker in the same order the fragment uses, with the value last.
		final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.jsa__numberpicker_dialog, null);
		mNumberPicker = (JSANumberPickerCompat) contentView.findViewById(R.id.numberpicker);
		setView(contentView);
		mNumberPicker.setMinValue(mMinValue);
		mNumberPicker.setMaxValue(mMaxValue);
		if(mDisplayedValues != null)
			mNumberPicker.setDisplayedValues(mDisplayedValues);
		mNumberPicker.setWrapSelectorWheel(mWrapSelectorWheel);
		mNumberPicker.setSoftInputEnabled(mSoftInputEnabled);
		mNumberPicker.setValue(mValue);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * @deprecated use {@link #setDisplayedValues(String[])}
	 */
	@Deprecated
	public void setNumberValues(final String[] displayedValues)
	{
		setDisplayedValues(displayedValues);
	}
	
	public void setDisplayedValues(final String[] displayedValues)
	{
		// Labels can be replaced but never cleared: a null or empty array throws
		// IllegalArgumentException.
		if(displayedValues == null || displayedValues.length == 0)
			throw new IllegalArgumentException();
		// Skips the work when JSAObjectUtil.equals reports the new array equal to the cached one.
		if(JSAObjectUtil.equals(displayedValues, mDisplayedValues))
			return;
		mDisplayedValues = displayedValues;
		if(mNumberPicker != null)
			mNumberPicker.setDisplayedValues(displayedValues);
	}
	
	public void setMinValue(final int minValue)
	{
                // Each setter follows the same steps: return early when unchanged, forward to the
                // picker if it exists, then update the cache so it still holds once the view is
                // gone.
                if(minValue == mMinValue)
                    return;
		if(mNumberPicker != null)
			mNumberPicker.setMinValue(minValue);
		mMinValue = minValue;
	}
	
	public void setMaxValue(final int maxValue)
	{
                if(maxValue == mMaxValue)
                    return;
		if(mNumberPicker != null)
			mNumberPicker.setMaxValue(maxValue);
		mMaxValue = maxValue;
        }
	
	public void setValue(final int value)
	{
                // Compares against getValue(), which reads the live picker, so a value the user
                // scrolled to counts. For example, with a cached 2 and the picker at 5,
                // setValue(2) goes through and moves the picker back to 2.
                if(value == getValue())
                    return;
		if(mNumberPicker != null)
			mNumberPicker.setValue(value);
		mValue = value;
	}
	
	public void setWrapSelectorWheel(final boolean wrapSelectorWheel)
	{
                if(wrapSelectorWheel == mWrapSelectorWheel)
                    return;
		if(mNumberPicker != null)
			mNumberPicker.setWrapSelectorWheel(wrapSelectorWheel);
		mWrapSelectorWheel = wrapSelectorWheel;
	}
	
	public void setSoftInputEnabled(boolean softInputEnabled)
	{
                if(softInputEnabled == mSoftInputEnabled)
                    return;
		if(mNumberPicker != null)
			mNumberPicker.setSoftInputEnabled(softInputEnabled);
		mSoftInputEnabled = softInputEnabled;
	}
	
	/**
	 * @deprecated use {@link #getDisplayedValue()}
	 */
	@Deprecated
	public String getSelectedValue()
	{
		return getDisplayedValue();
	}
	
	public String getDisplayedValue()
	{
		if(mDisplayedValues == null)
			throw new IllegalArgumentException("no displayed values set");
		// The array is indexed by value minus min, matching the picker's labels. For example, with
		// {"a","b","c"}, a min of 1 and a value of 3 this returns "c". Any value whose index falls
		// outside the array throws.
		final int value = mNumberPicker != null? mNumberPicker.getValue() : mValue;
		// Uses getMinValue(), so the offset follows the picker's own minimum once it is shown.
		final int index = value - getMinValue();
		if(index < 0 || index >= mDisplayedValues.length)
			throw new IllegalArgumentException("value outside of range: " + value);
		return mDisplayedValues[index];
	}
	
	public int getMinValue()
	{
		// Reads the picker after onCreate and the cached field before it; getMaxValue, getValue
		// and getWrapSelectorWheel follow the same rule.
		return mNumberPicker != null? mNumberPicker.getMinValue() : mMinValue;
	}
	
	public int getMaxValue()
	{
		return mNumberPicker != null? mNumberPicker.getMaxValue() : mMaxValue;
	}

	public int getValue()
	{
		return mNumberPicker != null? mNumberPicker.getValue() : mValue;
        }
	
	public boolean getWrapSelectorWheel()
	{
		// Soft input has no getter, so its state is visible only through the picker itself.
		return mNumberPicker != null? mNumberPicker.getWrapSelectorWheel() : mWrapSelectorWheel;
	}
	
}
