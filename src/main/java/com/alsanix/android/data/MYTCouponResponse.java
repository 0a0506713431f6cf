/*
 * Read-only contract for a coupon lookup result: code, tour and app identifiers, string
 * timestamps, an app-wide flag and a success flag, exposed only through getters.
 */
package com.alsanix.android.data;

import android.support.annotation.NonNull;

public interface MYTCouponResponse {

    public int getId();

    public @NonNull String getCode();

    public @NonNull String getCreatedAt();

    public boolean isAppWideCoupon();

    public @NonNull Integer getTourId();

    public @NonNull Integer getTourVersionGroupId();

    public @NonNull String getUpdatedAt();

    public @NonNull String getRedeemedAt();

    public int getAppId();

    public boolean getSuccess();

}
