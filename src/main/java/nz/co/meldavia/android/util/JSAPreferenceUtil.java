/*
 * Exports, bulk-writes and edits SharedPreferences. emailPreferences and writePreferencesToFile
 * both render the preferences through buildPreferencesString, one as the body of a send intent and
 * one as a file's contents. writePreferences copies a map of typed values in a single commit,
 * optionally keeping existing entries. The nested Runnable classes each do one remove or put
 * followed by a synchronous commit, and the Thread subclasses wrap them so that commit runs on a
 * new thread once start() is called.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JSAPreferenceUtil
{
  public static boolean emailPreferences(final Context context)
  {
    // Uses the context's default preferences and leaves the recipient for the user to fill in.
    return emailPreferences(context, PreferenceManager.getDefaultSharedPreferences(context), null);
  }

  public static boolean emailPreferences(final Context context, final String emailAddress)
  {
    return emailPreferences(context, PreferenceManager.getDefaultSharedPreferences(context), emailAddress);
  }

  /**
   * Returns false, after logging, if building the text or starting the chooser throws; true only
   * means the chooser was started.
   */
  public static boolean emailPreferences(final Context context, final SharedPreferences preferences, final String emailAddress)
  {
    try
    {
      Intent email = new Intent(Intent.ACTION_SEND);
      {
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " preferences");

        if (emailAddress != null)
        {
          // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped.
          email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        }

        final String body = buildPreferencesString(preferences);
        email.putExtra(Intent.EXTRA_TEXT, body);

        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      Intent chooser = Intent.createChooser(email, "send email");
      // The chooser needs its own new-task flag because context may be a non-Activity context,
      // which can start activities only in a new task.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(chooser);

      return true;
    }
    catch (Exception e)
    {
      JSALogUtil.e("error emailing databases", e, JSAPreferenceUtil.class);
    }

    return false;
  }

  /**
   * Only FileNotFoundException is swallowed; the IllegalArgumentException for null arguments still
   * propagates.
   */
  public static boolean writePreferencesToFileNoException(final SharedPreferences prefs, final File file)
  {
    try
    {
      writePreferencesToFile(prefs, file);

      return true;
    }
    catch (final FileNotFoundException e)
    {
      // do nothing
    }

    return false;
  }

  public static void writePreferencesToFile(final SharedPreferences prefs, final File file) throws FileNotFoundException
  {
    if (prefs == null || file == null)
    {
      throw new IllegalArgumentException();
    }

    final String text = buildPreferencesString(prefs);

    JSAFileUtil.writeFile(file, text);
  }

  /**
   * One line per preference with keys in sorted order: the key, the value's simple class name in
   * brackets, a colon, then the value, e.g. volume [Integer] : 7. A null value gives just the key
   * and the colon.
   */
  private static String buildPreferencesString(final SharedPreferences prefs)
  {
    if (prefs == null)
    {
      throw new IllegalArgumentException();
    }

    final Map<String, ?> all = prefs.getAll();

    final List<String> keys = new ArrayList<String>(all.keySet());
    final StringBuilder sb = new StringBuilder();

    // Sorting makes the output order stable, since getAll gives no defined order.
    Collections.sort(keys);

    for (final String key : keys)
    {
      final Object v = all.get(key);

      final List<String> value = new ArrayList<String>();
      value.add(key);
      if (v != null)
      {
        value.add("[" + v.getClass().getSimpleName() + "]");
      }
      value.add(":");
      if (v != null)
      {
        value.add(v.toString());
      }

      final String line = JSAArrayUtil.join(value, " ") + "\n";

      sb.append(line);
    }

    return sb.toString();
  }

  /**
   * With overwrite false, only keys absent from preferences are written. Null values and types
   * other than the five handled, such as Double or a Set, are skipped without error, and all puts
   * land in the one commit at the end.
   */
  public static void writePreferences(final SharedPreferences preferences, final Map<String, Object> map, final boolean overwrite)
  {
    final SharedPreferences.Editor editor = preferences.edit();

    for (final String key : map.keySet())
    {
      final Object o = map.get(key);

      if (overwrite || !preferences.contains(key))
      {
        if (o instanceof Boolean)
        {
          editor.putBoolean(key, (Boolean) o);
        }
        else if (o instanceof Float)
        {
          editor.putFloat(key, (Float) o);
        }
        else if (o instanceof Integer)
        {
          editor.putInt(key, (Integer) o);
        }
        else if (o instanceof Long)
        {
          editor.putLong(key, (Long) o);
        }
        else if (o instanceof String)
        {
          editor.putString(key, (String) o);
        }
      }
    }

    editor.commit();
  }

  public static Collection<String> getPreferenceKeys(final Context context)
  {
    return getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(context));
  }

  public static Collection<String> getPreferenceKeys(final SharedPreferences preferences)
  {
    final Map<String, ?> allValues = preferences.getAll();

    // The returned set is the key set of the map that getAll returned.
    return allValues.keySet();
  }

  /**
   * Removes one key and commits synchronously on whichever thread calls run.
   */
  public static class RemoveSharedPreferenceRunnable implements Runnable
  {
    private final SharedPreferences mPrefs;
    private final String mKey;

    public RemoveSharedPreferenceRunnable(final SharedPreferences prefs, final String key)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
    }

    /**
     * commit blocks until the change is written, so calling run directly blocks the caller.
     */
    public void run()
    {
      final SharedPreferences.Editor editor = mPrefs.edit();

      editor.remove(mKey);

      editor.commit();
    }
  }

  /**
   * Runs the remove on a new thread once start() is called, keeping the blocking commit off the
   * caller's thread.
   */
  public static class RemoveSharedPreferenceThread extends Thread
  {
    private final RemoveSharedPreferenceRunnable mRunnable;

    public RemoveSharedPreferenceThread(final SharedPreferences prefs, final String key)
    {
      mRunnable = new RemoveSharedPreferenceRunnable(prefs, key);
    }

    @Override
    public void run()
    {
      mRunnable.run();
    }
  }

  /**
   * Each constructor sets exactly one value field; run writes the first non-null one, checked in
   * the order boolean, float, int, long, then string.
   */
  public static class WriteSharedPreferenceRunable implements Runnable
  {
    private final SharedPreferences mPrefs;
    private final String mKey;

    /**
     * Boxed so that null marks the types this instance does not carry.
     */
    private Boolean mBooleanValue;
    private Float mFloatValue;
    private Integer mIntValue;
    private Long mLongValue;
    private String mStringValue;

    public WriteSharedPreferenceRunable(final SharedPreferences prefs, final String key, final boolean value)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
      mBooleanValue = value;
    }

    public WriteSharedPreferenceRunable(final SharedPreferences prefs, final String key, final float value)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
      mFloatValue = value;
    }

    public WriteSharedPreferenceRunable(final SharedPreferences prefs, final String key, final int value)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
      mIntValue = value;
    }

    public WriteSharedPreferenceRunable(final SharedPreferences prefs, final String key, final long value)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
      mLongValue = value;
    }

    public WriteSharedPreferenceRunable(final SharedPreferences prefs, final String key, final String value)
    {
      if (prefs == null || key == null)
      {
        throw new IllegalArgumentException();
      }

      mPrefs = prefs;
      mKey = key;
      mStringValue = value;
    }

    public void run()
    {
      final SharedPreferences.Editor editor = mPrefs.edit();

      // Order matters only for telling the fields apart; since one field is set, exactly one put
      // happens.
      if (mBooleanValue != null)
      {
        editor.putBoolean(mKey, mBooleanValue.booleanValue());
      }
      else if (mFloatValue != null)
      {
        editor.putFloat(mKey, mFloatValue.floatValue());
      }
      else if (mIntValue != null)
      {
        editor.putInt(mKey, mIntValue.intValue());
      }
      else if (mLongValue != null)
      {
        editor.putLong(mKey, mLongValue.longValue());
      }
      else
      {
        // assume value is a string (may be null)
        editor.putString(mKey, mStringValue);
      }

      // A String constructor given null reaches putString with null, which SharedPreferences
      // treats as removing the key.
      editor.commit();
    }
  }

  /**
   * Runs the write on a new thread once start() is called, as RemoveSharedPreferenceThread does
   * for removal.
   */
  public static class WriteSharedPreferenceThread extends Thread
  {
    private final WriteSharedPreferenceRunable mRunnable;

    public WriteSharedPreferenceThread(final SharedPreferences prefs, final String key, final boolean value)
    {
      mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
    }

    public WriteSharedPreferenceThread(final SharedPreferences prefs, final String key, final float value)
    {
      mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
    }

    public WriteSharedPreferenceThread(final SharedPreferences prefs, final String key, final int value)
    {
      mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
    }

    public WriteSharedPreferenceThread(final SharedPreferences prefs, final String key, final long value)
    {
      mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
    }

    public WriteSharedPreferenceThread(final SharedPreferences prefs, final String key, final String value)
    {
      mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
    }

    @Override
    public void run()
    {
      mRunnable.run();
    }
  }
}
