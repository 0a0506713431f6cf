package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A date time dialog for selecting a date-time.
 */
public class JSADateTimeDialog extends JSADialog {

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	/**
	 * Every factory sets this before the dialog is shown, and onCreate() reads it without a null
	 * check. It is the caller's own object, so picker edits change the caller's Calendar.
	 */
	private Calendar mCalendar;
	private boolean mIncludeTime;
	/**
	 * Set by create() from the device size, and used only on Honeycomb or later.
	 */
	private boolean mIncludeCalendar;

	protected JSADateTimeDialog(Context context) {
		super(context);
	}

	protected JSADateTimeDialog(Context context, int theme) {
		super(context, theme);
	}

	protected JSADateTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected JSADateTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
		super(context, cancelable, cancelListener, dialogConfigurator);
	}

	/**
	 * @param context  Must not be null.
	 * @param title    May be null.
	 * @return A date-time dialog.
	 */
	public static JSADateTimeDialog create(Context context, int theme, String title) {
		final JSADateTimeDialog dialog = new JSADateTimeDialog(context, theme);
		dialog.setTitle(title);
		dialog.setDate(new GregorianCalendar());
		return dialog;
	}

	/**
	 * @param context  Must not be null.
	 * @param title    May be null.
	 * @return A date-time dialog.
	 * @see #create(android.content.Context, String, java.util.Calendar)
	 */
	public static JSADateTimeDialog create(Context context, String title) {
		return create(context, title, (Calendar)null);
	}


	/**
	 * @param context  Must not be null.
	 * @param title    May be null.
	 * @return A date-time dialog.
	 * @see #create(android.content.Context, String, java.util.Calendar)
	 */
	@Deprecated
	public static JSADateTimeDialog create(Context context, String title, Date date) {
		return create(context, title, date, true);
	}


	/**
	 * @param context      Must not be null.
	 * @param title        May be null.
	 * @param includeTime  True if the time field should be shown, false if not.
	 * @return A date-time dialog.
	 * @see #create(android.content.Context, String, java.util.Calendar)
	 */
	@Deprecated
	public static JSADateTimeDialog create(Context context, String title, Date date, boolean includeTime) {
		final Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return create(context, title, calendar, includeTime);
	}


	/**
	 * @param context   Must not be null.
	 * @param title     May be null.
	 * @param calendar  The initial date value or null to use the current date as the initial value.
	 * @return A date-time dialog.
	 * @see #create(android.content.Context, String, java.util.Calendar, boolean)
	 */
	public static JSADateTimeDialog create(Context context, String title, Calendar calendar) {
		return create(context, title, calendar, true);
	}


	/**
	 * @param context      Must not be null.
	 * @param title        May be null.
	 * @param calendar     The initial date value or null to use the current date as the initial value.
	 * @param includeTime  True if the time field should be shown, false if not.
	 * @return A date-time dialog.
	 * @see #create(android.content.Context, String, java.util.Calendar, boolean, nz.co.meldavia.android.widget.dialog.JSADialog.DialogConfigurator)
	 */
	public static JSADateTimeDialog create(Context context, String title, Calendar calendar, boolean includeTime) {
		return create(context, title, calendar, includeTime, null);
	}


	/**
	 * @param context             Must not be null.
	 * @param title               May be null.
	 * @param date                The initial date value or null to use the current date as the initial value.
	 * @param includeTime         True if the time field should be shown, false if not.
	 * @param dialogConfigurator  May be null.
	 * @return A date-time dialog.
	 */
	public static JSADateTimeDialog create(Context context, String title, Calendar date, boolean includeTime, DialogConfigurator dialogConfigurator) {
		final JSADateTimeDialog dialog = new JSADateTimeDialog(context, true, null, dialogConfigurator);
		dialog.setTitle(title);
		// A null date starts the dialog at the current date-time.
		dialog.setDate(date == null ? new GregorianCalendar() : date);
		dialog.setIncludeTime(includeTime);
		// The calendar control is shown only on large-screen devices.
		dialog.setIncludeCalendar(JSADeviceUtil.isLarge(context));
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		final View view = LayoutInflater.from(getContext()).inflate(R.layout.jsa__datetime_dialog, null);
		mDatePicker = (DatePicker)view.findViewById(R.id.datepicker);
		mTimePicker = (TimePicker)view.findViewById(R.id.timepicker);

		// Use 1901 as the lower bound for selectable dates.
		if(JSADeviceUtil.isHoneycomb()) {
			// Only the year is changed, so the lower bound keeps today's month, day and time, for
			// example 1 March gives 1 March 1901.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, 1901);
			mDatePicker.setMinDate(calendar.getTime().getTime());
		}

		// Throws if no date was set before creation, because init() dereferences it.
		final Calendar calendar = mCalendar;

		// The view is set before super.onCreate() so the base dialog includes it.
		setView(view);

		// Create the date and time pickers.
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				updateDate(year, month, day);
			}
		});
		// The 24-hour view keeps HOUR_OF_DAY in the range 0 to 23, with no AM/PM mapping.
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				updateTime(hour, minute);
			}
		});

		// Call base.
		super.onCreate(savedInstanceState);

		// Make the pickers' text fields unfocusable and slow down their scroll speed.
		correctShonkyDatePicker(mDatePicker);
		// Runs after super.onCreate() so the pickers are fully built before their private fields
		// are changed.
		correctShonkyTimePicker(mTimePicker);

		// Applies the time visibility and calendar flags that were stored before the pickers
		// existed.
		updateView();
	}

	/**
	 * The month is zero-based, as DatePicker and Calendar both use it, for example 0 for January.
	 */
	private void updateDate(int year, int month, int day) {
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, month);
		// Setting DATE after MONTH without further checks can roll over. For example, day 31 in a
		// 30-day month moves into the next month.
		mCalendar.set(Calendar.DATE, day);
	}

	private void updateTime(int hour, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
	}

	@SuppressLint("NewApi")
	private void updateView() {
		Calendar calendar = mCalendar;

		// Update the pickers, if they exist yet.
		if(mDatePicker != null) mDatePicker.updateDate(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH)
		);
		if(mDatePicker != null && JSADeviceUtil.isHoneycomb()) {
			mDatePicker.setCalendarViewShown(mIncludeCalendar);
		}
		if(mTimePicker != null) mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		if(mTimePicker != null) mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		if(mTimePicker != null) mTimePicker.setVisibility(mIncludeTime ? View.VISIBLE : View.GONE);
	}

	/** @return The date-time selected by the user. */
	public Date getDate() {
		return mCalendar.getTime();
	}

	/** @return The date picker for this dialog. Not valid until dialog is created. */
	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	@Deprecated
	public void setDate(Date date) {
		if(date == null) throw new IllegalArgumentException();
		final Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		setDate(calendar);
	}

	/**
	 * Sets the selected date-time for this dialog.
	 * This method may be called at any time during the dialog's life cycle.
	 * @param date  The new date.
	 */
	public void setDate(Calendar date) {
		if(date == null) throw new IllegalArgumentException();
		// An equal date is ignored. Otherwise the given object is kept directly, not copied.
		if(JSAObjectUtil.equals(date, mCalendar)) return;
		mCalendar = date;
		updateView();
	}

	/**
	 * Sets whether or not the date-time dialog will display a time picker.
	 * @param includeTime  True if the time field should be shown, false if not.
	 */
	public void setIncludeTime(boolean includeTime) {
		// Each setter skips the refresh when nothing changes.
		if(includeTime == mIncludeTime) return;
		mIncludeTime = includeTime;
		updateView();
	}

	/**
	 * Sets whether or not the date-time dialog will display a calendar control.
	 * This setting is only used in Honeycomb or later.
	 * @param includeCalendar  True if the calendar control should be shown, false if not.
	 */
	public void setIncludeCalendar(boolean includeCalendar) {
		if(includeCalendar == mIncludeCalendar) return;
		mIncludeCalendar = includeCalendar;
		updateView();
	}

	@SuppressLint("NewApi")
	private static void correctShonkyDatePicker(DatePicker datePicker) {

		// Reflection on private framework field names. If any of them is missing, the exception is
		// logged and the pickers keep their default behaviour.
		try {
			//noinspection UnusedDeclaration
			Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");
			if(numberPickerClass == null) return;

			NumberPicker dayPicker = (NumberPicker)JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mDayPicker", true).get(datePicker);
			NumberPicker monthPicker = (NumberPicker)JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mMonthPicker", true).get(datePicker);
			NumberPicker yearPicker = (NumberPicker)JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mYearPicker", true).get(datePicker);

			EditText dayText = (EditText)JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(dayPicker);
			dayText.setFocusable(false);
			EditText monthText = (EditText)JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(monthPicker);
			monthText.setFocusable(false);
			EditText yearText = (EditText)JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(yearPicker);
			yearText.setFocusable(false);

			// Each speed call is made separately, so a failure partway through leaves the earlier
			// pickers changed.
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", Integer.TYPE).invoke(dayPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", Integer.TYPE).invoke(monthPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", Integer.TYPE).invoke(yearPicker, 50);
		} catch(Exception e) { 
			JSALogUtil.d("error correcting shonky date picker", e);
		}
	}

	@SuppressLint("NewApi")
	private static void correctShonkyTimePicker(TimePicker timePicker) {

		// Same approach as the date picker: the effect is best-effort and failures are only
		// logged.
		try {
			//noinspection UnusedDeclaration
			Class<?> numberPickerClass = Class.forName("android.widget.NumberPicker");
			if(numberPickerClass == null) return;

			NumberPicker hourPicker = (NumberPicker)JSAObjectUtil.getDeclaredOrInheritedField(TimePicker.class, "mHourPicker", true).get(timePicker);
			NumberPicker minutePicker = (NumberPicker)JSAObjectUtil.getDeclaredOrInheritedField(TimePicker.class, "mMinutePicker", true).get(timePicker);

			EditText hourText = (EditText)JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(hourPicker);
			hourText.setFocusable(false);
			EditText minuteText = (EditText)JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(minutePicker);
			minuteText.setFocusable(false);

			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", Integer.TYPE).invoke(hourPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", Integer.TYPE).invoke(minutePicker, 50);
		} catch(Exception e) { 
			JSALogUtil.d("error correcting shonky time picker", e);
		}
	}

	public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {

		private static final String CALENDAR = "calendar";
		private static final String INCLUDE_TIME = "include_time";

		/**
		 * @param title  Must not be null.
		 * @return A new instance that will produce a dialog with the specified title.
		 * @see JSADateTimeDialog.DialogFragment#create(String, java.util.Calendar)
		 */
		public static DialogFragment create(String title) {
			// The fragment factories default to no time picker, unlike the dialog factories, which
			// default to including it.
			return create(title, new GregorianCalendar());
		}

		/**
		 * @param title  Must not be null.
		 * @return A new instance that will produce a dialog with the specified title.
		 * @see JSADateTimeDialog.DialogFragment#create(String, java.util.Calendar)
		 * @see JSADialog#setTitle(String)
		 */
		@Deprecated
		public static DialogFragment create(String title, Date date) {
			if(date == null) date = new Date();
			final Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			return create(title, calendar);
		}

		/**
		 * @param title  Must not be null.
		 * @return A new instance that will produce a dialog with the specified title.
		 * @see #create(String, java.util.Calendar, boolean)
		 * @see JSADialog#setTitle(String)
		 */
		public static DialogFragment create(String title, Calendar date) {
			return create(title, date == null ? new GregorianCalendar() : date, false);
		}

		/**
		 * @param title      Must not be null.
		 * @param date       The initial date.
		 * @param inclTime   True to include a time picker, false if not.
		 * @return A new instance that will produce a dialog with the specified title and date.
		 * @see #create(String, java.util.Calendar, boolean, nz.co.meldavia.android.widget.dialog.JSADialog.DialogConfigurator)
		 * @see JSADialog#setTitle(String)
		 */
		@Deprecated
		public static DialogFragment create(String title, Date date, boolean inclTime) {
			if(date == null) date = new Date();
			final Calendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			return create(title, calendar, inclTime);
		}

		/**
		 * @param title      Must not be null.
		 * @param date       The initial date.
		 * @param inclTime   True to include a time picker, false if not.
		 * @return A new instance that will produce a dialog with the specified title and date.
		 * @see #create(String, java.util.Calendar, boolean, nz.co.meldavia.android.widget.dialog.JSADialog.DialogConfigurator)
		 * @see JSADialog#setTitle(String)
		 */
		public static DialogFragment create(String title, Calendar date, boolean inclTime) {
			return create(title, date == null ? new GregorianCalendar() : date, inclTime, null);
		}

		/**
		 * @param title               Must not be null.
		 * @param date                The initial value or null to use the current date.
		 * @param includeTime         True to include a time picker, false if not.
		 * @param dialogConfigurator  May be null. Not stored in the fragment's arguments.
		 * @return A new instance that will produce a dialog with the specified title and date.
		 * @see nz.co.meldavia.android.widget.dialog.JSADialog#setTitle(String)
		 */
		public static DialogFragment create(String title, Calendar date, boolean includeTime, DialogConfigurator dialogConfigurator) {
			// The configurator is not stored, so a dialog recreated from these arguments never has
			// one.
			if(date == null) date = new GregorianCalendar();

			final DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			// The Calendar is stored as a Serializable, so the fragment gets a copy when it is
			// restored.
			fragment.putArgumentSerializable(CALENDAR, date);
			fragment.putArgumentBoolean(INCLUDE_TIME, includeTime);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {

			int theme = getArgumentTheme();
			String title = getArgumentTitle();
			Calendar date = (Calendar)getArgumentSerializable(CALENDAR);
			// If the flag is absent, the time picker is hidden.
			boolean inclTime = getArgumentBoolean(INCLUDE_TIME, false);

			// Create the date-time dialog.
			JSADateTimeDialog dialog;
			// A theme of 0 means no theme argument, so the default dialog theme is used.
			if(theme != 0) {
				dialog = JSADateTimeDialog.create(getActivity(), theme, title);
			} else {
				dialog = JSADateTimeDialog.create(getActivity(), title);
			}
			// Overrides the current date that create() set, but only when an argument was stored.
			if(date != null) dialog.setDate(date);
			dialog.setIncludeTime(inclTime);
			return dialog;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public JSADateTimeDialog getDialog() {
			return (JSADateTimeDialog)super.getDialog();
		}
	}
}
