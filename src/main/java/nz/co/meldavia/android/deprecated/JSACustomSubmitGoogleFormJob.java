/*
 * Adds device and app metadata in front of a submitted form's values, then hands off to the
 * inherited Google Form submission. execute reads the caller's values from "form_values" and
 * builds a row: package name, version name, a pipe-separated device summary, the device id when
 * READ_PHONE_STATE is granted, and then the caller's values. It stores that row under "row_values"
 * before calling the superclass execute.
 */
package nz.co.meldavia.android.deprecated;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

abstract public class JSACustomSubmitGoogleFormJob extends JSASubmitGoogleFormJob {

    /**
     * Only forwards to the superclass builder; execute below expects the bundle it returns to
     * carry the values under "form_values".
     */
    public static Bundle buildBundle(final String formKey, final String ... formValues) {

        return JSASubmitGoogleFormJob.buildBundle(formKey, formValues);
    }

    @Override
    public Result execute(Context context, Bundle bundle, final Handler uiThreadHandler) throws Exception {

        // A bundle without "form_values" is rejected with IllegalArgumentException before anything
        // is submitted.
        String[] formValues = (String[]) bundle.getSerializable("form_values");
        if(formValues == null) {
            throw new IllegalArgumentException();
        }

        List<String> rowValues = new ArrayList<String>();
        rowValues.add(context.getPackageName());

        // Stays "unknown" when the package manager throws NameNotFoundException, so the version
        // column is always filled.
        String packageVersion = "unknown";
        try {
            packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        rowValues.add(packageVersion);
        rowValues.add(getDeviceInfo());

        // The device id column is present only when the permission is granted, so rows from
        // different installs can have different column counts.
        boolean readPhoneStatePermissionGranted = (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if(readPhoneStatePermissionGranted) {
            rowValues.add(JSADeviceUtil.getDeviceId(context));
        }

        // Caller values follow the metadata columns; for values {"a","b"} with permission granted
        // the row is package, version, device info, device id, a, b.
        rowValues.addAll(JSAArrayUtil.toArrayList(formValues));
        formValues = JSAArrayUtil.toArray(rowValues, String.class);

        bundle.putSerializable("row_values", formValues);
        return super.execute(context, bundle, uiThreadHandler);
    }

    /**
     * Joins manufacturer, brand, model, product and SDK level with "|", for example
     * "Maker|Brand|Model|Product|21".
     */
    private static String getDeviceInfo() {

        String separator = "|";

        StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append(Build.MANUFACTURER);
        deviceInfo.append(separator);
        deviceInfo.append(Build.BRAND);
        deviceInfo.append(separator);
        deviceInfo.append(Build.MODEL);
        deviceInfo.append(separator);
        deviceInfo.append(Build.PRODUCT);
        deviceInfo.append(separator);
        deviceInfo.append(android.os.Build.VERSION.SDK_INT);

        return deviceInfo.toString();
    }
}
