/*
 * Collects a stop number on a keypad and hands it back to the caller as an activity result. The
 * starter launches with startActivityForResult and stores the digit count, the colour-scheme flag
 * and the accepted numbers as extras. MYTKeypadFragment reads these through the FragmentListener
 * getters. onNumberEnteredSuccessfully returns the number under RESULT_EXTRA_STOP_NUMBER_ENTERED
 * with RESULT_OK and closes the activity.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.tourstop.MYTKeypadFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for allowing the user to enter a "keypad" style stop number.
 */
public class MYTKeypadActivity extends MYTAbstractActivity implements MYTKeypadFragment.FragmentListener {

    private static final String EXTRA_NUMBER_DIGITS = "EXTRA_NUMBER_DIGITS";

    private static final String EXTRA_VALID_STOP_NUMBERS = "EXTRA_VALID_STOP_NUMBERS";

    private static final String EXTRA_USE_APP_COLOR_SCHEME = "EXTRA_USE_APP_COLOR_SCHEME";

    /**
     * Public so the caller can read the entered number from the result intent in its
     * onActivityResult.
     */
    public static final String RESULT_EXTRA_STOP_NUMBER_ENTERED = "RESULT_EXTRA_STOP_NUMBER_ENTERED";

    /**
     * Starts the activity to enter a stop number for viewing.
     *
     * @param activity                   Activity used to call startActivityForResult on.
     * @param numberOfDigits             Number of digits for keypad interaction.
     * @param isMergedTour               Whether the app color scheme is used.
     * @param requestCode                Request code for {@code startActivityForResult}
     * @param includeInvalidNumberFilter Stop numbers accepted as valid.
     * @return the created intent.
     */
    @NonNull
    public static Intent startActivity(
            @NonNull Activity activity,
            int numberOfDigits,
            boolean isMergedTour,
            int requestCode,
            @NonNull ArrayList<String> includeInvalidNumberFilter) {
        Intent i = new Intent(activity, MYTKeypadActivity.class);
        i.putExtra(EXTRA_NUMBER_DIGITS, numberOfDigits);
        i.putExtra(EXTRA_USE_APP_COLOR_SCHEME, isMergedTour);
        i.putStringArrayListExtra(EXTRA_VALID_STOP_NUMBERS, includeInvalidNumberFilter);
        // The entered number comes back to the calling activity's onActivityResult under this
        // requestCode.
        activity.startActivityForResult(i, requestCode);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keypad_activity);
    }

    @Override
    protected void recolorActionBar() {
        // If the flag is absent the app colour scheme is assumed, the same default
        // useAppColorScheme uses, so the action bar and the fragment agree.
        boolean isMergedTour = getIntent().getBooleanExtra(EXTRA_USE_APP_COLOR_SCHEME, true);
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPaletteForTour(false, isMergedTour));
    }

    @Override
    protected void recolorActionBarText() {
        boolean isMergedTour = getIntent().getBooleanExtra(EXTRA_USE_APP_COLOR_SCHEME, true);
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPaletteForTour(false, isMergedTour));
    }

    // region MYTKeypadFragment.FragmentListener methods
    @Override
    public void onNumberEnteredSuccessfully(@NonNull String stopNumber) {
        // A result is set only here. If the user backs out instead, the caller receives
        // RESULT_CANCELED with no data intent.
        Intent intent = new Intent();
        intent.putExtra(RESULT_EXTRA_STOP_NUMBER_ENTERED, stopNumber);

        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getNumDigits() {
        // Reads 0 when the extra is missing, which happens only if the activity is launched some
        // other way than startActivity.
        return getIntent().getIntExtra(EXTRA_NUMBER_DIGITS, 0);
    }

    @Override
    public boolean useAppColorScheme() {
        return getIntent().getBooleanExtra(EXTRA_USE_APP_COLOR_SCHEME, true);
    }

    @Nullable
    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public int getButtonText() {
        return R.string.view_stop;
    }

    @NonNull
    @Override
    public List<String> getValidNumbers() {
        // Non-null only when launched through startActivity, which always stores the list.
        return getIntent().getStringArrayListExtra(EXTRA_VALID_STOP_NUMBERS);
    }

    @Override
    public int getErrorText() {
        return R.string.invalid_stop_number;
    }
    // endregion
}
