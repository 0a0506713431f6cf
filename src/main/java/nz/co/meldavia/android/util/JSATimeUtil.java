package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class JSATimeUtil
{
	/**
	 * Format to be used when printing date-times
	 */
	public static final String SIMPLE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Date format to be used when encoding date-time
	 */
	public static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";

	/**
	 * Format a snapshot of a period of time in human readable English. Does not include milliseconds.
	 * 
	 * @param periodMS				period in milliseconds
	 * @return						the formatted period
	 */
	public static String humanReadableDuration(long periodMS)
	{
		return humanReadableDuration(periodMS, false);
	}

	/**
	 * Format a snapshot of a period of time in human readable English.
	 * 
	 * @param periodMS				period in milliseconds
	 * @param includeMS				whether to include milliseconds
	 * 
	 * @return						the formatted period
	 */
	public static String humanReadableDuration(long periodMS, boolean includeMS)
	{
		// A negative period gives negative components, and each negative part is still listed. For
		// example, -1500 gives "-1 seconds".
		long ms = periodMS % 1000;
		long secondsRem = periodMS / 1000;

		long seconds = secondsRem % 60;
		long minutesRem = secondsRem / 60;

		long minutes = minutesRem % 60;
		long hoursRem = minutesRem / 60;

		long hours = hoursRem % 24;
		long days = hoursRem / 24;

		List<String> periodPieces = new ArrayList<String>();

		// Zero units are left out, so 90061000 ms gives "1 day 1 hour 1 minute 1 second".
		if (days != 0L) periodPieces.add(days + (days == 1L ? " day" : " days"));
		if (hours != 0L) periodPieces.add(hours + (hours == 1L ? " hour" : " hours"));
		if (minutes != 0L) periodPieces.add(minutes + (minutes == 1L ? " minute" : " minutes"));
		if (seconds != 0L) periodPieces.add(seconds + (seconds == 1L ? " second" : " seconds"));

		// No seconds.
		if (!includeMS && periodPieces.size() == 0) return "less than a second";

		if (includeMS)
		{
			// Milliseconds are shown when they are non-zero or are the only part, so 0 with
			// includeMS gives "0 milliseconds".
			if (periodPieces.size() == 0 || ms != 0) periodPieces.add(ms + (ms == 1 ? " millisecond" : " milliseconds"));
		}

		return JSAArrayUtil.join(periodPieces, " ");
	}

	/**
	 * Displays the time in hours, minutes and seconds.
	 * 
	 * @param millis				time in milliseconds
	 * @return						the formatted time
	 */
	public static String formatHoursMinutesSeconds(int millis)
	{
		// Hours are not wrapped at 24, and the hours part is omitted when zero. For example,
		// 3725000 ms gives "01:02:05", and 65000 ms gives "01:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;

		seconds = seconds % 60;

		StringBuffer out = new StringBuffer();

		if (hours > 0)
		{
			if (hours < 10) out.append(0);
			out.append(hours);
			out.append(":");
		}

		if (minutes < 10) out.append("0");
		out.append(minutes);
		out.append(":");

		if (seconds < 10) out.append("0");
		out.append(seconds);

		return out.toString();
	}

	/**
	 * Calculate the age in years for a given calendar value.
	 * 
	 * @param dateOfBirth
	 * 
	 * @deprecated use {@link #calculateAge(Calendar)} instead.
	 * 
	 * @return							the age in years
	 */
	@Deprecated
	public static int calculateAge(Date dateOfBirth)
	{
		// Date.getYear() counts from 1900, so 1900 is added back to get the calendar year.
		return calculateAge(new GregorianCalendar(dateOfBirth.getYear() + 1900, dateOfBirth.getMonth(), dateOfBirth.getDate()), new GregorianCalendar());
	}

	/**
	 * Calculate the age in years for a given calendar value.
	 * 
	 * @param dateOfBirth
	 * 
	 * @return							the age in years
	 */
	public static int calculateAge(Calendar dateOfBirth)
	{
		return calculateAge(dateOfBirth, new GregorianCalendar());
	}

	/**
	 * Calculate the age in years for a given calendar value.
	 * 
	 * @param dateOfBirth
	 * @param today
	 * 
	 * @deprecated use {@link #calculateAge(Calendar, Calendar)} instead.
	 * 
	 * @return							the age in years
	 */
	@Deprecated
	public static int calculateAge(Date dateOfBirth, Date today)
	{
		if (dateOfBirth == null || today == null) throw new IllegalArgumentException();
		// Unlike the single-argument overload, this does not add 1900 to the year. Both dates are
		// shifted by the same amount, so the difference in years is unchanged.
		return calculateAge(new GregorianCalendar(dateOfBirth.getYear(), dateOfBirth.getMonth(), dateOfBirth.getDate()), new GregorianCalendar(today.getYear(), today.getMonth(), today
				.getDate()));
	}

	/**
	 * Calculate the age in years for a given calendar value.
	 * 
	 * @param dateOfBirth
	 * @param today
	 * 
	 * @return							the age in years
	 */
	public static int calculateAge(Calendar dateOfBirth, Calendar today)
	{
		if (dateOfBirth == null || today == null) throw new IllegalArgumentException();
		// Times are cut to midnight, so only the calendar date decides the age. The fields are
		// read in each calendar's own time zone and rebuilt in the default zone.
		Calendar dayTime1 = new GregorianCalendar(dateOfBirth.get(Calendar.YEAR), dateOfBirth.get(Calendar.MONTH), dateOfBirth.get(Calendar.DATE), 0, 0, 0);
		Calendar dayTime2 = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);

		// Trivial check for invalid argument
		if (dayTime1.after(dayTime2)) throw new IllegalArgumentException("date of birth is after today");

		int age = dayTime2.get(Calendar.YEAR) - dayTime1.get(Calendar.YEAR);

		// Reduce the age by one year if the birthday has not yet occurred in the current year
		if (dayTime1.get(Calendar.MONTH) > dayTime2.get(Calendar.MONTH) || (dayTime1.get(Calendar.MONTH) == dayTime2.get(Calendar.MONTH)
				&& dayTime1.get(Calendar.DAY_OF_MONTH) > dayTime2.get(Calendar.DAY_OF_MONTH))) age--;

		return age;
	}

	/**
	 * Encode the given date.
	 * 
	 * @param date
	 * @return							the encoded date
	 */
	@SuppressLint("SimpleDateFormat")
	public static String encodeDate(Date date)
	{
		if (date == null) throw new IllegalArgumentException();
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The Z
		// field stores the offset, so the instant can be decoded back exactly.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_ENCODING_FORMAT);
		return dateFormat.format(date);
	}

	/**
	 * Decode a date encoded with {@link #encodeDate(Date)}.
	 * 
	 * @param string
	 * @return							the decoded date
	 * @throws ParseException 
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date decodeDate(String string) throws ParseException
	{
		if (string == null) throw new IllegalArgumentException();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_ENCODING_FORMAT);
		return dateFormat.parse(string);
	}

	/**
	 * Decode the date string, return the default if could not decode date.
	 * 
	 * @param string
	 * @param defaultDate
	 * @return							the decoded date, or the default
	 */
	public static Date decodeDate(String string, Date defaultDate)
	{

		try
		{
			return decodeDate(string);
		}
		catch (ParseException e)
		{}

		return defaultDate;
	}

	/**
	 * Round to nearest minute. Assuming that minutes are split in portion, this
	 * method rounds to the nearest portion and updates the calendar accordingly.
	 * Also cleans up seconds and milliseconds, setting them to 0.
	 * 
	 * @param cal
	 *            - calendar to be changed
	 * @param minutePortion
	 *            - number of minutes in each portion
	 * @return reference to the calendar instance
	 */
	public static Calendar roundMinutes(Calendar cal, int minutePortion)
	{
		// minutePortion must be positive, because 0 makes % throw. A remainder of exactly half
		// rounds down. For example, with a portion of 15, 37 becomes 30 and 38 becomes 45.
		int minutes = cal.get(Calendar.MINUTE);
		int rem = minutes % minutePortion;

		// check if we can round back to the previous multiplication of minutePortion
		if (rem <= minutePortion / 2) cal.add(Calendar.MINUTE, -rem);
		// otherwise round to the next one
		else cal.add(Calendar.MINUTE, minutePortion - rem);

		// reset seconds
		cal.set(Calendar.SECOND, 0);
		// reset milliseconds
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Convert a calendar object to a time zone. 
	 * 
	 * @param cal
	 * @param toTimeZone
	 * @return							a new calendar in the given time zone
	 */
	public static Calendar toTimeZone(Calendar cal, TimeZone toTimeZone)
	{
		if (cal == null) throw new IllegalArgumentException("calendar cannot be null");
		if (toTimeZone == null) throw new IllegalArgumentException("time zone cannot be null");

		// The new calendar holds the same instant, and only the zone used to read its fields
		// changes.
		Calendar newCal = Calendar.getInstance(cal.getTimeZone());
		newCal.setTime(cal.getTime());
		newCal.setTimeZone(toTimeZone);

		return newCal;
	}

	/**
	 * Format the calendar date in the device time zone, using the default format.
	 * @param cal
	 * @return							the formatted date
	 */
	public static String formatDateInDeviceTimeZone(Calendar cal)
	{
		if (cal == null) throw new IllegalArgumentException();
		return formatDateInDeviceTimeZone(cal, SIMPLE_DATE_TIME_FORMAT);
	}

	/**
	 * Format the calendar date using device local time zone.
	 * @param cal
	 * @param format
	 * @return							the formatted date
	 */
	public static String formatDateInDeviceTimeZone(Calendar cal, String format)
	{
		if (cal == null || format == null) throw new IllegalArgumentException();

		return formatDateInTimeZone(cal, format, TimeZone.getDefault());
	}

	/**
	 * Format the calendar date in the calendar time zone, using the default format.
	 * @param cal
	 * @return							the formatted date
	 */
	public static String formatDateInCalendarTimeZone(Calendar cal)
	{
		if (cal == null) throw new IllegalArgumentException();
		return formatDateInCalendarTimeZone(cal, SIMPLE_DATE_TIME_FORMAT);
	}

	/**
	 * Format the calendar date using calendar local time zone.
	 * @param cal
	 * @param format					format to use, the default format if null
	 * @return							the formatted date
	 */
	public static String formatDateInCalendarTimeZone(Calendar cal, String format)
	{
		if (cal == null) throw new IllegalArgumentException();
		// This is the only formatter here that accepts a null format, falling back to the default.
		return formatDateInTimeZone(cal, format != null ? format : SIMPLE_DATE_TIME_FORMAT, cal.getTimeZone());
	}

	/**
	 * Format the calendar date in specified time zone, using the default format.
	 * @param cal
	 * @param timeZone
	 * @return							the formatted date
	 */
	public static String formatDateInTimeZone(Calendar cal, TimeZone timeZone)
	{
		if (cal == null) throw new IllegalArgumentException();
		return formatDateInTimeZone(cal, SIMPLE_DATE_TIME_FORMAT, timeZone);
	}

	/**
	 * Format the calendar date using the specified time zone.
	 * @param cal
	 * @param format
	 * @param timeZone
	 * @return							the formatted date
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDateInTimeZone(Calendar cal, final String format, final TimeZone timeZone)
	{
		if (cal == null || format == null) throw new IllegalArgumentException();

		// A null timeZone is not checked here and is passed straight to setTimeZone.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(timeZone);

		return formatter.format(cal.getTime());
	}

	/**
	 * Use the given time zone to parse the date in the given format. Throws an exception if the date
	 *  cannot be parsed.
	 * @param dateStr
	 * @param format
	 * @param timeZone
	 * @return	a calendar which represents the date parsed.
	 * @throws ParseException 
	 */
	@SuppressLint("SimpleDateFormat")
	public static Calendar parseDateInTimeZone(String dateStr, final String format, final TimeZone timeZone) throws ParseException
	{
		if (dateStr == null || format == null || timeZone == null) throw new IllegalArgumentException();

		// The returned calendar is in the same zone the string was parsed with, so its fields read
		// as the wall-clock values in dateStr.
		Calendar returnCal = Calendar.getInstance(timeZone);
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(timeZone);

		Date parsedDate = formatter.parse(dateStr);
		returnCal.setTime(parsedDate);

		return returnCal;
	}
}
