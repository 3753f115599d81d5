package com.jaltatec.library.utils;

import android.util.Log;

import com.jaltatec.library.utils.trinea.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class contains some date-related utility methods.
 */
public class DateUtil {

	private static final String TAG = "DateUtil";
	/**
	 * the seconds of a day.
	 */	
	public static final int ONE_DAY_SECOND = 3600*24;
	public static final String PATTERN_DATE = "yyyy-MM-dd";
	public static final String PATTERN_COMPAT_DATE = "yyyyMMdd";
	public static final String PATTERN_COMPAT_DATETIME = "yyyyMMddHHmmss";
	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";

    public static final String PATTERN_TIMESTAMP = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * the time seperator.
     */
    private static final String TIME_SEPERATOR = " : ";

    /**
     * the seconds between 1970-01-01 and 2000-01-01 (UTC).
     */
    public static final int SECOND_BETWEEN_Y2K_AND_Y1970 =
        946684800;

	/**
     * returns the start of today and the start of tomorrow.
     * 
     * @return the two date time strings
     */
    public static String[] getTodayRange() {
    	String[] ret = new String[2];
        Calendar cal = Calendar.getInstance();
        // A second instance is needed because cal is cleared below, while cal2 still holds the
        // current moment.
        Calendar cal2 = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // clear() also zeroes the milliseconds, so the start is an exact midnight instead of
        // carrying the current milliseconds.
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATETIME, Locale.US);
        ret[0] = sdf.format(cal.getTime());
        
