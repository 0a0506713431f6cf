/*
 * Maps a coupon redemption response onto MYTCouponResponse using Gson's @SerializedName bindings.
 * Fields keep the JSON key names with an "m" prefix, and the getters return them unchanged. If a
 * key is missing, primitive fields default to false or 0 and object fields stay null. The one
 * derived value is whether the coupon covers the whole app.
 */
package com.alsanix.android.server.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.alsanix.android.data.MYTCouponResponse;

public class MYTJsonCouponResponse implements MYTCouponResponse {

    /**
     * Marked unused because Gson writes these fields reflectively and nothing in this class
     * assigns them.
     */
    @SuppressWarnings({"unused"})
    @SerializedName("success")
    private boolean mSuccess;

    @SuppressWarnings({"unused"})
    @SerializedName("id")
    private int mId;

    @SuppressWarnings({"unused"})
    @SerializedName("code")
    private String mCode;

    @SuppressWarnings({"unused"})
    @SerializedName("app_id")
    private int mAppId;

    /**
     * Boxed Integer, so a missing or JSON-null "tour_id" stays null rather than becoming 0.
     */
    @SuppressWarnings({"unused"})
    @SerializedName("tour_id")
    private Integer mTourId;

    @SuppressWarnings({"unused"})
    @SerializedName("tour_version_group_id")
    private Integer mTourVersionGroupId;

    @SuppressWarnings({"unused"})
    @SerializedName("created_at")
    private String mCreatedAt;

    @SuppressWarnings({"unused"})
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @SuppressWarnings({"unused"})
    @SerializedName("redeemed_at")
    private String mRedeemedAt;


    /**
     * Returns whether or not this Coupon Response applies to a whole app
     * @return True if this Coupon Response applies to a whole app
     */
    @Override
    public boolean isAppWideCoupon() {
        // Depends only on tour_version_group_id: a missing or null key means app-wide, while any
        // number, even 0, means tour-specific. tour_id plays no part.
        return mTourVersionGroupId == null;
    }

    @Override
    public boolean getSuccess() {
        return mSuccess;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    @NonNull
    public String getCode() {
        return mCode;
    }

    @Override
    public int getAppId() {
        return mAppId;
    }

    @Override
    @NonNull
    public Integer getTourId() {
        return mTourId;
    }

    @Override
    @NonNull
    public Integer getTourVersionGroupId() {
        return mTourVersionGroupId;
    }

    @Override
    @NonNull
    public String getCreatedAt() {
        return mCreatedAt;
    }

    @Override
    @NonNull
    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    @NonNull
    public String getRedeemedAt() {
        return mRedeemedAt;
    }

}
