/*
 * A date picker built as a vertical LinearLayout: a top row with previous and next buttons around
 * month and year spinners, a seven-column weekday header, a 42-cell day grid, and a
 * JSACyclicViewPager that takes the leftover height. One Calendar, mCalendar, holds the shown and
 * selected date. Each button press, spinner choice or day tap changes it, tells the optional
 * CalendarListener, and then calls updateListAdapters, which refills the day cells and calls
 * updateView to bring the spinners, the highlighted cell and the button states back in line.
 * Attributes must be read before buildLayout runs, because the layout uses the resource ids they
 * set.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class JSACalendarView extends LinearLayout {

    /**
     * Fallback for jsaStartYear. It is the oldest year in the year spinner and the year below
     * which the previous-month button stops.
     */
    private static final int DEFAULT_START_YEAR = 1900;

    /**
     * 7 columns times 6 rows. Every month with its padding fills exactly this many cells: the
     * longest case is 31 days plus 6 leading cells, which is 37, so the trailing padding never
     * goes negative.
     */
    private static final int GRID_SIZE = 42;
    private static final int GRID_COLUMN_COUNT = 7;
    private static final int GRID_ROW_COUNT = 6;

    private Context mContext;

    private GridView mWeekdaysGridView;
    private GridView mDaysGridView;
    private Spinner mMonthSpinner;
    private Spinner mYearSpinner;
    private JSACyclicViewPager mCyclicViewPager;
    private ImageButton mNextMonthButton;
    private ImageButton mPreviousMonthButton;

    private String[] mWeekdayNames;
    private String[] mMonthNames;

    private int mWeekdayNamesLayoutResourceId;
    private int mMonthSpinnerItemLayoutResourceId;
    private int mYearSpinnerItemLayoutResourceId;
    private int mMonthSpinnerDropDownLayoutResourceId;
    private int mYearSpinnerDropDownLayoutResourceId;
    private int mDaysInMonthLayoutResourceId;
    private int mDaysInDifferentMonthLayoutResourceId;
    private int mSelectedDayLayoutResourceId;

    private int mPreviousMonthImageBackgroundResourceId;
    private int mNextMonthImageBackgroundResourceId;

    private int mStartYear;

    private WeekdaysArrayAdapter mWeekdaysAdapter;
    private MonthsArrayAdapter mMonthsAdapter;
    private YearsArrayAdapter mYearsAdapter;
    private DaysArrayAdapter mDaysAdapter;

    /**
     * The single source of truth for the widget's date, starting at the current moment. Every
     * handler mutates this instance in place, and setCalendar replaces it.
     */
    private Calendar mCalendar = Calendar.getInstance();

    /**
     * May be null. Each notification site checks for null first, so with no listener the widget
     * just updates itself.
     */
    private CalendarListener mListener;

    /**
     * A view made in code takes the attributes' defaults and builds its children at once, as no
     * inflation follows.
     */
    public JSACalendarView(Context context) {
        super(context);
        mContext = context;
        initialiseAttributes(null);
        buildLayout();
    }

    /**
     * Reads the XML attributes; the child views are built in onFinishInflate.
     */
    public JSACalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialiseAttributes(attrs);
    }

    /**
     * Each value falls back to a built-in default when its attribute is absent. The one-argument
     * constructor passes null, so every field gets its default. The TypedArray is recycled at the
     * end, so every read must come before that call.
     */
    protected void initialiseAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSACalendarView);

        // The month spinner position is used directly as Calendar.MONTH, so this array must start
        // at January. Padding is Sunday-first, so the weekday array must start at Sunday to line
        // up with the day columns.
        mMonthNames = getResources().getStringArray(typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthNames, R.array.JSACalendarView_month_names));
        mWeekdayNames = getResources().getStringArray(typedArray.getResourceId(R.styleable.JSACalendarView_jsaWeekdayNames, R.array.JSACalendarView_weekday_names));

        mWeekdayNamesLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaWeekdayNamesLayout, android.R.layout.test_list_item);
        mDaysInMonthLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaDaysLayout, android.R.layout.simple_list_item_1);
        // Only the days-adapter layouts matter for the cell types. Any custom layout given here
        // must hold a TextView with id text1, because AndroidText1RowWrapper finds the text that
        // way.
        mDaysInDifferentMonthLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaDifferentMonthDaysLayout, android.R.layout.simple_list_item_1); //Used for filling dates in the calendar that are not in the current month.
        mSelectedDayLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaSelectedDayLayout, android.R.layout.simple_list_item_1);

        // Item layouts draw the closed spinner. The dropdown layouts below draw the open list.
        mMonthSpinnerItemLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthSpinnerItemView, android.R.layout.simple_spinner_item);
        mYearSpinnerItemLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaYearSpinnerItemView, android.R.layout.simple_spinner_item);

        mMonthSpinnerDropDownLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaMonthSpinnerDropdownView, android.R.layout.simple_list_item_single_choice);
        mYearSpinnerDropDownLayoutResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaYearSpinnerDropdownView, android.R.layout.simple_list_item_single_choice);

        mPreviousMonthImageBackgroundResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaPreviousMonthImage, android.R.drawable.ic_media_previous);
        mNextMonthImageBackgroundResourceId = typedArray.getResourceId(R.styleable.JSACalendarView_jsaNextMonthImage, android.R.drawable.ic_media_next);

        mStartYear = typedArray.getInt(R.styleable.JSACalendarView_jsaStartYear, DEFAULT_START_YEAR);

        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        buildLayout();
    }

    /**
     * Creates every child view and then wires and fills them. initialiseViews must come after the
     * views exist, and updateListAdapters(false) creates all four adapters, because each is still
     * null at this point.
     */
    protected void buildLayout() {
        //Top Layout
        LinearLayout topLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLayout.setLayoutParams(layoutParams);

        //Previous Month Button
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPreviousMonthButton = new ImageButton(mContext);
        mPreviousMonthButton.setLayoutParams(layoutParams);
        mPreviousMonthButton.setBackgroundResource(mPreviousMonthImageBackgroundResourceId);

        //Next Month Button
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mNextMonthButton = new ImageButton(mContext);
        mNextMonthButton.setLayoutParams(layoutParams);
        mNextMonthButton.setBackgroundResource(mNextMonthImageBackgroundResourceId);

        //Month Spinner
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mMonthSpinner = new Spinner(mContext);
        mMonthSpinner.setLayoutParams(layoutParams);

        //Year Spinner
        layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        mYearSpinner = new Spinner(mContext);
        mYearSpinner.setLayoutParams(layoutParams);

        //Add Top Level Views to the top layout. The order is important.
        topLayout.addView(mPreviousMonthButton);
        topLayout.addView(mMonthSpinner);
        topLayout.addView(mYearSpinner);
        topLayout.addView(mNextMonthButton);

        //GridView to display weekday names
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mWeekdaysGridView = new GridView(mContext);
        mWeekdaysGridView.setLayoutParams(layoutParams);

        //GridView to display days of the month
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mDaysGridView = new GridView(mContext);
        mDaysGridView.setLayoutParams(layoutParams);

        //Initialise and add the cyclic view pager
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        mCyclicViewPager = new JSACyclicViewPager(getContext());
        mCyclicViewPager.setLayoutParams(layoutParams);

        //Add top level views to JSACalendarView. The order is important.
        addView(topLayout);
        addView(mWeekdaysGridView);
        addView(mDaysGridView);
        addView(mCyclicViewPager);

        //Others
        setOrientation(VERTICAL);

        //Set up the view
        initialiseViews();
        updateListAdapters(false);
        updateView();
    }

    /**
     * Each handler gets what it needs from its widget. A day tap passes the grid position and the
     * day number shown in that cell. The month spinner passes its position, which equals the
     * Calendar month. The year spinner passes the Integer year stored at that position, because
     * positions in the year list run newest-first and do not equal years.
     */
    protected void initialiseViews() {

        //Initialise grid views
        mDaysGridView.setNumColumns(GRID_COLUMN_COUNT);
        mDaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mWeekdaysGridView.setNumColumns(GRID_COLUMN_COUNT);
        mWeekdaysGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        //Set up listeners
        mDaysGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDayClick(position, (Integer) parent.getItemAtPosition(position));
            }
        });

        mPreviousMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousMonthClick();
            }
        });

        mNextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextMonthClick();
            }
        });

        mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onMonthSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onYearSelected((Integer) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }

    /**
     * reset forces a new days adapter; setCalendar and setStartYear use it. The month, year and
     * weekday adapters are only built once here. On every call the day cells are rebuilt from
     * mCalendar and the old highlight is cleared, and updateView then sets the new one.
     */
    protected void updateListAdapters(boolean reset) {
        if (mDaysAdapter == null || reset) {
            //Create days adapter
            createDaysAdapter();
        }

        if (mMonthsAdapter == null) {
            //Create months adapter
            createMonthsAdapter();
        }

        if (mYearsAdapter == null) {
            //Create years adapter
            createYearsAdapter();
        }

        if (mWeekdaysAdapter == null) {
            //Create weekdays adapter
            createWeekdaysAdapter();
        }

        mDaysAdapter.clear();
        mDaysAdapter.clearSelectedIndices();
        mDaysAdapter.addAllSupport(getDaysOfMonthPadded(mCalendar));

        updateView();
    }

    /**
     * Pushes mCalendar into the controls, with no listener calls.
     */
    protected void updateView() {

        int currentSelectedYear = mCalendar.get(Calendar.YEAR);
        int currentSelectedMonth = mCalendar.get(Calendar.MONTH);
        int maximumMonth = mCalendar.getMaximum(Calendar.MONTH);
        int minimumMonth = mCalendar.getMinimum(Calendar.MONTH);

        mMonthSpinner.setSelection(currentSelectedMonth); //Set selected month
        mYearSpinner.setSelection(mYearsAdapter.getPosition(currentSelectedYear)); //Set selected year
        // The cell index is the day plus the leading padding minus one. For example, a month
        // starting on Wednesday has 3 leading cells, so day 10 lands at index 12.
        mDaysAdapter.setSelectedIndex((mCalendar.get(Calendar.DAY_OF_MONTH) + getDaysPaddedBefore(mCalendar)) - 1); //Set selected day

        // Next stays enabled in any earlier year. In the real current year it is enabled only
        // until the last month, so navigation never passes December of this year. Previous mirrors
        // this at January of mStartYear.
        mNextMonthButton.setEnabled(currentSelectedYear < Calendar.getInstance().get(Calendar.YEAR) ? true : currentSelectedMonth < maximumMonth); //Do not allow user to go past the current year.
        mPreviousMonthButton.setEnabled(currentSelectedYear > mStartYear ? true : currentSelectedMonth > minimumMonth);

    }

    private void createWeekdaysAdapter() {
        mWeekdaysAdapter = new WeekdaysArrayAdapter(mContext, mWeekdayNamesLayoutResourceId, mWeekdayNames);
        mWeekdaysGridView.setAdapter(mWeekdaysAdapter);
    }

    private void createMonthsAdapter() {
        mMonthsAdapter = new MonthsArrayAdapter(mContext, mMonthSpinnerItemLayoutResourceId, mMonthNames);
        mMonthsAdapter.setDropDownViewResource(mMonthSpinnerDropDownLayoutResourceId);
        mMonthSpinner.setAdapter(mMonthsAdapter);
    }

    /**
     * Builds the years newest-first from mCalendar's year down to mStartYear. If the start year is
     * S and the calendar year is S+3, the array is S+3, S+2, S+1, S. The start year must not be
     * later than the calendar year: one year later gives an empty list, and more than that throws
     * NegativeArraySizeException.
     */
    private void createYearsAdapter() {
        int currentYear = mCalendar.get(Calendar.YEAR);
        int difference = (currentYear - mStartYear) + 1;
        Integer[] years = new Integer[difference];
        for (int i = years.length - 1; i >= 0; i--) {
            years[i] = currentYear - i;
        }
        mYearsAdapter = new YearsArrayAdapter(mContext, mYearSpinnerItemLayoutResourceId, years);
        mYearsAdapter.setDropDownViewResource(mYearSpinnerDropDownLayoutResourceId);
        mYearSpinner.setAdapter(mYearsAdapter);
    }

    private void createDaysAdapter() {
        // The three layouts are listed in the order of the view types that getItemViewType
        // returns: in-month, other-month, selected.
        mDaysAdapter = new DaysArrayAdapter(mContext, new int[]{mDaysInMonthLayoutResourceId, mDaysInDifferentMonthLayoutResourceId, mSelectedDayLayoutResourceId}, getDaysOfMonthPadded(mCalendar));
        mDaysGridView.setAdapter(mDaysAdapter);
    }

    /**
     * Builds the 42 cell values: trailing days of the previous month, the whole month, then
     * leading days of the next. For a 30-day month starting on Wednesday after a 31-day month, the
     * list is 29, 30, 31, then 1 to 30, then 1 to 9, since 42 - 30 - 3 = 9.
     */
    private static List<Integer> getDaysOfMonthPadded(Calendar calendar) {

        int maximumDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int dayOfWeekOfMonth = getDaysPaddedBefore(calendar);
        int extraDays = getDaysPaddedAfter(calendar);

        // A copy, so stepping back a month does not move the caller's calendar. Calendar.add keeps
        // the day inside the shorter month, so the month reached is always the previous one.
        Calendar t_calendarPrevious = Calendar.getInstance(); //Create new calendar to avoid any problems with referencing
        t_calendarPrevious.setTime(calendar.getTime());
        t_calendarPrevious.add(Calendar.MONTH, -1);
        int maximumDayOfPreviousMonth = t_calendarPrevious.getActualMaximum(Calendar.DAY_OF_MONTH);

        List<Integer> daysOfMonth = new ArrayList<Integer>();

        //Pad days before current month with the last days of the previous month
        for (int i = (maximumDayOfPreviousMonth - dayOfWeekOfMonth) + 1; i <= maximumDayOfPreviousMonth; i++)
            daysOfMonth.add(i);

        //Add days of the month
        for (int i = 1; i <= maximumDay; i++)
            daysOfMonth.add(i);

        //Pad days after the month
        for (int i = 1; i <= extraDays; i++)
            daysOfMonth.add(i);

        return daysOfMonth;
    }

    /**
     * True when the index falls inside the real month rather than the padding. With 3 leading
     * cells and 30 days, indices 3 to 32 are in the month.
     */
    private static boolean isDayInMonth(Calendar calendar, int index) {
        int maximumDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int before = getDaysPaddedBefore(calendar);
        return (index >= before && ((index - before) < maximumDay));
    }

    /**
     * Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so the first day's weekday minus
     * one gives 0 to 6 leading cells. The grid is therefore always Sunday-first, whatever the
     * locale's first weekday.
     */
    private static int getDaysPaddedBefore(Calendar calendar) {
        Calendar t_calendar = Calendar.getInstance();
        t_calendar.setTime(calendar.getTime()); //Make a copy
        t_calendar.set(Calendar.DATE, 1);
        return t_calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * For a 28-day month starting on Sunday this gives 42 - 28 - 0 = 14, which is two full padding
     * rows.
     */
    private static int getDaysPaddedAfter(Calendar calendar) {
        int maximumDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfWeekOfMonth = getDaysPaddedBefore(calendar);
        return ((GRID_SIZE) - maximumDay) - dayOfWeekOfMonth; //Fill the remaining cells of the grid
    }

    /**
     * Only the year changes; month and day stay. Under the default lenient Calendar, 29 February
     * set to a non-leap year turns into 1 March.
     */
    protected void onYearSelected(int year) {
        mCalendar.set(Calendar.YEAR, year);
        if (mListener != null)
            mListener.onDateChanged(mCalendar.getTime());
        updateListAdapters(false);
    }

    /**
     * The day is set to 1 before the month changes, so a large day cannot spill into the next
     * month. Otherwise, 31 with April chosen would roll to 1 May. Instead it becomes min(31, 30) =
     * 30.
     */
    protected void onMonthSelected(int position) {
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCalendar.set(Calendar.MONTH, position); //Arrays are index zero and so is java.util.Calendar months.
        mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(day, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (mListener != null)
            mListener.onDateChanged(mCalendar.getTime());
        updateListAdapters(false);
    }

    /**
     * Calendar.add keeps the day valid, for example 31 January becomes the last day of February,
     * and it moves the year at a December boundary. The button's enabled state keeps this inside
     * the allowed year range.
     */
    protected void onNextMonthClick() {
        mCalendar.add(Calendar.MONTH, 1);
        if (mListener != null)
            mListener.onDateChanged(mCalendar.getTime());
        updateListAdapters(false);
    }

    protected void onPreviousMonthClick() {
        mCalendar.add(Calendar.MONTH, -1);
        if (mListener != null)
            mListener.onDateChanged(mCalendar.getTime());
        updateListAdapters(false);
    }

    /**
     * A tap on padding first moves to the neighbouring month. Indices at or below the leading
     * count are in the previous month, and the rest are in the next. For example, with 3 leading
     * cells, index 1 showing 30 moves back one month and then selects day 30. The month moves
     * before the day is set, so the day applies to the month the cell belongs to. The listener
     * gets onDaySelected here, not onDateChanged, even when the month changed.
     */
    protected void onDayClick(int index, int day) {

        int before = getDaysPaddedBefore(mCalendar);

        if (!isDayInMonth(mCalendar, index)) {
            if (index <= before) {
                mCalendar.add(Calendar.MONTH, -1);
            } else {
                mCalendar.add(Calendar.MONTH, 1);
            }
        }

        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        if (mListener != null)
            mListener.onDaySelected(mCalendar.getTime());
        updateListAdapters(false);
    }

    /**
     * Returns the live instance. Changes made through it are not drawn until the next action that
     * calls updateListAdapters.
     */
    public Calendar getCalendar() {
        return mCalendar;
    }

    /**
     * A null argument throws at getTime. An equal instant returns early, with no rebuild.
     * Otherwise the caller's object itself becomes the widget's state, and the day cells are
     * rebuilt.
     */
    public void setCalendar(Calendar calendar) {
        if (mCalendar.getTime().equals(calendar.getTime()))
            return;
        mCalendar = calendar;
        updateListAdapters(true);
    }

    public int getStartYear() {
        return mStartYear;
    }

    /**
     * Uses mYearSpinner, so call it only after buildLayout has run. It replaces the year list and
     * then forces a days rebuild, so the button states reflect the new bound.
     */
    public void setStartYear(int year) {
        if (mStartYear == year)
            return;

        mStartYear = year;
        createYearsAdapter();
        updateListAdapters(true);
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    /**
     * Both callbacks receive mCalendar.getTime() after the change. onDateChanged follows month or
     * year navigation, and onDaySelected follows a tap on a day cell.
     */
    public static interface CalendarListener {

        public void onDaySelected(Date date);

        public void onDateChanged(Date date);

    }

    /**
     * Shows each year Integer as text in the row's text1 view.
     */
    protected static class YearsArrayAdapter extends JSACustomArrayAdapter<Integer, YearsRowWrapper> {

        public YearsArrayAdapter(Context context, int resourceId, List<Integer> entities) {
            super(YearsRowWrapper.class, context, resourceId, entities);
        }

        public YearsArrayAdapter(Context context, int resourceId, Integer[] entities) {
            super(YearsRowWrapper.class, context, resourceId, entities);
        }

        @Override
        protected void updateRow(JSACalendarView.YearsRowWrapper row, Integer value) {
            row.getDayTextView().setText(value.toString());
        }

    }

    /**
     * Not static, because getItemViewType reads the outer mCalendar to tell in-month cells from
     * padding.
     */
    protected class DaysArrayAdapter extends JSACustomArrayAdapter<Integer, DaysRowWrapper> {

        public DaysArrayAdapter(Context context, int[] resourceIds, List<Integer> entities) {
            super(DaysRowWrapper.class, context, resourceIds, entities);
        }

        @Override
        protected void updateRow(JSACalendarView.DaysRowWrapper row, int index) {
            row.getDayTextView().setText(getItem(index).toString());
        }

        @Override
        public int getItemViewType(int index) {
            //0 = Day of month, 1 = Day in different month, 2 = Selected day
            return isDayInMonth(mCalendar, index) ? ((getSelectedIndex() == index) ? 2 : 0) : 1;
        }

        @Override
        protected void updateRow(JSACalendarView.DaysRowWrapper row, Integer entity) {
            //Nothing to do here. This method is handled in {@link #updateRow(DaysRowWrapper, int)}
        }

    }

    /**
     * Shows the month names exactly as they appear in the resource array.
     */
    protected static class MonthsArrayAdapter extends JSACustomArrayAdapter<String, MonthsRowWrapper> {

        public MonthsArrayAdapter(Context context, int resourceId, List<String> entities) {
            super(MonthsRowWrapper.class, context, resourceId, entities);
        }

        public MonthsArrayAdapter(Context context, int resourceId, String[] entities) {
            super(MonthsRowWrapper.class, context, resourceId, entities);
        }

        @Override
        protected void updateRow(JSACalendarView.MonthsRowWrapper row, String value) {
            row.getDayTextView().setText(value);
        }

    }

    /**
     * Header cells show the weekday names.
     */
    protected static class WeekdaysArrayAdapter extends JSACustomArrayAdapter<String, WeekdaysRowWrapper> {

        public WeekdaysArrayAdapter(Context context, int resourceId, List<String> entities) {
            super(WeekdaysRowWrapper.class, context, resourceId, entities);
        }

        public WeekdaysArrayAdapter(Context context, int resourceId, String[] entities) {
            super(WeekdaysRowWrapper.class, context, resourceId, entities);
        }

        @Override
        protected void updateRow(JSACalendarView.WeekdaysRowWrapper row, String value) {
            row.getDayTextView().setText(value);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

    }

    /**
     * Shared by all four row types. Each row's text lives in the view with id android.R.id.text1.
     */
    private static class AndroidText1RowWrapper extends JSACustomRowWrapper {

        protected TextView mDayTextView;

        public AndroidText1RowWrapper(View row) {
            super(row);
        }

        /**
         * The lookup runs on the first call and is cached for the row. If the layout has no text1
         * view, the result is null and the setText calls in the adapters fail.
         */
        public TextView getDayTextView() {
            if (mDayTextView == null)
                mDayTextView = ((TextView) mRow.findViewById(android.R.id.text1));
            return mDayTextView;
        }

    }

    /**
     * One empty subclass per adapter, so each adapter's generic type names its own wrapper class
     * while sharing the text1 lookup.
     */
    protected static class YearsRowWrapper extends AndroidText1RowWrapper {

        public YearsRowWrapper(View row) {
            super(row);
        }

    }

    protected static class MonthsRowWrapper extends AndroidText1RowWrapper {

        public MonthsRowWrapper(View row) {
            super(row);
        }

    }

    /**
     * Used by the day grid for all three of its cell layouts.
     */
    protected static class DaysRowWrapper extends AndroidText1RowWrapper {

        public DaysRowWrapper(View row) {
            super(row);
        }

    }

    /**
     * Used by the weekday header grid.
     */
    protected static class WeekdaysRowWrapper extends AndroidText1RowWrapper {

        public WeekdaysRowWrapper(View row) {
            super(row);
        }

    }

}
