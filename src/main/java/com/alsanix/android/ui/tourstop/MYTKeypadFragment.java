/*
 * Collects a PIN of up to a set number of digits from ten digit buttons and checks it against a
 * list of accepted PINs supplied by the hosting activity. onCreateView inflates the layout and
 * wires the buttons. onActivityCreated requires the activity to implement FragmentListener, works
 * out the digit count, adds one display slot per digit, and applies texts and colors. Each digit
 * or delete press edits mPin and then calls updateView to redraw the slots. Submit either hands
 * the PIN to the listener or shows the error text. Between onStart and onStop the fragment listens
 * to application model events and recolors itself when tour colors finish loading.
 */
package com.alsanix.android.ui.tourstop;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Fragment showing a numeric PIN keypad
 */
public class MYTKeypadFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Argument key for the digit count; when the arguments lack it, onActivityCreated falls back
     * to the listener's getNumDigits.
     */
    private static final String EXTRA_NUMBER_DIGITS = "EXTRA_NUMBER_DIGITS";

    private View mParentContainer;
    private ImageView mCloseButton;
    private LinearLayout mTextContainer;
    private Button mSubmitButton;
    private ImageButton mDeleteButton;
    private TextView mTitleTextView;
    private TextView mErrorTextView;

    private Button mButtonOne;
    private Button mButtonTwo;
    private Button mButtonThree;
    private Button mButtonFour;
    private Button mButtonFive;
    private Button mButtonSix;
    private Button mButtonSeven;
    private Button mButtonEight;
    private Button mButtonNine;
    private Button mButtonZero;

    /**
     * The host activity, assigned in onActivityCreated, which throws if the activity does not
     * implement FragmentListener; the submit handler and recolorViews read it without a null
     * check.
     */
    private FragmentListener mFragmentListener;

    /**
     * Set at the end of onActivityCreated; updateView and recolorViews do nothing until then,
     * because the digit slots and listener texts are not yet in place.
     */
    private boolean mViewsInitialised;
    /**
     * Both the number of display slots and the maximum PIN length.
     */
    private int mNumDigits;
    /**
     * Digits entered so far, in press order; onNumberEntry stops appending once it reaches
     * mNumDigits, so it never grows longer than that.
     */
    private String mPin = "";

    /**
     * The digit count travels in the arguments bundle, which Android keeps when it re-creates the
     * fragment.
     */
    public static MYTKeypadFragment newInstance(int numDigits) {
        final Bundle arguments = new Bundle();
        final MYTKeypadFragment fragment = new MYTKeypadFragment();
        arguments.putInt(EXTRA_NUMBER_DIGITS, numDigits);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.keypad_fragment, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mCloseButton = (ImageView) rootView.findViewById(R.id.close_button);
        mTitleTextView = (TextView) rootView.findViewById(R.id.keypad_title_text_view);
        mErrorTextView = (TextView) rootView.findViewById(R.id.keypad_error_text_view);
        mTextContainer = (LinearLayout) rootView.findViewById(R.id.text_container);
        mSubmitButton = (Button) rootView.findViewById(R.id.keypad_submit_button);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matching is on the exact string, so leading zeros count: with an accepted list
                // of ["0420"], pressing 0,4,2,0 submits "0420", while "042" shows the error;
                // updateView enables this button only once mPin has at least one digit.
                if (mFragmentListener.getValidNumbers().contains(mPin)) {
                    mFragmentListener.onNumberEnteredSuccessfully(mPin);
                } else {
                    // The error stays visible until the next digit or delete press hides it.
                    mErrorTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        mDeleteButton = (ImageButton) rootView.findViewById(R.id.button_delete);

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is disabled on an empty PIN, but the guard keeps substring from getting a
                // negative end index.
                if(mPin.length() == 0) {
                    return;
                }

                mPin = mPin.substring(0, mPin.length() - 1);

                mErrorTextView.setVisibility(View.INVISIBLE);
                updateView();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        mButtonOne = (Button) rootView.findViewById(R.id.button_one);
        mButtonTwo = (Button) rootView.findViewById(R.id.button_two);
        mButtonThree = (Button) rootView.findViewById(R.id.button_three);
        mButtonFour = (Button) rootView.findViewById(R.id.button_four);
        mButtonFive = (Button) rootView.findViewById(R.id.button_five);
        mButtonSix = (Button) rootView.findViewById(R.id.button_six);
        mButtonSeven = (Button) rootView.findViewById(R.id.button_seven);
        mButtonEight = (Button) rootView.findViewById(R.id.button_eight);
        mButtonNine = (Button) rootView.findViewById(R.id.button_nine);
        mButtonZero = (Button) rootView.findViewById(R.id.button_zero);

        mButtonOne.setOnClickListener(mButtonOneListener);
        mButtonTwo.setOnClickListener(mButtonTwoListener);
        mButtonThree.setOnClickListener(mButtonThreeListener);
        mButtonFour.setOnClickListener(mButtonFourListener);
        mButtonFive.setOnClickListener(mButtonFiveListener);
        mButtonSix.setOnClickListener(mButtonSixListener);
        mButtonSeven.setOnClickListener(mButtonSevenListener);
        mButtonEight.setOnClickListener(mButtonEightListener);
        mButtonNine.setOnClickListener(mButtonNineListener);
        mButtonZero.setOnClickListener(mButtonZeroListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps its fields, including mPin, across activity re-creation, while
        // onCreateView still runs again and builds fresh views.
        super.setRetainInstance(true);

        // Only the activity is checked as a listener source; a parent fragment or target fragment
        // is never used.
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        if (mFragmentListener == null) {
            throw new IllegalStateException("Must supply fragment listener");
        }

        if (getArguments() != null && getArguments().containsKey(EXTRA_NUMBER_DIGITS)) {
            // set number digits from bundle arguments
            mNumDigits = getArguments().getInt(EXTRA_NUMBER_DIGITS);
        } else {
            // set number digits from fragment listener
            mNumDigits = mFragmentListener.getNumDigits();
        }

        // Each inflated keypad_text_view is one slot; updateView casts child i to TextView for i
        // below mNumDigits, so the container must hold only these slots.
        for (int i = 0; i < mNumDigits; ++i) {
            View fragment = getLayoutInflater(savedInstanceState).inflate(R.layout.keypad_text_view, mTextContainer, false);
            mTextContainer.addView(fragment);
        }

        // Once laid out, make the delete button as wide as the number buttons
        mButtonNine.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout can fire before the button has been measured; waiting for a
                // positive width, then removing the listener, copies the width exactly once.
                if (mButtonNine.getWidth() > 0) {
                    mButtonNine.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mDeleteButton.getLayoutParams().width = mButtonNine.getWidth();
                }
            }
        });

        // The title, error and button texts all come from the listener, so hosts can reuse the
        // keypad for different prompts.
        mTitleTextView.setText(mFragmentListener.getTitleText());
        mErrorTextView.setText(mFragmentListener.getErrorText());
        mSubmitButton.setText(mFragmentListener.getButtonText());
        mViewsInitialised = true;

        // If the palette is not loaded yet, this does nothing, and onEvent applies the colors
        // later.
        recolorViews();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only while the fragment is started, so events never reach a
        // stopped fragment; updateView then redraws the slots from mPin, which matters when a
        // retained instance gets new views.
        MYTApplication.getApplicationModel().registerListener(this);
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    private void recolorViews() {
        // Returns null when no palette is available, in which case the layout's own colors remain;
        // the second argument lets the host choose the app scheme over the tour scheme.
        MYTColorPalette tourColor = MYTApplication.getApplicationModel().getTourColorPaletteForTour(false, mFragmentListener.useAppColorScheme());
        if (tourColor != null && mViewsInitialised) {
            mParentContainer.setBackgroundColor(tourColor.getBackgroundColor());
            mCloseButton.setColorFilter(tourColor.getTextColor());
            mSubmitButton.setTextColor(tourColor.getTextColor());
            mSubmitButton.setBackgroundDrawable(tourColor.getButtonStyle());
            mDeleteButton.setBackgroundDrawable(tourColor.getButtonStyle());
            mDeleteButton.setColorFilter(tourColor.getTextColor());

            mButtonOne.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonTwo.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonThree.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonFour.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonFive.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonSix.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonSeven.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonEight.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonNine.setBackgroundDrawable(tourColor.getButtonStyle());
            mButtonZero.setBackgroundDrawable(tourColor.getButtonStyle());

            mButtonOne.setTextColor(tourColor.getTextColor());
            mButtonTwo.setTextColor(tourColor.getTextColor());
            mButtonThree.setTextColor(tourColor.getTextColor());
            mButtonFour.setTextColor(tourColor.getTextColor());
            mButtonFive.setTextColor(tourColor.getTextColor());
            mButtonSix.setTextColor(tourColor.getTextColor());
            mButtonSeven.setTextColor(tourColor.getTextColor());
            mButtonEight.setTextColor(tourColor.getTextColor());
            mButtonNine.setTextColor(tourColor.getTextColor());
            mButtonZero.setTextColor(tourColor.getTextColor());

        }
    }

    private void updateView() {
        // isAdded is required because getResources below needs an attached fragment.
        if (!isAdded() || !mViewsInitialised) return;

        // Submit and delete are enabled only when at least one digit has been entered.
        mSubmitButton.setEnabled(mPin.length() > 0);
        mDeleteButton.setEnabled(mPin.length() > 0);

        // Example with mNumDigits 4 and mPin "37": slots show "3" and "7" in black, and the last
        // two hold "0" in transparent text, so all four keep the same width.
        for (int i = 0; i < mNumDigits; i++) {
            final TextView text = (TextView) mTextContainer.getChildAt(i);
            text.setText((mPin.length() > i) ? String.valueOf(mPin.charAt(i)) : "0"); // applies a fixed width (of 0) for the PIN Number
            text.setTextColor(getResources().getColor((mPin.length() > i) ? android.R.color.black : android.R.color.transparent));
        }
    }

    private void onNumberEntry(final int number) {
        // Presses past the limit are ignored, but they still hide the error and refresh the view.
        if (mPin.length() < mNumDigits) {
            // String concatenation appends the int's decimal digit, e.g. "12" + 5 gives "125".
            mPin += number;
        }
        mErrorTextView.setVisibility(View.INVISIBLE);
        updateView();
    }

    /**
     * The ten digit listeners below each forward their fixed digit to onNumberEntry.
     */
    private final View.OnClickListener mButtonOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(1);
        }
    };

    private final View.OnClickListener mButtonTwoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(2);
        }
    };

    private final View.OnClickListener mButtonThreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(3);
        }
    };

    private final View.OnClickListener mButtonFourListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(4);
        }
    };

    private final View.OnClickListener mButtonFiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(5);
        }
    };

    private final View.OnClickListener mButtonSixListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(6);
        }
    };

    private final View.OnClickListener mButtonSevenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(7);
        }
    };

    private final View.OnClickListener mButtonEightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(8);
        }
    };

    private final View.OnClickListener mButtonNineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(9);
        }
    };

    private final View.OnClickListener mButtonZeroListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNumberEntry(0);
        }
    };

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        final String eventName = event.getPropertyName();
        // All other property names are ignored; only loaded tour colors trigger a recolor.
        if (eventName.equals("event_tour_colors_loaded")) {
            recolorViews();
        }
    }

    /**
     * Contract the host activity must implement: string resources for the error and submit texts,
     * an optional title, the accepted PINs, a fallback digit count, a success callback and a
     * color-scheme flag.
     */
    public interface FragmentListener {
        @StringRes int getErrorText();
        @StringRes int getButtonText();
        @Nullable String getTitleText();
        /**
         * Checked with contains against the complete entered PIN.
         */
        @NonNull List<String> getValidNumbers();
        int getNumDigits();
        /**
         * Called with the matching PIN; the fragment does not clear mPin or close itself
         * afterwards.
         */
        void onNumberEnteredSuccessfully(@NonNull String number);
        boolean useAppColorScheme();
    }

}
