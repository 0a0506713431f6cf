/*
 * Builds a row of single-digit, masked numeric boxes, one per configured PIN digit, and moves
 * focus between them as digits are typed or deleted. Construction reads the font, digit count and
 * mode from XML attributes. It then creates the boxes, keyed by their 1-based position, and
 * focuses the first box with the soft keyboard. Text watchers move focus forward after each digit,
 * and the last box, or the only box, calls validatePin. validatePin joins the digits and reports
 * to the PinListener, checking a banned list in CREATION mode or asking the listener in ENTRY
 * mode. A listener must be set before the last digit is typed, or validation throws.
 */
package nz.co.meldavia.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.R;

/**
 * A fixed length PIN entry widget. Keeps track of setting focus to sub views and forces the keyboard.
 * 
 */
@SuppressLint("NewApi") // dodgy use of code for pre-jellybean. Complains because there is no target SDK check.
public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener
{
    public enum PinEntryMode
    {
        ENTRY, CREATION
    }

    public enum PinFailureType
    {
        INVALID_PIN, VALIDATION_FAILURE
    }

    public interface PinListener
    {
        /**
         * only in ENTRY mode
         * 
         * @param pin
         * @return true if valid pin
         */
        public boolean validatePin(String pin);

        public void onPinEntrySucceeded(String pin);

        public void onPinEntryFailed(PinFailureType failureType, String pin);
    }

    /**
     * Next candidate view ID, shared by every instance of this widget in the process; findId
     * advances it past IDs already used inside this widget.
     */
    static int id = 1;

    /**
     * Digit boxes keyed by their 1-based position, the same value stored as each box's tag, so a
     * neighbour is found by adding or subtracting one from the tag.
     */
    private Map<Integer, EditText> mDigitEditTexts = new HashMap<Integer, EditText>();

    private PinListener mPinListener;

    private PinEntryMode mMode;

    /**
     * Compared against the whole joined PIN, not single digits; null means no PIN is rejected.
     */
    private String[] mInvalidPasscodes; // only for creation
    /**
     * Loaded from assets on the first successful load and reused for every later box.
     */
    protected Typeface mTypeFaceAsset;
    private int mNumberOfDigits = 4;

    public JSAPinEntryWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialiseAttributes(context, attrs);
    }

    public JSAPinEntryWidget(Context context)
    {
        super(context);
        initialiseAttributes(context, null);
    }

    public JSAPinEntryWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialiseAttributes(context, attrs);
    }

    public void setPinListener(PinListener pinListener)
    {
        mPinListener = pinListener;
    }

    public void setPinEntryMode(PinEntryMode mode)
    {
        mMode = mode;
    }

    public void setInvalidPasscodes(String[] invalidPasscodes)
    {
        mInvalidPasscodes = invalidPasscodes;
    }

    public void setInvalidPasscodes(List<String> invalidPasscodes)
    {
        mInvalidPasscodes = invalidPasscodes.toArray(new String[invalidPasscodes.size()]);
    }

    /**
     * Runs from every constructor: reads attributes, builds one box per digit, wires its listeners
     * by position, then takes focus. mNumberOfDigits must be set before the boxes are built,
     * because the watchers compare against it.
     */
    protected void initialiseAttributes(Context context, AttributeSet attrs)
    {
        // clear the widget's own background
        setBackgroundCompat(null);

        /* read attibutes */
        String fontName = null;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        fontName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.JSAPinEntryWidget);
        // Four digits and ENTRY mode apply when the attributes are absent, since the mode default
        // of 0 maps to ENTRY below.
        int numberOfDigits = a.getInt(R.styleable.JSAPinEntryWidget_jsaNumberOfPinDigits, 4);
        int modeValue = a.getInt(R.styleable.JSAPinEntryWidget_jsaPinEntryMode, 0);
        switch (modeValue)
        {

            case 0:
                mMode = PinEntryMode.ENTRY;
                break;
            case 1:
                mMode = PinEntryMode.CREATION;
                break;
        }
        a.recycle();

        mNumberOfDigits = numberOfDigits;
        setOrientation(HORIZONTAL);

        if (mNumberOfDigits == 0)
        {
            throw new IllegalArgumentException("number of pin digits canno't be 0");
        }

        for (int number = 1; number <= mNumberOfDigits; number++)
        {

            EditText editText = null;

            editText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new EditText(getContext(), attrs, 0, R.style.JSAPinEntryWidgetPinStyle)
                    : new EditText(getContext(), attrs, R.style.JSAPinEntryWidgetPinStyle);
            editText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // The tag is the box's position (1 for the first) and serves as the map key and as the
            // base the focus helpers add or subtract one from.
            editText.setTag(Integer.valueOf(number));
            editText.setMaxLines(1);
            editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            editText.setEms(2);
            // findId hands out an ID not already used under this widget, so no two boxes share
            // one.
            editText.setId(findId());
            editText.setFilters(new InputFilter[] { pinFilter });

            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // This call replaces the input type set just above, giving a numeric keypad with
            // masked digits.
            editText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);

            if (fontName != null)
            {
                initialiseTypeface(context, editText, fontName);
            }

            // configure watchers and listeners

            if (number == 1)
            {
                // The first box gets no key listener, so backspace on it never looks for a
                // previous box; filling it moves focus on, or validates straight away when the PIN
                // has one digit.
                editText.addTextChangedListener(new CustomTextWatcher(editText)
                {

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if (s.length() > 0 && mNumberOfDigits == 1)
                        {
                            validatePin();
                        }
                        else if (s.length() > 0)
                        { // focus next
                            focusNext();
                        }

                    }
                });

            }
            else if (number == mNumberOfDigits)
            {
                editText.setOnKeyListener(this);

                // The last box validates as soon as it holds a digit, and when its digit is
                // deleted focus falls back to the previous box.
                editText.addTextChangedListener(new CustomTextWatcher(editText)
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if (s.length() > 0)
                        {
                            validatePin();

                        }
                        else
                        { // backspace

                            focusPrevious();

                        }
                    }
                });
                // Pressing Done on the keyboard also validates; if any box is still empty,
                // validatePin marks it with an error instead of calling the listener.
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            validatePin();
                            return true;
                        }
                        return false;
                    }
                });
            }
            else
            {
                // Middle boxes use the default watcher, which only moves focus forward; moving
                // back from an empty box is left to onKey.
                editText.setOnKeyListener(this);
                editText.addTextChangedListener(new CustomTextWatcher(editText)
                {
                });
            }

            mDigitEditTexts.put((Integer) editText.getTag(), editText);

            addView(editText);
        }

        // Skipped when isInEditMode reports the layout editor; otherwise the first box takes focus
        // and the keyboard is requested implicitly.
        if (mDigitEditTexts != null && mDigitEditTexts.size() > 0 && !isInEditMode())
        {
            EditText editText = getFirstDigitEditText();
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Any failure loading the font, such as a missing asset, leaves the box with its default
     * typeface. Because the cache is only filled on success, a failed load is tried again for each
     * following box.
     */
    protected void initialiseTypeface(Context context, EditText editText, String fontName)
    {
        try
        {
            if (mTypeFaceAsset == null)
            {
                mTypeFaceAsset = Typeface.createFromAsset(context.getAssets(), fontName);
            }
            editText.setTypeface(mTypeFaceAsset);
        }
        catch (Exception e)
        {
            // ok, just don't set the typeface
        }

    }

    public EditText getFirstDigitEditText()
    {
        return mDigitEditTexts.get(1);
    }

    @SuppressLint("NewApi")
    // method outsmarts the lint checker for pre-jellybean.
    private void setBackgroundCompat(Drawable d)
    {
        if (Build.VERSION.SDK_INT < 16)
        {
            super.setBackgroundDrawable(d);
        }
        else
        {
            super.setBackground(d);
        }
    }

    /**
     * Probes upward from the shared counter until findViewById finds nothing under this widget,
     * then returns that ID and moves the counter past it. Example: with the counter at 1 and IDs 1
     * and 2 taken, it checks 1, 2 and 3, returns 3 and leaves the counter at 4. Only this widget's
     * own subtree is searched.
     */
    public int findId()
    {

        View v = findViewById(id);
        while (v != null)
        {
            v = findViewById(++id);
        }

        return id++;
    }

    public void getFocus()
    {
        getFirstDigitEditText().requestFocus();
    }

    public void forceShowKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns null past the last box; the watchers only call this from boxes that have a next one.
     */
    public View findNextFocus(View editText)
    {
        Integer tag = (Integer) editText.getTag();
        return mDigitEditTexts.get(tag + 1);
    }

    /**
     * Returns null for the first box, which is why only boxes from the second on get the backspace
     * handler or the move-back watcher.
     */
    public View findPreviousFocus(View editText)
    {
        Integer tag = (Integer) editText.getTag();
        return mDigitEditTexts.get(tag - 1);
    }

    /**
     * Clearing the last box fires its watcher, which moves focus back, so focus is set to the
     * first box only after the loop.
     */
    public void resetPinDigits()
    {
        for (EditText digit : mDigitEditTexts.values())
        {
            digit.setText("");

        }

        getFirstDigitEditText().requestFocus();
        forceShowKeyboard();
    }

    /**
     * A blank box gets an error marker and the result is false.
     */
    public Boolean checkPinBox(EditText pinBox)
    {
        Boolean userAuthSuccess = true;

        if (pinBox.getText().length() == 0)
        {
            userAuthSuccess = false;
            pinBox.setError("Number can't be blank");
        }
        return userAuthSuccess;
    }

    /**
     * Returning "" discards the change and null keeps it. A box already holding one character
     * refuses any insertion, so typing 7 into a box showing 5 does nothing. A deletion passes an
     * empty source, and its "" result is that same empty replacement, so backspace still clears
     * the box. Otherwise every inserted character must be a digit.
     */
    private InputFilter pinFilter = new InputFilter()
    {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            if (dest.length() == 1)
            {
                return "";
            }

            for (int i = start; i < end; i++)
            {
                if (!Character.isDigit(source.charAt(i)))
                {
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Joins the text of every box and reports the result. It stops at the first blank box, which
     * gets an error, and then no listener callback is made. Throws if no listener is set.
     */
    public void validatePin()
    {
        if (mPinListener == null)
        {
            throw new IllegalArgumentException("a PinListener must be set");
        }
        else
        {

            String pin = "";

            for (EditText digit : mDigitEditTexts.values())
            {
                if (!checkPinBox(digit))
                {
                    return;
                }

                pin = pin + digit.getText().toString();
            }

            switch (mMode)
            {
                case CREATION:

                    // The joined PIN must match a banned entry exactly; with no banned list every
                    // new PIN succeeds.
                    if (mInvalidPasscodes != null && Arrays.asList(mInvalidPasscodes).contains(pin))
                    {
                        mPinListener.onPinEntryFailed(PinFailureType.INVALID_PIN, pin);
                    }
                    else
                    {
                        mPinListener.onPinEntrySucceeded(pin);
                    }
                    break;
                case ENTRY:
                    // ENTRY mode hands the check to the listener and reports its answer as success
                    // or as a VALIDATION_FAILURE.
                    if (mPinListener.validatePin(pin))
                    {
                        mPinListener.onPinEntrySucceeded(pin);
                    }
                    else
                    {
                        mPinListener.onPinEntryFailed(PinFailureType.VALIDATION_FAILURE, pin);
                    }
                    break;
            }
        }
    }

    /**
     * Base watcher bound to one box; by default a non-empty box passes focus to the next box. The
     * watchers for the first and last boxes replace afterTextChanged.
     */
    private class CustomTextWatcher implements TextWatcher
    {
        protected EditText mEditText;

        public CustomTextWatcher(EditText editText)
        {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        /**
         * Drops this box's focus before focusing the neighbour.
         */
        public void focusPrevious()
        {
            View previousView = findPreviousFocus(mEditText);
            mEditText.clearFocus();
            previousView.requestFocus();
        }

        public void focusNext()
        {
            View nextView = findNextFocus(mEditText);
            mEditText.clearFocus();
            nextView.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() > 0)
            { // focus next
                focusNext();
            }
        }
    }

    /**
     * Handles backspace for boxes from the second on. An already empty box produces no text change
     * for the watchers to see, so this moves focus back one box, clears that box's digit and
     * consumes the key. Example: with 1, 2 and an empty third box, backspace in the third focuses
     * the second and clears its 2. Other keys are not consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (((EditText) v).getText().length() == 0)
                {
                    View view = findPreviousFocus(v);
                    v.clearFocus();
                    view.requestFocus();
                    ((EditText) view).setText("");
                    // consume key event
                    return true;
                }
            }
        }
        else
        {
            // letter was input, we don't want to consume the keypress
            return false;
        }
        return false;
    }
}
