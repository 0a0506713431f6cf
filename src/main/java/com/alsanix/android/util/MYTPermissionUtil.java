/*
 * Helpers for runtime permission results and for opening this app's system settings page, where
 * permissions can be changed by hand.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import nz.co.meldavia.android.util.JSAApplicationUtil;

public abstract class MYTPermissionUtil {

    public static boolean verifyPermissions(int[] grantResults) {

        // An empty result array counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }

        // Check permissions
        for (int result : grantResults) {
            // A single denial fails the whole request.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static Intent getAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds the URI package:<this app's package name>, which opens that app's details screen.
        Uri uri = Uri.fromParts("package", JSAApplicationUtil.getAppPackageInfo(context).packageName, null);
        intent.setData(uri);
        return intent;
    }
}
