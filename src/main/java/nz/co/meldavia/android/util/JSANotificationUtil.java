/*
 * Discovers the text size and colour that the platform's default notification layout uses for its
 * title and body, and copies them onto custom RemoteViews. getNotificationProperties fills a
 * throwaway Notification with two marker strings, inflates its content view, and walks the
 * resulting view tree for the TextViews showing those markers. getCachedNotificationProperties
 * keeps the first result in a static field, and applyNotificationProperties reads that cache and
 * pushes each style through applyNotificationStyle. The API-level wrapper applies nothing on
 * Honeycomb and later, and getNotificationPropertiesWithDefaults bypasses the cache and
 * substitutes an 11 sp black style wherever discovery fails.
 */
package nz.co.meldavia.android.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class JSANotificationUtil
{
  /**
   * Marker texts: discovery finds the title and body views by matching these exact strings, so the
   * two must differ.
   */
  private static final String DEFAULT_CONTENT_TEXT = "default content text";
  private static final String DEFAULT_TITLE_TEXT = "default title text";

  /**
   * Fallback size in scaled pixels, the same unit that discovered sizes are converted to.
   */
  private static final float DEFAULT_TEXT_SIZE = 11f;
  private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

  /**
   * Set by the first call to getCachedNotificationProperties that returns and never cleared; if
   * discovery throws, nothing is stored and the next call tries again.
   */
  private static NotificationProperties sCachedNotificationProperties;

  public static NotificationProperties getCachedNotificationProperties(final Context context)
  {
    if (sCachedNotificationProperties != null)
    {

      return sCachedNotificationProperties;
    }

    // The stored value can still hold null styles when a marker was not found;
    // applyNotificationProperties checks each style before using it.
    sCachedNotificationProperties = getNotificationProperties(context);

    return sCachedNotificationProperties;
  }

  public static NotificationProperties getNotificationProperties(final Context context)
  {
    if (context == null)
    {
      throw new IllegalArgumentException();
    }

    final Notification baseNotification = new Notification();

    {
      final String title = DEFAULT_TITLE_TEXT;
      final String message = DEFAULT_CONTENT_TEXT;

      // Fills contentView with the platform's standard layout showing the two marker texts, which
      // the searches below look for.
      baseNotification.setLatestEventInfo(context, title, message, null);
    }

    final LinearLayout container = new LinearLayout(context);

    // Inflates the RemoteViews into real views so their TextViews can be inspected; the result is
    // only searched, never shown.
    final ViewGroup rootView = (ViewGroup) baseNotification.contentView.apply(context, container);

    final NotificationProperties notificationProperties = new NotificationProperties();
    {
      notificationProperties.mTitleStyle = getNotificationTextStyle(context, rootView, DEFAULT_TITLE_TEXT);
      notificationProperties.mContentStyle = getNotificationTextStyle(context, rootView, DEFAULT_CONTENT_TEXT);
    }

    // Detaches the inflated views from the container once their styles have been read.
    container.removeAllViews();

    return notificationProperties;
  }

  public static NotificationProperties getNotificationPropertiesWithDefaults(final Context context)
  {
    try
    {
      final NotificationProperties notificationProperties = getNotificationProperties(context);
      // A null style here means no TextView in the inflated layout showed that marker.
      if (notificationProperties.mTitleStyle == null)
      {
        notificationProperties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
      }
      if (notificationProperties.mContentStyle == null)
      {
        notificationProperties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
      }

      return notificationProperties;
    }
    catch (final Exception e)
    {
      // Any failure, including the IllegalArgumentException for a null context, yields a result
      // whose two styles are both 11 sp black.
      final NotificationProperties notificationProperties = new NotificationProperties();

      notificationProperties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);
      notificationProperties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR);

      return notificationProperties;
    }
  }

  /**
   * Depth-first search for the first TextView whose text equals the given string; a nested group
   * is searched fully before its later siblings, and null is returned when nothing matches.
   */
  private static NotificationTextStyle getNotificationTextStyle(final Context context, final ViewGroup rootViewGroup, final String text)
  {
    for (int i = 0; i < rootViewGroup.getChildCount(); i++)
    {
      final View view = rootViewGroup.getChildAt(i);

      if (view instanceof TextView)
      {
        final TextView textView = (TextView) view;
        if (JSAObjectUtil.equals(textView.getText().toString(), text))
        {
          final float textSize = textView.getTextSize();
          final DisplayMetrics metrics = new DisplayMetrics();
          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
          // getTextSize is in pixels; dividing by scaledDensity gives scaled pixels, the unit
          // setTextSize(float) expects later. For example 16.5 px at scaledDensity 1.5 gives 11
          // sp.
          final float spTextSize = textSize / metrics.scaledDensity;

          // The colour list's default colour, used when no state-specific colour applies.
          return new NotificationTextStyle(spTextSize, textView.getTextColors().getDefaultColor());
        }
      }
      else if (view instanceof ViewGroup)
      {
        final NotificationTextStyle ret = getNotificationTextStyle(context, (ViewGroup) view, text);
        if (ret != null)
        {
          return ret;
        }
      }
    }

    return null;
  }

  public static boolean applyNotificationPropertiesForDeviceApiLevel(final Context context, final RemoteViews remoteViews, final int titleViewId, final int... contentViewIds)
  {
    try
    {
      // On Honeycomb and later the styles are not applied and false is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        return false;
      }

      return applyNotificationProperties(context, remoteViews, titleViewId, contentViewIds);
    }
    catch (Exception e)
    {
      JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
    }

    return false;
  }

  public static boolean applyNotificationProperties(final Context context, final RemoteViews remoteViews, final int titleViewId, final int... contentViewIds)
  {
    if (context == null || remoteViews == null)
    {
      throw new IllegalArgumentException();
    }

    try
    {
      // Uses the cached properties, so the layout is inflated and searched only until one
      // discovery succeeds.
      final NotificationProperties notificationProperties = getCachedNotificationProperties(context);

      if (notificationProperties.getTitleStyle() != null)
      {
        applyNotificationStyle(remoteViews, titleViewId, notificationProperties.getTitleStyle());
      }
      if (notificationProperties.getContentStyle() != null)
      {
        // Every content id receives the same body style; with no ids only the title is styled.
        for (final int contentViewId : contentViewIds)
        {
          applyNotificationStyle(remoteViews, contentViewId, notificationProperties.getContentStyle());
        }
      }

      // True also when both styles were null and nothing was changed.
      return true;
    }
    catch (Exception e)
    {
      JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
    }

    return false;
  }

  public static void applyNotificationStyle(final RemoteViews remoteViews, final int viewId, final NotificationTextStyle style)
  {
    if (remoteViews == null || style == null)
    {
      throw new IllegalArgumentException();
    }

    // RemoteViews invokes TextView.setTextSize(float) by reflection, which reads the value as
    // scaled pixels, matching the stored unit.
    remoteViews.setFloat(viewId, "setTextSize", style.getTextSize());
    remoteViews.setTextColor(viewId, style.getTextColor());
  }

  /**
   * Discovered pair of styles; either may be null, except when built by
   * getNotificationPropertiesWithDefaults.
   */
  public static class NotificationProperties
  {
    private NotificationTextStyle mTitleStyle;
    private NotificationTextStyle mContentStyle;

    public NotificationTextStyle getTitleStyle()
    {
      return mTitleStyle;
    }

    public NotificationTextStyle getContentStyle()
    {
      return mContentStyle;
    }
  }

  public static class NotificationTextStyle
  {
    // see TextView.setTextSize()
    // Set the default text size to the given value, interpreted as scaled pixel
    // units. This size is adjusted based on the current density and user font size.
    // scaled pixel units
    private float mTextSize;

    /**
     * Colour as a packed ARGB int.
     */
    private int mTextColor;

    private NotificationTextStyle(final float textSize, final int textColor)
    {
      mTextSize = textSize;
      mTextColor = textColor;
    }

    public float getTextSize()
    {
      return mTextSize;
    }

    public int getTextColor()
    {
      return mTextColor;
    }
  }
}
