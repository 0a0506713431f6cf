package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * JSAGPSDialogUtil. Utility class for creating GPS dialogs.
 */
public final class JSAGPSDialogUtil {

    private static final int REQUEST_CODE_ACTIVATE_GPS = 10;

    private static final String DEFAULT_MESSAGE = "Your GPS is disabled, do you want to enable it?";
    private static final String DEFAULT_YES = "Yes";
    private static final String DEFAULT_NO = "No";

    /**
     * Build an AlertDialog that allows the user to Activate their GPS: click Yes to access settings.
     *
     * @param a the current activity
     * @return object
     */
    public static Dialog buildAlertDialogEnableGPS(final Activity a) {

        return buildAlertDialogEnableGPS(a, DEFAULT_MESSAGE, DEFAULT_YES, DEFAULT_NO);
    }

    /**
     * Build an AlertDialog that allows the user to Activate their GPS: click Yes to access settings.
     *
     * @param a activity
     * @param message message
     * @param yes yes button
     * @param no no button
     * @return dialog
     */
    public static Dialog buildAlertDialogEnableGPS(final Activity a, String message, String yes, String no) {

        AlertDialog.Builder builder = new AlertDialog.Builder(a);

        // The dialog cannot be cancelled by back or by touching outside, so it closes only through
        // one of its two buttons.
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Returning from the settings screen delivers onActivityResult with
                        // request code 10 to the given activity.
                        Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        a.startActivityForResult(gpsSettings, REQUEST_CODE_ACTIVATE_GPS);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // cancel rather than dismiss so any cancel listener added to the returned
                        // dialog still runs.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }
}
