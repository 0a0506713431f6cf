/*
 * Holds app-wide settings read either from JSON, through the Jackson names, or from XML, through
 * the Simple XML elements, and is Serializable so a whole instance can be stored as one object.
 * Some fields map only one of the two formats, so which ones get filled depends on the source.
 * List getters replace a null list with an empty one stored back in the field. copyColorValues
 * flattens the nested colors object into the top-level color fields, and copyValues merges in
 * another instance, filling only the colors that are still empty here.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonGeoFence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, Simple XML skips XML elements that have no matching field instead of
 * failing.
 */
@Root(name = "app", strict = false)
public class MYTAppData implements Serializable {
    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 8693460409229162154L;

    @JsonProperty("id")
    @Element(name = "id", required = false)
    public Integer mAppId;

    @JsonProperty("account-id")
    @Element(name = "account-id", required = false)
    public Integer mAccountId;

    @JsonProperty("name")
    @Element(name = "name", required = false)
    public String mName;

    @JsonProperty("token")
    @Element(name = "token", required = false)
    public String mToken;

    @JsonProperty("description")
    @Element(name = "description", required = false)
    public String mDescription;

    @JsonProperty("title-bar-color")
    @Element(name = "title-bar-color", required = false)
    public String mTitleBarColor;

    @JsonProperty("page-background-color")
    @Element(name = "page-background-color", required = false)
    public String mPageBackgroundColor;

    @JsonProperty("text-color")
    @Element(name = "text-color", required = false)
    public String mTextColor;

    @JsonProperty("accent-color")
    @Element(name = "accent-color", required = false)
    public String mAccentColor;

    @JsonProperty("download-button-color")
    @Element(name = "download-button-color", required = false)
    public String mDownloadButtonColor;

    @JsonProperty("delete-button-color")
    @Element(name = "delete-button-color", required = false)
    public String mDeleteButtonColor;

    @JsonProperty("start-button-color")
    @Element(name = "start-button-color", required = false)
    public String mStartButtonColor;

    @JsonProperty("coupon-button-color")
    @Element(name = "coupon-button-color", required = false)
    public String mCouponButtonColor;

    /**
     * The JSON key uses underscores while the XML element uses hyphens, so the two sources spell
     * this name differently.
     */
    @JsonProperty("updated_at")
    @Element(name = "updated-at", required = false)
    public String mUpdatedAt;

    @JsonProperty("build_attributes")
    @Element(name = "build-attributes", required = false)
    public String mBuildAttributes;

    /**
     * Mapped from JSON only; isEventsFeedEnabled also requires mEventsFeedUrl to be non-empty.
     */
    @JsonProperty("events_feed_enabled")
    public Boolean mEventsFeedEnabled;

    @JsonProperty("events_feed_url")
    public String mEventsFeedUrl;

    /**
     * Mapped from XML only, and copyValues always overwrites it from the other instance.
     */
    @Element(name = "forced-languages", required = false)
    public String mForcedLanguage;

    @JsonProperty("has_coupons")
    public Boolean mHasCoupons;

    @JsonProperty("language_start_from_right")
    @Element(name = "language-start-from-right", required = false)
    public Boolean mLanguageStartFromRight;

    /**
     * JSON calls this "language" and XML "primary-language-code", yet both fill the same field.
     */
    @JsonProperty("language")
    @Element(name = "primary-language-code", required = false)
    public String mPrimaryLanguage;

    @JsonProperty("hide_location")
    @Element(name = "hide-location", required = false)
    public Boolean mHideLocation;

    @JsonProperty("custom_stop_css")
    @Element(name = "custom-stop-css", required = false)
    public String mCustomStopCSS;

    @JsonProperty("collections")
    public List<MYTJsonCollectionInfo> mCollections;

    @JsonProperty("pages")
    public List<MYTAppPage> mPages;

    @JsonProperty("tours")
    public List<MYTTour> mTours;

    @JsonProperty("geofences")
    public List<MYTJsonGeoFence> mGeoFences;

    /**
     * In XML, each additional-language-code element nested under additional-language-codes becomes
     * one string in this list.
     */
    @JsonProperty("supported_languages")
    @ElementList(entry = "additional-language-code", inline = true, required = false, type = String.class)
    @Path("additional-language-codes")
    public List<String> mSupportedLanguages;

    @JsonProperty("licence")
    public String mLicenceKey;

    @JsonProperty("images")
    public ImagesData mImagesData;

    /**
     * Nested colors from JSON; they reach the top-level color fields only when copyColorValues is
     * called.
     */
    @JsonProperty("colors")
    public ColorsData mColorsData;

    /**
     * Jackson and Simple XML need this public no-argument constructor to create the object before
     * they fill its fields.
     */
    @JSAKeep
    public MYTAppData() {
    }

    /**
     * The empty list is stored back in the field, so anything added to the returned list stays in
     * this object.
     */
    @NonNull
    public List<MYTAppPage> getPages() {
        if (mPages == null) {
            mPages = new ArrayList<>();
        }
        return mPages;
    }

