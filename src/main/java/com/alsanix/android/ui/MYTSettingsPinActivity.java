/*
 * Shows a keypad that checks a pin supplied by the launching screen and, on a match, closes itself
 * and opens the settings screen. The pin travels as an intent extra; the keypad fragment reads it
 * back through the listener callbacks for digit count and accepted values.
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

import java.util.Collections;
import java.util.List;

/**
 * <code>MYTSettingsPinActivity</code> lets a user enter the application's pin number in order to access the Settings menu.
 */
public class MYTSettingsPinActivity extends MYTAbstractActivity implements MYTKeypadFragment.FragmentListener {

    private static final String EXTRA_PIN = "EXTRA_PIN";

    /**
     * Launches this screen with the pin stored under EXTRA_PIN and returns the intent it used.
     */
    @NonNull
    public static Intent startActivity(@NonNull final Activity source, @NonNull final String pin) {
        final Intent intent = new Intent(source, MYTSettingsPinActivity.class);
        intent.putExtra(EXTRA_PIN, pin);
        source.startActivity(intent);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keypad_activity);
    }


    @Override
    protected void recolorActionBar() {
        recolorActionBar(MYTApplication.getApplicationModel().getColorPalette());
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getColorPalette());
    }

    @Override
    public void onNumberEnteredSuccessfully(@NonNull final String number) {
        // Finishing first removes the pin screen from the back stack, so pressing back in settings
        // does not return here.
        finish();
        MYTSettingsActivity.startActivity(this);
    }

    @Override
    public int getNumDigits() {
        // The pin's length sets how many digits the keypad takes, so a four-character pin gives
        // four digits and an empty pin gives zero.
        return getIntent().getStringExtra(EXTRA_PIN).length();
    }

    @Override
    @NonNull
    public List<String> getValidNumbers() {
        // Only the single pin passed at launch is accepted.
        return Collections.singletonList(getIntent().getStringExtra(EXTRA_PIN));
    }

    @Override
    @Nullable
    public String getTitleText() {
        return getString(R.string.enter_pin_to_access_settings);
    }

    @Override
    public int getButtonText() {
        return R.string.okay;
    }

    @Override
    public int getErrorText() {
        return R.string.incorrect;
    }

    @Override
    public boolean useAppColorScheme() {
        return true;
    }
}
