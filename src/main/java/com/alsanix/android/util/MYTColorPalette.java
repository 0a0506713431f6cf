/*
 * Holds an app's color scheme as hex strings and derives from it the colors, state selectors,
 * shapes and recolored icons the UI asks for. Colors start from built-in defaults; setColors then
 * overrides each one with the tour's value, else the app data's value, keeping only strings that
 * Color.parseColor accepts. Derived colors and some drawables are computed lazily into transient
 * fields. Recolored icon bitmaps go into a per-instance LruCache keyed only by a string. After
 * deserialization all of these are rebuilt on first use. The single-argument setColors ends by
 * pre-rendering common icons, so the cache holds bitmaps drawn in the final colors.
 */
package com.alsanix.android.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTColorPalette implements Serializable
{
    /**
     * Cache keys for recolored icon bitmaps. The cache looks bitmaps up by key alone, so each
     * distinct icon-and-color pairing needs its own key; that is why some callers append
     * KEY_MENU_ACTIONBARSPLIT or KEY_PRESSED to a base key.
     */
    public static final String KEY_MENU_CAMERA = "KEY_MENU_CAMERA";
    public static final String KEY_MENU_CLOSE = "KEY_MENU_CLOSE";
    public static final String KEY_MENU_ACTIONBARSPLIT = "KEY_MENU_ACTIONBARSPLIT";
    public static final String KEY_MENU_SETTINGS = "KEY_MENU_SETTINGS";
    public static final String KEY_MENU_DELETE = "KEY_MENU_DELETE";
    public static final String KEY_MENU_SHARE = "KEY_MENU_SHARE";
    public static final String KEY_MENU_MAP = "KEY_MENU_MAP";
    public static final String KEY_MENU_GEOFENCE = "KEY_MENU_GEOFENCE";
    public static final String KEY_MENU_KEYPAD = "KEY_MENU_KEYPAD";
    public static final String KEY_MENU_TOURMAP_CENTER = "KEY_MENU_TOURMAP_CENTER";
    public static final String KEY_MENU_TOURMAP_FOLLOW = "KEY_MENU_TOURMAP_FOLLOW";
    public static final String KEY_MENU_TOURMAP_COMPASS = "KEY_MENU_TOURMAP_COMPASS";
    public static final String KEY_MENU_TOURMAP_ARROW_EMPTY = "KEY_MENU_TOURMAP_ARROW_EMPTY";
    public static final String KEY_MENU_TOURMAP_ARROW_FILLED = "KEY_MENU_TOURMAP_ARROW_FILLED";
    public static final String KEY_MENU_TOURMAP_DIRECTIONS = "KEY_MENU_TOURMAP_DIRECTIONS";
    public static final String KEY_MENU_TOURMAP_LAYERS = "KEY_MENU_TOURMAP_LAYERS";
    public static final String KEY_MENU_OPEN_IN_BROWSER = "KEY_MENU_OPEN_IN_BROWSER";
    public static final String KEY_ICON_CATEGORIES_ARROW = "KEY_ICON_CATEGORIES_ARROW";
    public static final String KEY_ICON_SEARCH = "KEY_ICON_SEARCH";
    public static final String KEY_ICON_SEARCH_CLOSE = "KEY_ICON_SEARCH_CLOSE";
    public static final String KEY_ICON_TOUR_DOWNLOAD = "KEY_ICON_TOUR_DOWNLOAD";
    public static final String KEY_ICON_ARROW_RIGHT = "KEY_ICON_ARROW_RIGHT";
    public static final String KEY_ICON_POINT_COUNT = "KEY_ICON_POINT_COUNT";
    public static final String KEY_ICON_AUDIO_COUNT = "KEY_ICON_AUDIO_COUNT";
    public static final String KEY_ICON_VIDEO_COUNT = "KEY_ICON_VIDEO_COUNT";
    public static final String KEY_ICON_DURATION = "KEY_ICON_DURATION";
    public static final String KEY_ICON_DISTANCE_RETURN = "KEY_ICON_DISTANCE_RETURN";
    public static final String KEY_ICON_DISTANCE_ONE_WAY = "KEY_ICON_DISTANCE_ONE_WAY";
    public static final String KEY_ICON_STOP_ARROW_LEFT = "KEY_ICON_STOP_ARROW_LEFT";
    public static final String KEY_ICON_STOP_ARROW_RIGHT = "KEY_ICON_STOP_ARROW_RIGHT";
    public static final String KEY_ICON_CAMERA = "KEY_ICON_CAMERA";
    public static final String KEY_ICON_VIEW_ON_MAP = "KEY_ICON_VIEW_ON_MAP";
    public static final String KEY_ICON_VIEW_EMAIL = "KEY_ICON_VIEW_EMAIL";
    public static final String KEY_ICON_VIEW_PHONE = "KEY_ICON_VIEW_PHONE";
    public static final String KEY_ICON_VIEW_WEB = "KEY_ICON_VIEW_WEB";
    public static final String KEY_ICON_VIEW_FACEBOOK = "KEY_ICON_VIEW_FACEBOOK";
    public static final String KEY_ICON_VIEW_TWITTER = "KEY_ICON_VIEW_TWITTER";
    public static final String KEY_ICON_DOWNLOAD = "KEY_ICON_DOWNLOAD";
    /**
     * Used only as a suffix, appended by recolorInfoIconPressed to the caller's key.
     */
    public static final String KEY_PRESSED = "KEY_PRESSED";
    public static final String KEY_SUBSTOP_DOT = "KEY_SUBSTOP_DOT";

    public static final String KEY_MAP_CLUSTER = "KEY_MAP_CLUSTER";
    public static final String KEY_MAP_CLUSTER_ITEM = "KEY_MAP_CLUSTER_ITEM";

    /**
     * Hex strings parsed on each getter call. Neither setColors variant touches these two, so they
     * stay white unless assigned directly.
     */
    public String mActionBarText = "#FFFFFF";
    public String mTextPressedState = "#FFFFFF";

    /**
     * Both values are in pixels, as GradientDrawable.setCornerRadius and setStroke take pixel
     * values; used by createButtonDrawable and the search view background.
     */
    public static final int BUTTON_CORNER_RADIUS = 10;
    public static final int BUTTON_STROKE = 1;

    /**
     * The eight scheme colors, stored as strings that Color.parseColor accepts. useDefaultColors
     * sets all of them, and setColors replaces only those with a valid new value. They are
     * serialized, unlike the derived values below.
     */
    public String mTitleBar;
    public String mTextColor;
    public String mBackground;
    public String mAccent;
    public String mDownloadButton;
    public String mCouponButton;
    public String mDeleteButton;
    public String mStartButton;

    /**
     * Fixed green and white. getPotentialActionButtonPressedColor requires the button color to be
     * #RRGGBB with exactly six digits.
     */
    public String mPotentialActionButtonColor = "#00CE61";
    public String mPotentialActionTextColor = "#FFFFFF";

    /**
     * Serialized with the palette; both setColors variants end by setting it to true.
     */
    private boolean mIsDarkTheme;

    private static final long serialVersionUID = -4807272948886804373L;

    /**
     * Derived values, null until first requested. Being transient, they are also null after
     * deserialization, which makes the getters recompute them from the serialized strings. Once
     * set, they are not refreshed by a later setColors call.
     */
    private transient Integer mSecondaryColor;
    private transient Integer mSearchViewBackgroundColor;
    private transient Integer mAudioViewBackgroundColor;
    private transient Integer mImageScrollerBackgroundColor;
    private transient Integer mDisabledButtonBackgroundColor;
    private transient Integer mDisabledButtonStrokeColor;
    private transient Integer mDefaultBackgroundPressedColor;
    private transient GradientDrawable mDividerStyle;
    private transient GradientDrawable mFullDividerStyle;
    private transient GradientDrawable mImageSelectorStyle;
    private transient GradientDrawable mBlurDrawable;
    private transient GradientDrawable mDescriptionButtonStyle;
    private transient GradientDrawable mPreviousStopButtonStyle;
    private transient StateListDrawable mNextStopButtonStyle;
    private transient ColorStateList mTextColorSelector;
    private transient ColorStateList mSecondaryTextColorSelector;
    private transient ColorStateList mButtonTextColorSelector;
    private transient ColorStateList mAudioViewButtonBackgroundColorSelector;
    private transient StateListDrawable mTourStopBackgroundColorSelector;
    private transient StateListDrawable mNormalBackgroundColorSelector;
    private transient StateListDrawable mImageViewColorFilterSelector;
    private transient StateListDrawable mTourSubStopBackgroundColorSelector;

    /**
     * Recolored icon bitmaps, sized in kilobytes. Created by initialiseCache, and created again on
     * the first add or get if deserialization has left it null.
     */
    private transient LruCache<String, Bitmap> mMemoryCache;

    /**
     * Starts from the built-in colors with an empty icon cache; nothing is pre-rendered.
     */
    public MYTColorPalette()
    {
        useDefaultColors();
        initialiseCache();
    }

    /**
     * Applies the app data on top of the defaults, then pre-renders common icons through
     * setColors.
     */
    public MYTColorPalette(MYTAppData pData)
    {
        this();
        setColors(pData);
    }

    /**
     * Tour colors win, app data fills the gaps, and the defaults stay where neither is valid.
     * pData may be null, but pTour must not be, since its fields are read first.
     */
    public MYTColorPalette(MYTTour pTour, MYTAppData pData)
    {
        this();
        setColors(pTour, pData);
    }

    /**
     * Reached only from the constructors. A later setColors call therefore keeps the palette's
     * current value for any color that the new data leaves invalid.
     */
    private void useDefaultColors()
    {
        mTitleBar = "#665544";
        mTextColor = "#665544";
        mBackground = "#F4F0E4";
        mAccent = "#EE9988";
        mDownloadButton = "#FF8800";
        mCouponButton = "#A3A3A3";
        mDeleteButton = "#EE4422";
        mStartButton = "#00CC66";

        mIsDarkTheme = true;
    }

    /**
     * Each of the eight colors is replaced only when the matching app data string passes
     * validateColor, so a null or malformed entry keeps the current value; pData itself must not
     * be null. The theme flag is then recomputed from the new title bar color.
     */
    public void setColors(MYTAppData pData)
    {
        if (validateColor(pData.mTitleBarColor))
        {
            mTitleBar = pData.mTitleBarColor;
        }

        if (validateColor(pData.mTextColor))
        {
            mTextColor = pData.mTextColor;
        }

        if (validateColor(pData.mPageBackgroundColor))
        {
            mBackground = pData.mPageBackgroundColor;
        }

        if (validateColor(pData.mAccentColor))
        {
            mAccent = pData.mAccentColor;
        }

        if (validateColor(pData.mDownloadButtonColor))
        {
            mDownloadButton = pData.mDownloadButtonColor;
        }

        if (validateColor(pData.mCouponButtonColor))
        {
            mCouponButton = pData.mCouponButtonColor;
        }

        if (validateColor(pData.mDeleteButtonColor))
        {
            mDeleteButton = pData.mDeleteButtonColor;
        }

        if (validateColor(pData.mStartButtonColor))
        {
            mStartButton = pData.mStartButtonColor;
        }

        setIsDarkTheme();

        // The computed theme flag is overridden; it is always forced on.
        mIsDarkTheme = true;

        // Must stay after every assignment above. Icon bitmaps are cached by key only, so a bitmap
        // rendered in an earlier color would be reused for that key rather than replaced.
        preCacheIcons();
    }

    /**
     * For each color, the tour's string is used if valid; otherwise the app data's string is used
     * if pData is non-null and its value is valid; otherwise the current value stays. Unlike the
     * other variant, this one does not pre-render icons, so the cache fills on first request.
     */
    public void setColors(MYTTour pTour, MYTAppData pData)
    {
        if (validateColor(pTour.mPageBackgroundColor))
        {
            mBackground = pTour.mPageBackgroundColor;
        }
        else if (pData != null && validateColor(pData.mPageBackgroundColor))
        {
            mBackground = pData.mPageBackgroundColor;
        }

        if (validateColor(pTour.mTitleBarColor))
        {
            mTitleBar = pTour.mTitleBarColor;
        }
        else if (pData != null && validateColor(pData.mTitleBarColor))
        {
            mTitleBar = pData.mTitleBarColor;
        }

        if (validateColor(pTour.mTextColor))
        {
            mTextColor = pTour.mTextColor;
        }
        else if (pData != null && validateColor(pData.mTextColor))
        {
            mTextColor = pData.mTextColor;
        }

        if (validateColor(pTour.mAccentColor))
        {
            mAccent = pTour.mAccentColor;
        }
        else if (pData != null && validateColor(pData.mAccentColor))
        {
            mAccent = pData.mAccentColor;
        }

        if (validateColor(pTour.mDownloadButtonColor))
        {
            mDownloadButton = pTour.mDownloadButtonColor;
        }
        else if (pData != null && validateColor(pData.mDownloadButtonColor))
        {
            mDownloadButton = pData.mDownloadButtonColor;
        }

        if (validateColor(pTour.mStartButtonColor))
        {
            mStartButton = pTour.mStartButtonColor;
        }
        else if (pData != null && validateColor(pData.mStartButtonColor))
        {
            mStartButton = pData.mStartButtonColor;
        }

        if (validateColor(pTour.mDeleteButtonColor))
        {
            mDeleteButton = pTour.mDeleteButtonColor;
        }
        else if (pData != null && validateColor(pData.mDeleteButtonColor))
        {
            mDeleteButton = pData.mDeleteButtonColor;
        }

        if (validateColor(pTour.mCouponButtonColor))
        {
            mCouponButton = pTour.mCouponButtonColor;
        }
        else if (pData != null && validateColor(pData.mCouponButtonColor))
        {
            mCouponButton = pData.mCouponButtonColor;
        }

        // Computed from the title bar color chosen above, then overwritten on the next line.
        setIsDarkTheme();

        mIsDarkTheme = true;
    }

    /**
     * Null and empty strings fail without parsing. Anything else must be accepted by
     * Color.parseColor (#RRGGBB, #AARRGGBB or one of its color names). A rejected string prints
     * its stack trace and returns false instead of throwing.
     */
    private boolean validateColor(String pColor)
    {
        boolean valid = !TextUtils.isEmpty(pColor);
        if (valid)
        {
            try
            {
                Color.parseColor(pColor);
                valid = valid & true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Parsed on every call rather than stored. Both setColors paths only store strings that passed
     * validateColor, but the field is public, so a value assigned directly reaches parseColor
     * unchecked.
     */
    public int getTitleBarColor()
    {
        return Color.parseColor(mTitleBar);
    }

    public int getForegroundColor()
    {
        return Color.parseColor(mTextColor);
    }

    /**
     * An alias: text and foreground read the same stored color.
     */
    public int getTextColor()
    {
        return getForegroundColor();
    }

    public int getBackgroundColor()
    {
        return Color.parseColor(mBackground);
    }

    public int getAccentColor()
    {
        return Color.parseColor(mAccent);
    }

    public int getDeleteButtonColor()
    {
        return Color.parseColor(mDeleteButton);
    }

    public int getDownloadButtonColor()
    {
        return Color.parseColor(mDownloadButton);
    }

    public int getStartButtonColor()
    {
        return Color.parseColor(mStartButton);
    }

    public int getCouponButtonColor()
    {
        return Color.parseColor(mCouponButton);
    }

    public int getPotentialActionButtonColor()
    {
        return Color.parseColor(mPotentialActionButtonColor);
    }

    public int getPotentialActionTextColor()
    {
        return Color.parseColor(mPotentialActionTextColor);
    }

    /**
     * Prefixes alpha CC (204/255, about 80%) to the stored RGB, so #00CE61 becomes #CC00CE61. The
     * substring drops only the leading #, so a stored #AARRGGBB value would give ten digits and
     * parseColor would throw.
     */
    public int getPotentialActionButtonPressedColor()
    {
        return Color.parseColor("#CC" + mPotentialActionButtonColor.substring(1, mPotentialActionButtonColor.length()));
    }

    /**
     * Logs the flag on each call when MYTApplication reports that debugging is on.
     */
    public boolean isDarkTheme()
    {
        if (MYTApplication.isDebugging())
            JSALogUtil.e("mIsDarkTheme? " + mIsDarkTheme);

        return mIsDarkTheme;
    }

    /**
     * Uses the HSV value, which is the largest channel divided by 255. For the default #665544 the
     * largest channel is 0x66 = 102, so the value is 0.4 and the theme counts as dark. Alpha is
     * ignored.
     */
    private void setIsDarkTheme()
    {
        int lColor = getTitleBarColor();
        float hsv[] = new float[3];
        Color.RGBToHSV(Color.red(lColor), Color.green(lColor), Color.blue(lColor), hsv);
        mIsDarkTheme = hsv[2] < 0.5;
    }

    /**
     * Action bar text, action bar icons, map marker text, tour detail button text and the
     * collection arrow all read the same mActionBarText string.
     */
    public int getActionBarTextColor()
    {
        return Color.parseColor(mActionBarText);
    }

    public int getActionBarIconColor()
    {
        return Color.parseColor(mActionBarText);
    }

    /**
     * Split action bar icons sit on getActionBarSplitColor, which is the page background, so they
     * take the text color rather than the action bar text color.
     */
    public int getActionBarSplitIconColor()
    {
        return getForegroundColor();
    }

    public int getTextPressedColor()
    {
        return Color.parseColor(mTextPressedState);
    }

    public int getMapMarkerTextColor()
    {
        return Color.parseColor(mActionBarText);
    }

    public int getMapInfoWindowTextColor()
    {
        return Color.parseColor("#000000");
    }

    public int getActionBarTabColor()
    {
        // This applies the same CC alpha to the title bar color's RGB. Any alpha in mTitleBar is
        // replaced.
        return withAlpha(getTitleBarColor(), 0xCC);
    }

    public int getActionBarSplitColor()
    {
        return getBackgroundColor();
    }

    /**
     * Dividers use the secondary color, which is the text color lifted halfway toward white.
     */
    public int getDividerColor()
    {
        return getSecondaryColor();
    }

    public int getTourDetailsActionButtonTextColor()
    {
        return Color.parseColor(mActionBarText);
    }

    /**
     * Computed once per instance. For the default text #665544 this gives #B2AAA1: red 102 + 153 x
     * 0.5 = 178.5, truncated to 178 = 0xB2.
     */
    public int getSecondaryColor()
    {
        if (mSecondaryColor == null)
        {
            mSecondaryColor = calculateColorPercentage(getTextColor(), 0.5f);
        }

        return mSecondaryColor;
    }

    public int getCollectionDetailsTransparentBackgroundColor()
    {
        // B3 is 179/255, about 70% opacity, applied to the title bar RGB. Any alpha in the input
        // is replaced.
        return withAlpha(getTitleBarColor(), 0xB3);
    }

    public int getCollectionDetailsArrowColor()
    {
        return getActionBarTextColor();
    }

    /**
     * The default background #F4F0E4 lifted halfway to white gives #F9F7F1; computed once.
     */
    public int getSearchViewBackgroundColor()
    {
        if (mSearchViewBackgroundColor == null)
        {
            mSearchViewBackgroundColor = calculateColorPercentage(getBackgroundColor(), 0.5f);
        }

        return mSearchViewBackgroundColor;
    }

    /**
     * Builds a new layered drawable on every call; nothing is stored in a field.
     */
    public Drawable getAudioViewBackground()
    {
        return getDefaultSelectedBackgroundColorSelector();
    }

    public int getImageScrollerBackground()
    {
        return getBackgroundColor();
    }

    /**
     * The title bar color lifted halfway toward white, computed once.
     */
    public int getDefaultBackgroundPressedColor()
    {
        if (mDefaultBackgroundPressedColor == null)
            mDefaultBackgroundPressedColor = calculateColorPercentage(getTitleBarColor(), 0.5f);

        return mDefaultBackgroundPressedColor;
    }

    /**
     * The text color lifted 70% toward white; for #665544, red becomes 102 + 153 x 0.7 = 209.1,
     * truncated to 209. Also used as the disabled button text color.
     */
    public int getDisabledButtonStrokeColor()
    {
        if (mDisabledButtonStrokeColor == null)
        {
            mDisabledButtonStrokeColor = calculateColorPercentage(getForegroundColor(), 0.7f);
        }

        return mDisabledButtonStrokeColor;
    }

    /**
     * The page background lifted 70% toward white, computed once.
     */
    public int getDisabledButtonBackgroundColor()
    {
        if (mDisabledButtonBackgroundColor == null)
        {
            mDisabledButtonBackgroundColor = calculateColorPercentage(getBackgroundColor(), 0.7f);
        }

        return mDisabledButtonBackgroundColor;
    }

    public int getSelectedImageOverlayColor()
    {
        // 4D is 77/255, about 30% opacity, over the title bar RGB. Any alpha in the input is
        // replaced.
        return withAlpha(getTitleBarColor(), 0x4D);
    }

    /**
     * Keeps the RGB of pColor and replaces its alpha with pAlpha, which ranges from 0 to 255.
     */
    private int withAlpha(int pColor, int pAlpha)
    {
        return Color.argb(pAlpha, Color.red(pColor), Color.green(pColor), Color.blue(pColor));
    }

    /**
     * Lightens the supplied color by a certain percentage.
     * 
     * @param pColor
     *            - Color to lighten.
     * @param pPercent
     *            - Percentage to lighten by. Must be between 0.0f and 1.0f.
     * @return - Lightened color as an integer.
     */
    private int calculateColorPercentage(Integer pColor, float pPercent)
    {
        // Each channel moves the given fraction of its distance to 255, and the float result is
        // truncated toward zero. Color.rgb makes the output fully opaque whatever the input alpha.
        // A fraction of 0 leaves the color unchanged; a fraction of 1 gives white.
        int red = Color.red(pColor);
        int green = Color.green(pColor);
        int blue = Color.blue(pColor);

        red = (int) (red + ((255 - red) * pPercent));
        green = (int) (green + ((255 - green) * pPercent));
        blue = (int) (blue + ((255 - blue) * pPercent));

        return Color.rgb(red, green, blue);
    }

    /**
     * A new drawable on each call, painting the 10% text tint.
     */
    public ColorDrawable getDefaultSelectedOverlayDrawable()
    {
        return new ColorDrawable(getDefaultSelectedOverlayColor());
    }

    public int getDefaultSelectedOverlayColor()
    {
        // 1A is 26/255, about 10% opacity, applied to the text color's RGB. Any alpha in the input
        // is replaced.
        return withAlpha(getTextColor(), 0x1A);
    }

    /**
     * LayerDrawable draws layer 0 first, so the translucent tint lands on top of the opaque page
     * background and the result is opaque. New drawables are made on each call, so callers never
     * share one instance.
     */
    public LayerDrawable getDefaultSelectedBackgroundColorSelector()
    {
        Drawable normal = new ColorDrawable(getBackgroundColor());
        Drawable selected = getDefaultSelectedOverlayDrawable();

        Drawable[] layers = new Drawable[2];
        layers[0] = normal;
        layers[1] = selected;

        return new LayerDrawable(layers);
    }

    /**
     * The mask drops the alpha byte and %06X pads to six uppercase digits, giving a #RRGGBB string
     * whatever the link color's top byte holds.
     */
    public String getLinkHexColor()
    {
        return String.format("#%06X", (0xFFFFFF & getLinkColor()));
    }

    /**
     * Keeps hue and saturation and scales the HSV value by 0.9, so each channel drops by about
     * 10%; red 102 in #665544 becomes about 92. HSVToColor returns an opaque color.
     */
    public int getLinkColor()
    {
        int color = getTextColor();

        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        hsvColor[2] = hsvColor[2] * 0.9f;

        return Color.HSVToColor(hsvColor);
    }

    /**
     * ColorStateList returns the color of the first state set that matches. Checked is therefore
     * tested before pressed, and the empty set, the fallback, has to stay last. Built once and
     * reused.
     */
    public ColorStateList getTextColorSelector()
    {
        if (mTextColorSelector == null)
        {
            int[][] states = new int[][] { new int[] { android.R.attr.state_checked },
                    new int[] { android.R.attr.state_pressed }, new int[] {} };

            int[] colors = new int[] { getTextPressedColor(), getTextPressedColor(), getTextColor() };

            mTextColorSelector = new ColorStateList(states, colors);
        }

        return mTextColorSelector;
    }

    public ColorStateList getSecondaryTextColorSelector()
    {
        if (mSecondaryTextColorSelector == null)
        {
            int[][] states = new int[][] { new int[] { android.R.attr.state_checked },
                    new int[] { android.R.attr.state_pressed }, new int[] {} };

            int[] colors = new int[] { getTextPressedColor(), getTextPressedColor(), getSecondaryColor() };

            mSecondaryTextColorSelector = new ColorStateList(states, colors);
        }

        return mSecondaryTextColorSelector;
    }

    /**
     * The negated enabled state matches disabled views and comes first, so a disabled view shows
     * the disabled stroke color even while pressed. Otherwise, pressed text uses the pressed color
     * and normal text uses the title bar color.
     */
    public ColorStateList getButtonTextColorSelector()
    {
        if (mButtonTextColorSelector == null)
        {
            int[][] states = new int[][] { new int[] { -android.R.attr.state_enabled },
                    new int[] { android.R.attr.state_pressed }, new int[] {} };

            int[] colors = new int[] { getDisabledButtonStrokeColor(), getTextPressedColor(), getTitleBarColor() };

            mButtonTextColorSelector = new ColorStateList(states, colors);
        }

        return mButtonTextColorSelector;
    }

    /**
     * Unlike the lazily cached selectors, this builds a new StateListDrawable with new layer
     * drawables on every call; the field holds only the latest one. Pressed and checked each get
     * their own tinted layer, and any other state shows the plain background.
     */
    public StateListDrawable getDefaultBackgroundColorSelector()
    {
        mTourStopBackgroundColorSelector = new StateListDrawable();
        mTourStopBackgroundColorSelector.addState(new int[] { android.R.attr.state_pressed },
                getDefaultSelectedBackgroundColorSelector());
        mTourStopBackgroundColorSelector.addState(new int[] { android.R.attr.state_checked },
                getDefaultSelectedBackgroundColorSelector());
        mTourStopBackgroundColorSelector.addState(new int[] {}, new ColorDrawable(getBackgroundColor()));

        return mTourStopBackgroundColorSelector;
    }

    /**
     * There is no fallback state. When the view is neither checked nor pressed, no item matches
     * and nothing is drawn over the image.
     */
    public StateListDrawable getImageViewForegroundSelector()
    {
        mImageViewColorFilterSelector = new StateListDrawable();
        mImageViewColorFilterSelector.addState(new int[] { android.R.attr.state_checked },
                getDefaultSelectedOverlayDrawable());
        mImageViewColorFilterSelector.addState(new int[] { android.R.attr.state_pressed },
                getDefaultSelectedOverlayDrawable());

        return mImageViewColorFilterSelector;
    }

    /**
     * Looks up the key first and renders only on a miss, so pColor has no effect when the key is
     * already cached. pDrawable must be a BitmapDrawable, or the cast throws.
     */
    public Drawable recolorDrawable(Drawable pDrawable, int pColor, String pCacheKey,
            boolean pActionBarSplit)
    {
        Bitmap bitmap = getBitmapFromMemCache(pCacheKey);
        if (bitmap == null)
        {
            Bitmap originalBitmap = ((BitmapDrawable) (pDrawable)).getBitmap();

            // A mutable ARGB_8888 copy is needed because setPixel throws on an immutable bitmap;
            // the source bitmap is left untouched.
            bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // The variable named y walks columns (bounded by width) and x walks rows, matching
            // getPixel's (x, y) argument order. Each pixel keeps its alpha and takes pColor's RGB,
            // so the icon's shape and antialiased edges survive while its color becomes flat.
            for (int y = 0; y < bitmap.getWidth(); y++)
            {
                for (int x = 0; x < bitmap.getHeight(); x++)
                {
                    // Get the pixel colour
                    int pixel = bitmap.getPixel(y, x);

                    // Keep only the pixel's alpha
                    int a = Color.alpha(pixel);

                    // Set new pixel
                    bitmap.setPixel(y, x, Color.argb(a, Color.red(pColor), Color.green(pColor), Color.blue(pColor)));
                }
            }

            // Stored under pCacheKey only, without the color, so later calls with that key get
            // this bitmap whatever color they pass.
            addBitmapToMemoryCache(pCacheKey, bitmap);

        }

        // A new BitmapDrawable wraps the cached bitmap on each call, so several drawables can
        // share one bitmap.
        return new BitmapDrawable(MYTApplication.getContext().getResources(), bitmap);
    }

    /**
     * Split action bar icons take the text color; other menu icons take the action bar text color.
     * Callers must give the two cases different keys, since the cache key does not include the
     * color.
     */
    public Drawable recolorMenuItem(Drawable pDrawable, String pCacheKey, boolean pActionBarSplit)
    {
        int color = pActionBarSplit ? getActionBarSplitIconColor() : getActionBarIconColor();
        return recolorDrawable(pDrawable, color, pCacheKey, false);
    }

    public Drawable recolorMapMarkerIcon(Drawable pDrawable, String pCacheKey)
    {
        return recolorDrawable(pDrawable, getTitleBarColor(), pCacheKey, true);
    }

    /**
     * KEY_PRESSED is appended so the pressed tint is cached apart from the normal rendering under
     * the same base key.
     */
    public Drawable recolorInfoIconPressed(Drawable pDrawable, String pCacheKey)
    {
        return recolorDrawable(pDrawable, getTextPressedColor(), pCacheKey + KEY_PRESSED, true);
    }

    /**
     * Uses the secondary color, while recolorInfoIconNormalDark uses the full text color. Both
     * store under the key as given, so one key must not be used with both.
     */
    public Drawable recolorInfoIconNormal(Drawable pDrawable, String pCacheKey)
    {
        return recolorDrawable(pDrawable, getSecondaryColor(), pCacheKey, true);
    }

    public Drawable recolorInfoIconNormalDark(Drawable pDrawable, String pCacheKey)
    {
        return recolorDrawable(pDrawable, getTextColor(), pCacheKey, true);
    }

    public Drawable recolorCurrentSubStopDot(Drawable pDrawable, String pCacheKey)
    {
        return recolorDrawable(pDrawable, getTitleBarColor(), pCacheKey, true);
    }

    public Drawable getSettingsMenuIcon()
    {
        // The false flag selects the action bar text color, and the icon is cached under its own
        // constant.
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_settings_gear), KEY_MENU_SETTINGS, false);
    }

    public Drawable getDeleteMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_delete), KEY_MENU_DELETE, false);
    }

    public Drawable getShareMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_social_share), KEY_MENU_SHARE, false);
    }

    public Drawable getMapMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map), KEY_MENU_MAP, false);
    }

    public Drawable getGeofenceMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_geofence), KEY_MENU_GEOFENCE, false);
    }
    
    public Drawable getKeypadMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_dialpad_black_24dp), KEY_MENU_KEYPAD, false);
    }

    /**
     * The suffix keeps the split and non-split renderings apart in the cache, because they use
     * different colors.
     */
    public Drawable getCenterMapMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_bounds),
                KEY_MENU_TOURMAP_CENTER + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getLayersMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_layers),
                KEY_MENU_TOURMAP_LAYERS + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getMapFollowMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_follow),
                KEY_MENU_TOURMAP_FOLLOW + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getMapCompassMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_compass),
                KEY_MENU_TOURMAP_COMPASS + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getMapArrowEmptyMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_arrow_empty),
                KEY_MENU_TOURMAP_ARROW_EMPTY + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getMapArrowFilledMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_arrow_filled),
                KEY_MENU_TOURMAP_ARROW_FILLED + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getMapDirectionsMenuIcon(boolean pActionBarSplit)
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_location_directions),
                KEY_MENU_TOURMAP_DIRECTIONS + (pActionBarSplit ? KEY_MENU_ACTIONBARSPLIT : ""), pActionBarSplit);
    }

    public Drawable getCameraMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_camera), KEY_MENU_CAMERA, false);
    }

    public Drawable getCloseMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_close), KEY_MENU_CLOSE, false);
    }

    public Drawable getOpenInBrowserMenuIcon()
    {
        return recolorMenuItem(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_open_in_browser), KEY_MENU_OPEN_IN_BROWSER, false);
    }

    /**
     * Marker icons are tinted with the title bar color and cached under a plain key.
     */
    public Drawable getMapClusterMarkerIcon()
    {
        return recolorMapMarkerIcon(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_map_cluster), KEY_MAP_CLUSTER);
    }

    public Drawable getMapClusterItemMarkerIcon()
    {
        return recolorMapMarkerIcon(MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_map_cluster_item), KEY_MAP_CLUSTER_ITEM);
    }

    /**
     * Pressed is listed before checked, so a view in both states shows pSelected either way. The
     * empty state set is the fallback and must come last.
     */
    private StateListDrawable createStateListDrawable(Drawable pSelected, Drawable pNormal)
    {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pSelected);
        stateListDrawable.addState(new int[] { android.R.attr.state_checked }, pSelected);
        stateListDrawable.addState(new int[] {}, pNormal);

        return stateListDrawable;
    }

    /**
     * Rendered in the full text color through recolorInfoIconNormalDark, whereas the count and
     * contact icons use the secondary color.
     */
    public Drawable getDownloadTourIcon()
    {
        return recolorInfoIconNormalDark(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_download), KEY_ICON_DOWNLOAD);
    }

    public Drawable getRightArrowIcon()
    {
        return recolorInfoIconNormalDark(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_list_right), KEY_ICON_ARROW_RIGHT);
    }

    @NonNull
    public Drawable getNextStopIcon()
    {
        return recolorInfoIconNormalDark(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp), KEY_ICON_STOP_ARROW_RIGHT);
    }

    @NonNull
    public Drawable getPreviousStopIcon()
    {
        return recolorInfoIconNormalDark(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_keyboard_arrow_left_black_24dp), KEY_ICON_STOP_ARROW_LEFT);
    }

    public Drawable getPointCountIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_point), KEY_ICON_POINT_COUNT);
    }

    public Drawable getAudioCountIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_audio), KEY_ICON_AUDIO_COUNT);
    }

    public Drawable getVideoCountIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_video), KEY_ICON_VIDEO_COUNT);
    }

    public Drawable getDurationIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_duration), KEY_ICON_DURATION);
    }

    /**
     * Cached under the type's id, which must therefore differ from the KEY_ constants and from any
     * other key used with this cache.
     */
    @NonNull
    public Drawable getTourTypeIcon(@NonNull MYTUtil.TourType pTourType)
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(pTourType.getIcon()), pTourType.getId());
    }

    @NonNull
    public Drawable getTourSubTypeIcon(@NonNull MYTUtil.WalkingTourSubType pSubType)
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(pSubType.getIcon()), pSubType.getId());
    }

    @NonNull
    public Drawable getDistanceOneWayIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_distance_one_way), KEY_ICON_DISTANCE_ONE_WAY);
    }

    @NonNull
    public Drawable getDistanceReturnIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_tour_distance_return), KEY_ICON_DISTANCE_RETURN);
    }

    public Drawable getTourDownloadedIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_downloaded), KEY_ICON_TOUR_DOWNLOAD);
    }

    /**
     * Tinted with the title bar color rather than a text color.
     */
    public Drawable getCurrentSubStopDot()
    {
        return recolorCurrentSubStopDot(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_substop_dot), KEY_SUBSTOP_DOT);
    }

    public Drawable getCameraButtonIcon()
    {
        return recolorInfoIconNormalDark(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_action_camera), KEY_ICON_CAMERA);
    }

    public Drawable getViewOnMapIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_map_outline_trimmed), KEY_ICON_VIEW_ON_MAP);
    }

    public Drawable getViewEmailIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_email), KEY_ICON_VIEW_EMAIL);
    }

    public Drawable getViewPhoneIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_phone), KEY_ICON_VIEW_PHONE);
    }

    public Drawable getViewWebIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_web), KEY_ICON_VIEW_WEB);
    }

    public Drawable getViewFacebookIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_facebook_logo), KEY_ICON_VIEW_FACEBOOK);
    }

    public Drawable getViewTwitterIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_twitter_logo_blue), KEY_ICON_VIEW_TWITTER);
    }

    public Drawable getCategoriesArrowIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_action_categories_arrow_padded), KEY_ICON_CATEGORIES_ARROW);
    }

    public Drawable getSearchIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_search), KEY_ICON_SEARCH);
    }

    public Drawable getCloseSearchIcon()
    {
        return recolorInfoIconNormal(MYTApplication.getContext().getResources()
                .getDrawable(R.drawable.ic_search_close), KEY_ICON_SEARCH_CLOSE);
    }

    /**
     * Disabled is tested first, so a disabled button never shows the pressed drawable.
     */
    private StateListDrawable createButtonStateListDrawable(Drawable pSelected, Drawable pNormal, Drawable pDisabled)
    {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { - android.R.attr.state_enabled }, pDisabled);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pSelected);
        stateListDrawable.addState(new int[] {}, pNormal);

        return stateListDrawable;
    }

    /**
     * A rounded rectangle filled with pColor and outlined in pStroke, using the shared radius and
     * stroke width.
     */
    public Drawable createButtonDrawable(int pColor, int pStroke)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(pColor);
        drawable.setCornerRadius(BUTTON_CORNER_RADIUS);
        drawable.setStroke(BUTTON_STROKE, pStroke);

        return drawable;
    }

    /**
     * The pressed fill is the translucent 10% text tint, so whatever lies behind the button shows
     * through. The disabled state keeps the normal fill with a lighter outline.
     */
    public StateListDrawable getButtonStyle()
    {
        Drawable selected = createButtonDrawable(getDefaultSelectedOverlayColor(), getForegroundColor());
        Drawable normal = createButtonDrawable(getBackgroundColor(), getForegroundColor());
        Drawable disabled = createButtonDrawable(getBackgroundColor(), getDisabledButtonStrokeColor());

        return createButtonStateListDrawable(selected, normal, disabled);
    }

    /**
     * The stroke matches the fill, so no separate outline shows. The normal drawable is reused for
     * the disabled state, so a disabled button looks the same as an enabled one.
     */
    public StateListDrawable getPotentialActionButton()
    {
        Drawable selected = createButtonDrawable(getPotentialActionButtonPressedColor(), getPotentialActionButtonPressedColor());
        Drawable normal = createButtonDrawable(getPotentialActionButtonColor(), getPotentialActionButtonColor());

        return createButtonStateListDrawable(selected, normal, normal);
    }

    /**
     * Rounded like the buttons, filled with the lightened background and outlined in the secondary
     * color; a new drawable on each call.
     */
    public Drawable getSearchViewBackground()
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getSearchViewBackgroundColor());
        drawable.setCornerRadius(BUTTON_CORNER_RADIUS);
        drawable.setStroke(BUTTON_STROKE, getSecondaryColor());

        return drawable;
    }

    /**
     * Square corners with a one-pixel title bar outline; built fresh on each call.
     */
    public Drawable getEditTextBackground()
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getBackgroundColor());
        drawable.setStroke(BUTTON_STROKE, getTitleBarColor());

        return drawable;
    }

    /**
     * A left-to-right gradient that fades in from the page background into the divider color.
     * Built once, and the same instance is handed to every caller.
     */
    public Drawable getDividerStyle()
    {
        if (mDividerStyle == null)
        {
            int[] colors =
                { getBackgroundColor(), getDividerColor() };
            mDividerStyle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        }

        return mDividerStyle;
    }

    /**
     * Both gradient stops are the divider color, so this draws a solid line.
     */
    public Drawable getFullDividerStyle()
    {
        if (mFullDividerStyle == null)
        {
            int[] colors =
                { getDividerColor(), getDividerColor() };
            mFullDividerStyle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        }

        return mFullDividerStyle;
    }

    /**
     * Fills with the title bar color at about 30% opacity; built once.
     */
    public Drawable getImageSelectorStyle()
    {
        if (mImageSelectorStyle == null)
        {
            mImageSelectorStyle = new GradientDrawable();
            mImageSelectorStyle.setColor(getSelectedImageOverlayColor());
        }

        return mImageSelectorStyle;
    }

    /**
     * Fades from fully transparent at the top to the page background at the bottom, so content
     * above blends into the page.
     */
    public Drawable getBlurImageDrawable()
    {
        if (mBlurDrawable == null)
        {
            int[] colors =
                { Color.TRANSPARENT, getBackgroundColor() };
            mBlurDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        }

        return mBlurDrawable;
    }

    /**
     * The size is computed before the null check but only used when no cache exists yet. For a 256
     * MB heap, maxMemory / 1024 is 262144 KB, and the cache gets 32768 KB.
     */
    private void initialiseCache()
    {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Returns early if the cache already exists, so repeated calls keep the existing entries.
        if (mMemoryCache != null)
            return;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            // A 96 x 96 ARGB_8888 icon is 36864 bytes and counts as 36. Integer division makes a
            // bitmap under 1024 bytes count as 0, so such bitmaps use none of the budget.
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the first bitmap stored for a key: a later put with the same key is skipped. The
     * lookup also marks the existing entry as recently used.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        if (mMemoryCache == null)
            initialiseCache();

        if (getBitmapFromMemCache(key) == null)
        {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss. A hit moves the entry to the most recently used end, which delays
     * its eviction.
     */
    public Bitmap getBitmapFromMemCache(String key)
    {
        if (mMemoryCache == null)
            initialiseCache();

        return mMemoryCache.get(key);
    }

    /**
     * Renders each listed icon once, so later getters hit the cache. The true arguments render
     * only the split action bar variants of those map icons. The non-split variants, and icons
     * such as search or email, are rendered on first request.
     */
    private void preCacheIcons()
    {
        getRightArrowIcon();
        
        getPointCountIcon();
        getAudioCountIcon();
        getVideoCountIcon();
        getDurationIcon();

        getCurrentSubStopDot();
        getDistanceOneWayIcon();
        getDistanceReturnIcon();
        
        getPreviousStopIcon();
        getNextStopIcon();
        
        getViewOnMapIcon();

        getSecondaryColor();
        getAudioViewBackground();

        getSettingsMenuIcon();
        getDeleteMenuIcon();
        getShareMenuIcon();
        getMapMenuIcon();
        getGeofenceMenuIcon();
        getKeypadMenuIcon();

        getCenterMapMenuIcon(true);
        getMapFollowMenuIcon(true);
        getMapCompassMenuIcon(true);
        getMapArrowEmptyMenuIcon(true);
        getMapArrowFilledMenuIcon(true);

        getMapClusterMarkerIcon();
        getMapClusterItemMarkerIcon();
    }

    /**
     * Scales only the alpha and rounds it: 0x80FF0000 with factor 0.5 gives alpha 128 x 0.5 = 64
     * (0x40). Factors from 0 to 1 keep the alpha within 0 to 255.
     */
    public int adjustAlpha(int color, float factor)
    {
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Moves each channel the given fraction of the way to 255 and keeps the input alpha. Red 102
     * with factor 0.5 gives (0.2 + 0.5) x 255 = 178.5, truncated to 178. This is the same blend as
     * calculateColorPercentage, which instead forces full opacity.
     */
    public int lighter(int color, float factor)
    {
        final int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        final int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        final int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
