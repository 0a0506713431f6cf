package com.alsanix.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import com.alsanix.android.R;

public class MYTBaseDialog extends DialogFragment {
    protected boolean mResizeDialog = true;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && mResizeDialog) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Set dialog width and height according to device display
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Integer arithmetic: a 1080x1920 display gives an 810x1440 dialog; multiplying before
            // dividing keeps the remainder from being lost early.
            params.width = dm.widthPixels * 3 / 4;
            params.height = dm.heightPixels * 3 / 4;
            params.dimAmount = 0.5f;
            getDialog().getWindow().setAttributes(params);
            // Get rid of the black border once the dialog is launched
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrapping the activity in AppTheme makes every subclass dialog use the app theme
        // regardless of the activity's own theme.
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        Dialog dialog = new Dialog(cw);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Only retained fragments keep their dialog across rotation; clearing the dismiss message
        // stops the detaching view from dismissing it.
        if (getDialog() != null && getRetainInstance()) {
            // Prevent dialog getting dismissed when screen is rotated.
            // Applies only when we use setRetainInstance on the dialog.
            getDialog().setDismissMessage(null);
        }
        // Must run after the dismiss message is cleared, since super.onDestroyView is where the
        // dialog is torn down.
        super.onDestroyView();
    }
}
