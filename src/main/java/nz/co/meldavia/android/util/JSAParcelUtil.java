/*
 * Static helpers that write nullable and composite values to an Android Parcel and read them back.
 * Each reader consumes exactly what its matching writer produced, so pairs must be called in the
 * same order on both sides or every later read is misaligned. Null is carried in band: -1 in place
 * of a time, or a count prefix of -1 before arrays, maps and lists, which the readers turn back
 * into null.
 */
package nz.co.meldavia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public class JSAParcelUtil
{
  // ////////////////////////////////////////////////////////////////////////////////
  // boolean
  // ////////////////////////////////////////////////////////////////////////////////

  public static void writeBoolean(@NonNull final Parcel out, final boolean val)
  {
    // One byte, 1 for true and 0 for false.
    out.writeByte((byte) (val ? 1 : 0));
  }

  public static boolean readBoolean(@NonNull final Parcel in)
  {
    // Any non-zero byte reads as true.
    return in.readByte() != 0;
  }

  /* ************************************************ */
  // Calendar
  /* ************************************************ */

  public static void writeCalendar(@NonNull final Parcel out, @Nullable final Calendar o)
  {
    // -1 is the null marker, so a time of exactly -1 ms before the epoch also reads back as null.
    out.writeLong(o != null ? o.getTimeInMillis() : -1);
  }

  public static @Nullable Calendar readCalendar(@NonNull final Parcel in)
  {
    final long timeInMillis = in.readLong();
    if (timeInMillis == -1)
    {
      return null;
    }

    // A new Calendar in the reading side's default zone; only the instant is carried, not the
    // original time zone.
    final Calendar ret = Calendar.getInstance();
    ret.setTimeInMillis(timeInMillis);

    return ret;
  }

  /* ************************************************ */
  // Date
  /* ************************************************ */

  public static void writeDate(@NonNull final Parcel out, @Nullable final Date o)
  {
    out.writeLong(o != null ? o.getTime() : -1);
  }

  public static @Nullable Date readDate(@NonNull final Parcel in)
  {
    final long time = in.readLong();
    if (time == -1)
    {
      return null;
    }

    return new Date(time);
  }

  /* ************************************************ */
  // CharSequence
  /* ************************************************ */

  public static void writeCharSequence(@NonNull final Parcel out, @Nullable final CharSequence o, final int flags)
  {
    // Framework encoding for possibly styled, possibly null text, which readCharSequence reverses
    // through CHAR_SEQUENCE_CREATOR.
    TextUtils.writeToParcel(o, out, flags);
  }

  public static @Nullable CharSequence readCharSequence(@NonNull final Parcel in)
  {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
  }

  /* ************************************************ */
  // CharSequence Array
  /* ************************************************ */

  public static void writeCharSequenceArray(@NonNull final Parcel out, @Nullable final CharSequence[] o, final int flags)
  {
    if (o != null)
    {
      // Layout is the element count followed by each element; individual elements may be null.
      out.writeInt(o.length);

      for (final CharSequence s : o)
      {
        writeCharSequence(out, s, flags);
      }
    }
    else
    {
      out.writeInt(-1);
    }
  }

  public static @Nullable CharSequence[] readCharSequenceArray(@NonNull final Parcel in)
  {
    final int size = in.readInt();
    // Any negative count means null here, whereas the map and list readers test only for -1.
    if (size < 0)
    {
      return null;
    }

    final CharSequence[] array = new CharSequence[size];

    for (int i = 0; i < size; i++)
    {
      array[i] = readCharSequence(in);
    }

    return array;
  }

  /* ************************************************ */
  // Map<String, String>
  /* ************************************************ */

  public static void writeStringStringMap(@NonNull final Parcel out, @Nullable final Map<String, String> m, final int parcelableFlags)
  {
    // Layout is the count (-1 for null), then key and value strings alternating in the map's
    // iteration order; with 2 entries that is one int and four strings.
    out.writeInt(m != null ? m.size() : -1);

    if (m == null)
    {
      return;
    }

    final Set<Entry<String, String>> entries = m.entrySet();
    for (final Entry<String, String> entry : entries)
    {
      out.writeString(entry.getKey());
      out.writeString(entry.getValue());
    }
  }

  public static @Nullable HashMap<String, String> readStringStringMap(@NonNull final Parcel in)
  {
    final int size = in.readInt();
    if (size == -1)
    {
      return null;
    }

    // Always a HashMap, whatever map type was written, so the written order is not kept; a
    // repeated key keeps its last value.
    final HashMap<String, String> m = new HashMap<String, String>();
    for (int i = 0; i < size; i++)
    {
      final String key = in.readString();
      final String value = in.readString();
      m.put(key, value);
    }
    return m;
  }

  /* ************************************************ */
  // Map<String, ...>
  /* ************************************************ */

  public static <T extends Parcelable> void writeStringParcelableMap(@NonNull final Parcel out, @Nullable final Map<String, T> m, final int parcelableFlags)
  {
    // Same layout as the string map, but each value goes through writeParcelable, which records
    // its class so the reader can recreate it.
    out.writeInt(m != null ? m.size() : -1);

    if (m == null)
    {
      return;
    }
    
    final Set<Entry<String, T>> entries = m.entrySet();
    for (final Entry<String, T> entry : entries)
    {
      out.writeString(entry.getKey());
      out.writeParcelable(entry.getValue(), parcelableFlags);
    }
  }

  /**
   * The loader is used to instantiate the stored Parcelable classes; T is unchecked, so a wrong
   * element type only shows up when the caller uses a value.
   */
  public static @Nullable <T> HashMap<String, T> readStringParcelableMap(@NonNull final Parcel in, @NonNull final ClassLoader loader)
  {
    final int size = in.readInt();
    if (size == -1)
    {
      return null;
    }

    final HashMap<String, T> m = new HashMap<String, T>();
    for (int i = 0; i < size; i++)
    {
      final String key = in.readString();

      T o = in.readParcelable(loader);
      m.put(key, o);
    }
    return m;
  }

  /* ************************************************ */
  // List<T>
  /* ************************************************ */

  public static void writeList(@NonNull final Parcel out, @Nullable final List<?> list)
  {
    // This size serves only as the null marker; Parcel.writeList then writes its own count and
    // elements after it.
    out.writeInt(list != null ? list.size() : -1);
    
    if (list != null)
    {
      out.writeList(list);
    }
  }

  public static @Nullable <T> ArrayList<T> readList(@NonNull final Parcel in, @NonNull final ClassLoader loader)
  {
    final int size = in.readInt();
    if (size == -1)
    {
      return null;
    }

    // The size only presizes the list; Parcel.readList appends the elements it reads, using loader
    // for their classes.
    final ArrayList<T> m = new ArrayList<T>(size);
    
    in.readList(m, loader);
    
    return m;
  }
}