        // The day is added before truncating and goes through Calendar, so month and year ends
        // roll over. Both strings are in local time.
        cal2.add(Calendar.DAY_OF_MONTH, 1);
        year = cal2.get(Calendar.YEAR);
        month = cal2.get(Calendar.MONTH);
        day = cal2.get(Calendar.DAY_OF_MONTH);
        cal2.clear();
        cal2.set(year, month, day, 0, 0, 0);
        ret[1] = sdf.format(cal2.getTime());
        return ret;
	}

    /**
     * Formats a date like 2011-04-08.
     * <P>
     * @param date
     * the date
     * @return the string
     */
    public static String formatDateString(Date date) {
        return new SimpleDateFormat(PATTERN_DATE, Locale.US).format(date);
    }
    
    /**
     * Formats a date like 20110408.
     * 
     * @param date
     *            the date
     * 
     * @return the string
     */
    public static String formatCompatDateString(Date date) {
        return new SimpleDateFormat(PATTERN_COMPAT_DATE, Locale.US)
                .format(date);
    }

    /**
     * Formats a date like 20110408141732.
     * 
     * @param date
     * the date
     * 
     * @return the string
     */
    public static String formatCompatDateTimeString(Date date) {
        return new SimpleDateFormat(PATTERN_COMPAT_DATETIME, Locale.US).format(date);
    }

    /**
     * returns 2011-04-08 14:18:28.
     * 
     * @param date the date
     * @return the string
     */
    public static String formatDateTimeString(Date date) {
        return new SimpleDateFormat(PATTERN_DATETIME, Locale.US).format(date);
    }
    
	/**
	 * Format date to a specified pattern
	 *
	 * @param date    - the date to be formated
	 * @param pattern - the DateFormat Pattern used to parse the date.
	 * @return - String in a format represented the date
	 */

	public static String format(final Date date, final String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

    /**
     * When the total second is larger than 24*3600, the hour
     * could be greater than 24.
	 * Minute and second are kept with two digits.
     * 
	 * @param totalSecond the total seconds.
     * 
     * @return formatted string after convert.
     */
    public static String formatTimeFromSecond(int totalSecond) {
    	// Hours are not wrapped at 24, so 90061 seconds gives "25 : 01 : 01". %02d only pads, so
    	// 100 hours or more print with three digits.
    	String hour = StringUtils.formatUS("%1$02d", totalSecond/3600);
    	String minute= StringUtils.formatUS("%1$02d", totalSecond%3600/60);
    	String second = StringUtils.formatUS("%1$02d", totalSecond%3600%60);
    	return hour + TIME_SEPERATOR + minute + TIME_SEPERATOR + second;
    }
    
    /**
	 * Format second to a time string. 
	 * When the total second is larger than 24*3600, the hour
	 * could be greater than 24.
	 * Minute is kept with two digits.
	 * 
	 * 
	 * @param totalSecond the total seconds.
	 *
	 * @return formatted string after convert.
	 */
	public static String formatHHmmFromSecond(int totalSecond) {
		// Seconds are dropped, not rounded: 3599 gives "00 : 59".
		String hour = StringUtils.formatUS("%1$02d", totalSecond / 3600);
		String minute = StringUtils.formatUS("%1$02d", totalSecond % 3600 / 60);
		return hour + TIME_SEPERATOR + minute;
	}

	/**
	 * Minutes are not folded into hours: 3725 seconds gives "62 : 05".
	 */
	public static String formatMMssFromSecond(int totalSecond) {
		String m = StringUtils.formatUS("%1$02d", totalSecond / 60);
		String s = StringUtils.formatUS("%1$02d", totalSecond % 60);
		return  m + TIME_SEPERATOR + s;
	}

	/**
	 * No zero padding here, so 125 seconds gives 2'5".
	 */
	public static String formatMMss2FromSecond(int totalSecond) {
		int m = totalSecond / 60;
		int s = totalSecond % 60;
		return StringUtils.formatUS("%1$d'%2$d\"", m, s);
	}

    /**
     * get the time second from a time string.
     * 
     * @param timeString
     * the time formatted string.
     * 
	 * @return the total time length in second.
	 */
    public static int getSecondFromTimeString(String timeString) {
        // split takes a regex. " : " holds no special characters, so the separator must match
        // exactly, spaces included. Fewer than three parts throws ArrayIndexOutOfBoundsException;
        // "01 : 02 : 03" gives 3723.
        String[] arr = timeString.split(TIME_SEPERATOR);
        int hour = Integer.parseInt(arr[0].trim());
        int minute = Integer.parseInt(arr[1].trim());
        int second = Integer.parseInt(arr[2].trim());
        return hour * 3600 + minute * 60 + second;
    }
    
    /**
     * @param minuteInDay the minute in a day.
     */
    public static int getMinute(int minuteInDay) {
        // minuteInDay counts minutes since midnight; 605 gives minute 5 and hour 10.
        return minuteInDay % 60;
    }
    
    /**
     * Not wrapped at 24, so 1500 gives 25.
     */
    public static int getHour(int minuteInDay) {
        return minuteInDay / 60;
    }
    
    /**
     * returns 2011-04-08 14:18:28.
     */
    public static String getCurrentDateTimeString() {
        return formatDateTimeString(Calendar.getInstance().getTime());
    }
    
    public static String getCurrentDateString() {
        return formatDateString(Calendar.getInstance().getTime());
    }
    
    /**
     * like 20110408.
     * 
     * @return the current compat date string
     */
    public static String getCurrentCompatDateString() {
        return formatCompatDateString(Calendar.getInstance().getTime());
    }
    
    /**
     * 
     * like 20110408141732.
     * 
     * @return the current compat date time string
     */
    public static String getCurrentCompatDateTimeString() {
        return formatCompatDateTimeString(Calendar.getInstance().getTime());
    }

    /**
     * returns 2011-04-08 14:18:28.888.
     * 
     * @param date
     *            the date
     */
    public static String formatTimeStampString(Date date) {

        return new SimpleDateFormat(PATTERN_TIMESTAMP, Locale.US)
                .format(date);
    }

    /**
     * One formatter shared by all callers. SimpleDateFormat holds mutable state, so
     * formatTimeStampStringFast is to be called from one thread at a time.
     */
    private static final SimpleDateFormat timeStampFormat =
            new SimpleDateFormat(PATTERN_TIMESTAMP, Locale.US);

    public static String formatTimeStampStringFast(Date date) {
        return timeStampFormat.format(date);
    }

    /**
     * Get current date.
     */
    public static Date getCurrentDate() {
        return Calendar.getInstance().getTime();
    }
    
    /**
     * 
     * @param date
     * @return true if the date is today.
     */
    public static boolean isToday(Date date) {
        // Compares by local calendar day, so any time of day on today's date matches.
        return isTodayCompat(formatCompatDateString(date));
    }
    
    public static boolean isTodayCompat(String compatDate) {
        return formatCompatDateString(getCurrentDate()).equals(compatDate);
    }

    /**
     * Returns the seconds since 2000-01-01 local time,
     * adjusted for daylight saving time.
     * 
     * @param date the date.
     */
    public static long getSecondOverY2k(Date date) {
        long millisCurr = date.getTime();
        // In daylight time the DST savings are added, so the result counts wall-clock seconds from
        // a base midnight that lies in standard time. With one hour of savings, a summer instant
        // yields 3600 more than the plain difference.
        if (TimeZone.getDefault().inDaylightTime(new Date(millisCurr))) {
            millisCurr = millisCurr + TimeZone.getDefault().getDSTSavings();
        }
        long millisY2k = getMillisOfY2k();
        return (millisCurr - millisY2k) / 1000;
    }

    /**
     * Gets the secondOverY2k.
     * 
     * @return the the secondOverY2k
     */
    public static long getCurrentSecondOverY2k() {
        long millisCurr = Calendar.getInstance().getTimeInMillis();
        if (TimeZone.getDefault().inDaylightTime(new Date(millisCurr))) {
            millisCurr = millisCurr + TimeZone.getDefault().getDSTSavings();
        }
        long millisY2k = getMillisOfY2k();
        return (millisCurr - millisY2k) / 1000;
    }
    
    /**
     * Gets the secondOverY2k without daylight saving adjustment.
     * The argument is ignored.
     * 
     * @return the the secondOverY2k
     */
    public static long getCurrentSecondOverY2k(String data) {
        // Plain elapsed seconds. This differs from the no-argument overload by the DST savings
        // whenever daylight time is in effect.
        long millisCurr = Calendar.getInstance().getTimeInMillis();
        long millisY2k = getMillisOfY2k();
        return (millisCurr - millisY2k) / 1000;
    }

    /**
     * returns the milliseconds over 2000 of a date.
     * when only the datepart is set, a new instance,
     * time is set to midnight.
     * 
     * @param date
     * the date
     * 
     * @return the millis over y2k
     */
    public static long getZeroMillisOverY2k(String date) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        String[] arr = date.split("-");
        int year = Integer.parseInt(arr[0].trim());
        int month = Integer.parseInt(arr[1].trim());
        int day = Integer.parseInt(arr[2].trim());
        // Calendar months start at 0, so the 1-based month from the text is lowered by one. The
        // text must be year-month-day with dashes. A missing part throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        cal.set(year, month - 1, day, 0, 0, 0);
        long millisCurr = cal.getTimeInMillis();
        long millisY2k = getMillisOfY2k();
        // The result is in milliseconds, not seconds, from the local base midnight.
        return millisCurr - millisY2k ;
    }

    /**
     * return the millisecond of date which
     * is set the time to midinght.
     * 
     * @param date
     * the date
     * 
     * @return the millis over y2k
     */
    public static long getZeroMillisOverY2k(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Clearing and then setting keeps only the calendar day and zeroes the milliseconds.
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        long millisCurr = cal.getTimeInMillis();
        long millisY2k = getMillisOfY2k();
        return millisCurr - millisY2k ;
    }
    
    /**
     * returns the milliseconds over 2000 of a date and hour.
     * 
     * @param date
     * the date
     * @param hour
     * the hour
     * 
     * @return the millis over y2k
     */
    public static long getMillisOverY2k(String date, int hour) {
        long millisDate = getZeroMillisOverY2k(date);
        // hour * 3600 * 1000 is computed in int before widening to long, so hour must stay within
        // ±596 to avoid wrapping.
        return millisDate + hour * 3600 * 1000;
    }
    
    /**
     * returns the milliseconds over 2000 of a date and hour.
     * 
     * @param date
     * the date
     * @param hour
     * the hour
     * 
     * @return the millis over y2k
     */
    public static long getMillisOverY2k(Date date, int hour) {
        long millisDate = getZeroMillisOverY2k(date);
        // Same int arithmetic as the String overload, so hour stays within ±596.
        return millisDate + hour * 3600 * 1000;
    }

    /**
     * returns the secondOverY2k of a date and hour.
     * 
     * @param date
     * the date
     * 
     * @return the sec
     */
    public static long getSecondOverY2k(Date date, int hour) {
        // Unlike getSecondOverY2k(Date), no DST savings are added here.
        return getZeroMillisOverY2k(date) / 1000 + hour * 3600;
    }
    
    /**
     * Returns the unit time of specified compatible date time string.
     * format is GMT;
     * 
     * @param compatDateTimeString
     * the compatible date time string
     * 
     * @return the unixtime
     */
    public static long getSecondOverY1970FromCompatDateTimeString(String compatDateTimeString) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_COMPAT_DATETIME, Locale.US);
        // Parsed as GMT, so the same string yields the same Unix seconds on every device;
        // "20000101000000" gives 946684800.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = sdf.parse(compatDateTimeString);
            return date.getTime() / 1000;
        } catch (Exception ex) {
            Log.e(TAG, "parse()", ex);
            return 0L;
        }
    }
    
    /**
     * get the millis of 2000-01-01 00:00:00 local time.
     */
    private static long getMillisOfY2k() {
        // Local time, unlike SECOND_BETWEEN_Y2K_AND_Y1970. In UTC+8 this returns 946684800000 -
        // 28800000 = 946656000000. clear() keeps the milliseconds at zero.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2000, 0, 1, 0, 0, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Gets the dateFromS over y2k.
     * 
     * @param second
     * the second over y2k
     * 
     * @return the dateFromS over y2k
     */
    public static Date getDateFromSecondOverY2k(long second) {
        // Adds the offset to local 2000-01-01 midnight, so every value named OverY2k counts from
        // that local instant, not from the UTC instant behind SECOND_BETWEEN_Y2K_AND_Y1970.
        long millisDate = getMillisOfY2k() + second * 1000;
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(millisDate);
        return cal.getTime();
    }

    /**
     * Gets the dateStringFromS over y2k.
     * 
     * @param second
     * the second over y2k
     * 
     * @return the dateStringFromS over y2k
     */
    public static String getDateStringFromSecondOverY2k(long second) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE, Locale.US);
        return sdf.format(getDateFromSecondOverY2k(second));
    }
    
    public static Date getDateFromSecondOverY1970(long second) {
        // The UTC constant is subtracted but the local base is added back, so the net shift is the
        // zone offset at the base. In UTC+8 the Date lands 8 hours before the Unix instant, and
        // local formatting then shows the GMT wall clock, as long as the zone's offset matches its
        // offset at the base.
        return getDateFromSecondOverY2k(second - SECOND_BETWEEN_Y2K_AND_Y1970);
    }

    public static String getDateStringFromSecondOverY1970(long second) {
        return getDateStringFromSecondOverY2k(second - SECOND_BETWEEN_Y2K_AND_Y1970);
    }
    
    /**
     * Gets the compatDateStringFromS over y2k.like 20120101;
     * 
     * @param second
     * the second over y2k
     * 
     * @return the compatDateStringFromS over y2k
     */
    public static String getCompatDateStringFromSecondOverY2k(long second) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_COMPAT_DATE, Locale.US);
        return sdf.format(getDateFromSecondOverY2k(second));
    }
    
    public static String getCompatDateStringFromSecondOverY1970(long second) {
        return getCompatDateStringFromSecondOverY2k(second - SECOND_BETWEEN_Y2K_AND_Y1970);
    }
    
    /**
     * Gets the compatDateTimeStringFromS over y2k.like 20120101121212;
     * 
     * @param second
     * the second over y2k
     * 
     * @return the compatDateTimeStringFromS over y2k
     */
    public static String getCompatDateTimeStringFromSecondOverY2k(long second) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_COMPAT_DATETIME, Locale.US);
        return sdf.format(getDateFromSecondOverY2k(second));
    }
    

    /**
     * Formats the seconds over 1970 as a GMT compat date time string.
     * 
     * @param second
     * the second over y1970
     * 
     * @return the compatDateTimeStringFromS over y1970
     */
    public static String getCompatDateTimeStringFromSecondOverY1970(long second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // Formatted in GMT, so 0 gives "19700101000000" on any device. The Calendar only carries
        // the instant.
        cal.setTimeInMillis(second * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_COMPAT_DATETIME, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cal.getTime());
    }
    /**
     * Gets the dateTimeStringFromS over y2k.
     * 
     * @param second
     * the second over y2k
     * 
     * @return the dateTimeStringFromS over y2k
     */
    public static String getDateTimeStringFromSecondOverY2k(long second) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATETIME, Locale.US);
        return sdf.format(getDateFromSecondOverY2k(second));
    }
    
    public static String getDateTimeStringFromSecondOverY1970(long second) {
        return getDateTimeStringFromSecondOverY2k(second - SECOND_BETWEEN_Y2K_AND_Y1970);
    }
    
    /**
     * Convert a given formatted date string into date with <code>PATTERN_DATE</code>.
     * 
     * @param date
     * the date
     * 
     * @return the date
     */
    public static Date parse(String date) {
        return parse(date, PATTERN_DATE);
    }

    /**
     * Convert a given formatted time string into date
     * intances with specified pattern.
     * <P>
     * 
     * @param date
     *            The date
     * @param pattern
     *            the pattern
     * @return the date, or null if it cannot be parsed
     */
    public static Date parse(String date, String pattern) {
        Date ret = null;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        try {
            // Any parse exception yields null. The formatter is lenient by default, so
            // out-of-range fields such as month 13 roll over instead of failing.
            ret = sdf.parse(date);
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * Parses the specified string representation of the date time to a date.
     * <P>
     * @param dateTimestring
     *            date time
     * @return a Date representing the specified string.
     */
    public static Date parseDateTimeString(String dateTimestring){
        return parse(dateTimestring, PATTERN_DATETIME);
    }

    /**
     * Parses the specified compatible date string to a date instance,
     * which is like 20101012.
     * <P>
     * @param compatDateString
     * is like 20101012.
     * @return a Date representing the specified string.
     */
    public static Date parseCompatDateString(String compatDateString) {
        return parse(compatDateString, PATTERN_COMPAT_DATE);
    }
    
    /**
     * Parses the specified compatible date time string to a date instance,
     * which is like 20101012121212.
     * <P>
     * @param compatDateTimeString
     * is like 20101012121212.
     * @return a Date representing the specified string.
     */
    public static Date parseCompatDateTimeString(String compatDateTimeString) {
        return parse(compatDateTimeString, PATTERN_COMPAT_DATETIME);
    }
    
	/**
	 * Adds days to a date.
	 * <P>
	 * @param date
	 *            the date
	 * @param amount
	 *            the amount
	 * @return the date
	 */
	public static Date addDay(Date date, int amount) {
		return add(date, Calendar.DAY_OF_MONTH, amount);
	}

	/**
     * Adds seconds to a date.
     * <P>
     * @param date
     *            Date object represent particular instant of time
     * @param amount
     *            The amount to be added
     * @return the date
     */
	public static Date addSecond(Date date, int amount) {
		return add(date, Calendar.SECOND, amount);
	}
    
	/**
     * Adds specified time unit to a date.
     * <P>
     * @param date
     *            date object
     * @param field
     *            field
     * @param amount
     *            the amount
     * @return the date
     */
	public static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	/**
     * Adds days to a date string.
     * <P>
     * @param date
     *            the date
     * @param amount
     *            The amount to be added
     * @return the date
     */
	public static String addDay(String date, int amount) {
		if (date == null) {
			return null;
		}
		// Only a null string returns null. A string that fails to parse hands a null Date to the
		// Date overload.
		Date aDate = parse(date);
		return formatDateString(addDay(aDate, amount));
	}

	/**
     * Adds 1 day to a date string.
     * <P>
     * @param date
     *            the date
     * @return the date
     */
	public static String addOneDay(String date) {
		return addDay(date, 1);
	}
    
    /**
     * Substracts two days.
     * <P>
     * @param dataDate
     *            The bigger one to stract
     * @param startDate
     *            The smaller one 
     * @return the number of days between two days,
     * Note:the fraction of one day is dropped,
     * and if the date1 is less than date2 the value is negative.
     */
    public static int subtractDay(Date dataDate, Date startDate) {
        // Division truncates toward zero on the raw millisecond gap. 36 hours gives 1, minus 36
        // hours gives -1, and a 23-hour day across a DST change gives 0. ONE_DAY_SECOND * 1000 is
        // 86400000, which still fits in an int.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dataDate);
        long ms1 = cal.getTimeInMillis();
        cal.clear();
        cal.setTime(startDate);
        long ms2 = cal.getTimeInMillis();
        // Keep integer portion of result and ignore
        // the time differences in each days
        return (int) ((ms1 - ms2) / (ONE_DAY_SECOND * 1000));
    }

    /**
     * Substracts two days.
     * <P>
     * @param dataDate
     *            The bigger one to stract
     * @param startDate
     *            The smaller one 
     * @return the number of days between two days,
     * Note:the fraction of one day is dropped, and if
     * the date1 is less than date2 the value is negative;
     * @throws ParseException
     * exception
     */
    public static int subtractDay(String dataDate, Date startDate)
            throws ParseException { 
        Date date = parse(dataDate);
        return subtractDay(date, startDate);
    }

    /**
     * Substracts two days.
     * 
     * <P>
     * @param strDate1
     *            The bigger one to stract
     * @param strDate2
     *            The smaller one 
     * @return the number of days between two days
     */
    public static int subtractDay(String strDate1, String strDate2) {
        Date date1 = parse(strDate1);
        Date date2 = parse(strDate2);
        return subtractDay(date1, date2);
    }

    /**
	 * Not implemented, always returns null.
	 * 
	 * @param givingDate the giving date.
	 * 
	 * @return null;
	 */
    public static Date getStartDate(Date givingDate) {
    	return null;
    }
    
    /**
     * Transfers date string to compatible date string.
     * 
     * @param dateString like: 2012-01-03;
     * 
     * @return 20120103;
     */
    public static String toCompatDateString(String dateString) {
        // Every dash is removed, wherever it appears; "2012-01-03" gives "20120103".
        return dateString.replaceAll("-", "");

    }
    
    /**
     * Transfers datetime string to compatible datetime string.
     * 
     * @param dateTimeString like: 2012-01-03 12:12:12;
     * 
     * @return 20120103121212;
     */
    public static String toCompatDateTimeString(String dateTimeString) {
        // Dashes, colons and spaces are removed, but a millisecond dot remains.
        return dateTimeString.replaceAll("[-: ]", "");
    }
    
    /**
     * To convert compat date string to date string.
     * 
     * @param compatDateString 20120101;
     * 
     * @return 2012-01-01 like
     */
    public static String toDateString(String compatDateString) {
        // The input needs at least 8 characters; anything after the eighth is ignored.
        String year = compatDateString.substring(0, 4);
        String month= compatDateString.substring(4, 6);
        String day  = compatDateString.substring(6, 8);
        return String.format("%s-%s-%s", year, month, day);
    }
    
    /**
     * To convert compat datetime string to datetime string.
     * 
     * @param compatDateTimeString, like20120101121212;
     * 
     * @return like 2012-01-01 12:12:12;
     */
    public static String toDateTimeString(String compatDateTimeString) {
        String year = compatDateTimeString.substring(0, 4);
        String month= compatDateTimeString.substring(4, 6);
        String day  = compatDateTimeString.substring(6, 8);
        String hour = compatDateTimeString.substring(8, 10);
        String minute = compatDateTimeString.substring(10, 12);
        // Seconds take the rest of the string, so a longer tail such as milliseconds is kept.
        String second = compatDateTimeString.substring(12);
        return String.format("%s-%s-%s %s:%s:%s", year, month, day, hour, minute, second);
    }
	/**
	 * gets the start of the day after the given date.
	 * 
	 * @param givingDate the giving date.
	 * 
	 * @return the end date;
	 */
    public static Date getEndDate(Date givingDate) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(givingDate);
        setTimeZero(cal);
    	return DateUtil.addDay(cal.getTime(), 1);
    }
    
    /**
     * set hour, minute and second to zero with calendar instance.
     * 
     * @param cal the <code>Calendar</code> instance.
     */
    private static void setTimeZero(Calendar cal) {
        // The millisecond field is left as it was, so getEndDate keeps the given date's
        // milliseconds.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
    }
    
	/**
	 * Subtracts days from a date.
	 *
	 * @param date the date
     * @param amount the amount
	 *
	 * @return the date
	 */
	public static Date subtractDay(Date date, int amount) {
		return addDay(date, -amount);
	}

	/**
	 * Gets string of date from milliseconds.
	 *
	 * @param ms the milliseconds
	 *
	 * @return string of date
	 */
	public static String getDateStringFromMillis(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return formatDateString(cal.getTime());
	}

    public static Date millis2Date(long ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		return cal.getTime();
	}
    
	/**
     * 
     * 
     * @param birthday
     * the birthday
     * @return the age
     */
    public static int getAge(Date birthday) {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay  = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthday);
        int birthYear = cal.get(Calendar.YEAR);
        int birthMonth = cal.get(Calendar.MONTH);
        int birthDay  = cal.get(Calendar.DAY_OF_MONTH);
        
        // A birthday still ahead in the current year counts one year fewer. A 29 February birthday
        // counts as reached only once February is past in a non-leap year.
        return (((currentMonth > birthMonth) || ((currentMonth == birthMonth) && (currentDay >= birthDay))) 
                ? (currentYear - birthYear) : (currentYear - birthYear - 1));
    }
    
   /**
    * Gets the age.
    *  
    * @param birthday must like 1988-10-12, or like 19881012;
    * 
    * @return the age
    */
   public static int getAge(String birthday) {
        String pattern = PATTERN_DATE;
        // Exactly 8 characters selects the compact pattern. Any other length is parsed with
        // dashes.
        if (birthday.length() == 8) {
            pattern = PATTERN_COMPAT_DATE;
        }
        return getAge(parse(birthday, pattern));
    }
   
    /**
     * like 19881201 to get current age;
     * 
     * @param birthday
     * like 19881011
     * @return the age.
     */
    public static int getAgeFromCompatBirthday(String birthday) {
        return getAge(parse(birthday, PATTERN_COMPAT_DATE));
    }
   
    /**
     * Return the number of days in the month.
     * Be default, month begins with 1.
     * 
     * @param year
     *            the year
     * @param month
     *            the month
     * 
     * @return the days
     */
    public static int getDays(int year, int month) {
        // month is 1-based. Outside 1..12 a RuntimeException without a message is thrown.
        if (month < 1 || month > 12) {
            throw new RuntimeException();
        }
        int lenOfFeb = (isLeapYear(year) ? 29 : 28);
        switch (month) {
        case 2:
            return lenOfFeb;
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return 31;
        default: 
            return 30;
        }
    }
    
    
    /**
     * Check if it is a leap year.
     * 
     * @param year the year to be checked
     * 
     * @return true if it's a leap year, otherwise false.
     */
    public static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }
    
    /**
     * For test only
     * 
     * @param args
     * command
     */
    public static void main(String[] args) {
        // Both strings are parsed in the default zone, so the offset cancels. The result matches
        // SECOND_BETWEEN_Y2K_AND_Y1970 when the zone had the same offset at both instants.
        long mills = DateUtil.parse("20000101000000", PATTERN_COMPAT_DATETIME).getTime()
                    - DateUtil.parse("19700101000000", PATTERN_COMPAT_DATETIME).getTime();
        System.out.println("year 2000 & year 1970 between second="  + mills / 1000);
        
    }
    
}