    public List<MYTTour> getTours() {
        if (mTours == null) {
            mTours = new ArrayList<>();
        }
        return mTours;
    }

    public List<String> getSupportedLanguages() {
        if (mSupportedLanguages == null) {
            mSupportedLanguages = new ArrayList<>();
        }
        return mSupportedLanguages;
    }

    public List<MYTJsonGeoFence> getGeoFences() {
        if (mGeoFences == null) {
            mGeoFences = new ArrayList<>();
        }
        return mGeoFences;
    }

    public boolean isEventsFeedEnabled() {
        // A null flag counts as false, which avoids unboxing null; a true flag with a null or
        // empty URL also gives false.
        return this.mEventsFeedEnabled != null && this.mEventsFeedEnabled && !TextUtils.isEmpty(this.mEventsFeedUrl);
    }

    public boolean hasAppCoupons() {
        // Treats a missing value as false so the Boolean is never unboxed while null.
        return this.mHasCoupons != null && this.mHasCoupons;
    }

    /**
     * Only pages, tours and geofences are reset; collections and supported languages stay, and the
     * next getter call on a reset list returns a new empty one.
     */
    public void clearLists() {
        mPages = null;
        mTours = null;
        mGeoFences = null;
    }

    /**
     * Token and forced language are always taken from the argument, even when its values are null.
     * Each color is copied only when this object's own value is null or empty: if mAccentColor
     * here is "" and the argument has "X", the result is "X"; if it is already "Y", it stays "Y".
     */
    public void copyValues(MYTAppData appData) {
        this.mToken = appData.mToken;
        this.mForcedLanguage = appData.mForcedLanguage;
        if (TextUtils.isEmpty(mTitleBarColor)) {
            this.mTitleBarColor = appData.mTitleBarColor;
        }

        if (TextUtils.isEmpty(mPageBackgroundColor)) {
            this.mPageBackgroundColor = appData.mPageBackgroundColor;
        }

        if (TextUtils.isEmpty(mTextColor)) {
            this.mTextColor = appData.mTextColor;
        }

        if (TextUtils.isEmpty(mAccentColor)) {
            this.mAccentColor = appData.mAccentColor;
        }

        if (TextUtils.isEmpty(mDownloadButtonColor)) {
            this.mDownloadButtonColor = appData.mDownloadButtonColor;
        }

        if (TextUtils.isEmpty(mDeleteButtonColor)) {
            this.mDeleteButtonColor = appData.mDeleteButtonColor;
        }

        if (TextUtils.isEmpty(mStartButtonColor)) {
            this.mStartButtonColor = appData.mStartButtonColor;
        }

        if (TextUtils.isEmpty(mCouponButtonColor)) {
            this.mCouponButtonColor = appData.mCouponButtonColor;
        }
    }

    /**
     * Overwrites all eight color fields, nulls included, with the nested values; it returns
     * without changes when no colors object was parsed. After this call, copyValues will fill only
     * the colors the nested object left null or empty.
     */
    public void copyColorValues() {
        if (this.mColorsData == null) {
            return;
        }

        this.mTitleBarColor = this.mColorsData.mTitleBarColor;
        this.mPageBackgroundColor = this.mColorsData.mPageBackgroundColor;
        this.mTextColor = this.mColorsData.mTextColor;
        this.mAccentColor = this.mColorsData.mAccentColor;
        this.mDownloadButtonColor = this.mColorsData.mDownloadButtonColor;
        this.mDeleteButtonColor = this.mColorsData.mDeleteButtonColor;
        this.mStartButtonColor = this.mColorsData.mStartButtonColor;
        this.mCouponButtonColor = this.mColorsData.mCouponButtonColor;
    }

    /**
     * Mirrors the eight top-level color fields under shorter JSON keys and has no XML mapping.
     */
    public static class ColorsData implements Serializable {
        private static final long serialVersionUID = 3564056771713645703L;

        @JsonProperty("title_bar")
        public String mTitleBarColor;

        @JsonProperty("page_background")
        public String mPageBackgroundColor;

        @JsonProperty("text")
        public String mTextColor;

        @JsonProperty("accent")
        public String mAccentColor;

        @JsonProperty("download_button")
        public String mDownloadButtonColor;

        @JsonProperty("delete_button")
        public String mDeleteButtonColor;

        @JsonProperty("start_button")
        public String mStartButtonColor;

        @JsonProperty("coupon_button")
        public String mCouponButtonColor;
    }

    /**
     * Parsed from the JSON images object only; each field holds one string keyed by device type
     * and orientation.
     */
    public static class ImagesData implements Serializable {
        private static final long serialVersionUID = -5471095397274807282L;

        @JsonProperty("loading_phone_portrait")
        public String mLoadingPhonePortrait;

        @JsonProperty("loading_tablet_portrait")
        public String mLoadingTabletPortrait;

        @JsonProperty("loading_tablet_landscape")
        public String mLoadingTabletLandscape;

        @JsonProperty("header_portrait")
        public String mHeaderPortrait;

        @JsonProperty("header_landscape")
        public String mHeaderLandscape;
    }
}
