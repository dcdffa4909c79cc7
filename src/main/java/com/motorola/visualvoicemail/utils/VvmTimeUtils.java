/*
 * Formats durations, timestamps and dates for display, and parses the app's yyyyMMddHHmmss
 * strings. There are two kinds of timestamp here. Some methods wrap epoch milliseconds in a Date
 * directly, while convertToLocaleTime and formattedDate read the number's decimal digits as a
 * yyyyMMddHHmmss value in UTC through getUtcTimeObject. Display formats come from the device's
 * date and time settings through the application instance, so the output follows the locale and
 * the 12/24-hour choice. Each SimpleDateFormat here is created inside the call that uses it.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.ui.VvmApplication;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VvmTimeUtils {

    private static DateFormat dateFormatter, timeFormatter;
    private static WeakReference<Context> sLastContext;
    public static final String TAG = "VvmTimeUtils";
    private static final int TWENTY_HOUR_OFFSET = 1200;

    /**
     * Takes milliseconds and pads seconds to two digits. For example, 125000 gives m = 2 and s =
     * 5, which becomes "2:05".
     */
    public static String millisToMinSecStr_player(int duration) {
        int s = (int) (duration % 60000 / 1000);
        int m = (int) (duration / 60000);

        return String.valueOf(m) + ":" + ((s <= 9) ? "0" : "") + String.valueOf(s);
    }

    /**
     * Takes whole seconds and picks the singular or plural unit string for each part. For example,
     * 61 gives "1" with the min string, then "1" with the sec string.
     */
    public static String secsToMinSecStr(long duration, Context ctx) {
        long s = duration % 60;
        long m = duration / 60;

        String str = String.valueOf(m);
        if(m == 1)
            str += " " + ctx.getString(R.string.min);
        else
            str += " " + ctx.getString(R.string.mins);

        str += " " + String.valueOf(s);
        if(s == 1)
            str += " " + ctx.getString(R.string.sec);
        else
            str += " " + ctx.getString(R.string.secs);

        return str;
    }

    /**
     * @param timeStamp
     * @return local time stamp
     * @throws Throwable
     */
    public static String convertToLocaleTime(long timeStamp) throws Throwable {

        // The short date format takes the system default zone, while the time format below keeps
        // the zone it was created with. The parsed instant comes from getUtcTimeObject, so
        // timeStamp must be a number whose digits form yyyyMMddHHmmss.
        DateFormat shortDateFormat = android.text.format.DateFormat.getDateFormat(VvmApplication.getInstance());

        Date now = getUtcTimeObject(timeStamp);

        // Update with current system time zone
        shortDateFormat.setTimeZone(TimeZone.getDefault());
        String formatedTime = android.text.format.DateFormat.getTimeFormat(VvmApplication.getInstance()).format(now);
        String formatedDate = shortDateFormat.format(now);

        String formattedTimestamp = formatedDate + " " + formatedTime;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Time in Local Time zone time stamp" + formattedTimestamp);
        }

        return formattedTimestamp;

    }

    /**
     * Treats the argument as epoch milliseconds. It compares the year and day of year in the
     * default calendar, so a message from the same day of a different year is not today.
     */
    public static boolean isItToday(long utcTimeStamp) throws Throwable {
        Date now = new Date(utcTimeStamp);
        Calendar c_now = Calendar.getInstance();
        Calendar c_msgTimeObj = Calendar.getInstance();
        c_msgTimeObj.setTime(now);
        if (c_msgTimeObj.get(Calendar.YEAR) == c_now.get(Calendar.YEAR)
                && c_msgTimeObj.get(Calendar.DAY_OF_YEAR) == c_now.get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }
    }


    public static String getLongDate(Context ctx, long utcTimestamp) throws Throwable {
        Date now = new Date(utcTimestamp);
        return android.text.format.DateFormat.getLongDateFormat(VvmApplication.getInstance()).format(now);
    }

    public static String getLongTime(Context ctx, long utcTimestamp) throws Throwable {
        Date now = new Date(utcTimestamp);
        return android.text.format.DateFormat.getTimeFormat(VvmApplication.getInstance()).format(now);
    }

    /**
     * Takes epoch milliseconds. For another year, the result is the date with year plus the time.
     * For today, it is the time alone. For another day this year, it is the date without year,
     * then a comma, then the time.
     */
    public static String getLongDateTime(Context ctx, long utcTimeStamp) throws Throwable {
        String formatedDate;
        String formatedTime;
        Date now = new Date(utcTimeStamp);
        Calendar c_now = Calendar.getInstance();
        Calendar c_msgTimeObj = Calendar.getInstance();
        c_msgTimeObj.setTime(now);
        formatedTime = android.text.format.DateFormat.getTimeFormat(VvmApplication.getInstance()).format(now);
        if (c_msgTimeObj.get(Calendar.YEAR) != c_now.get(Calendar.YEAR)) {
            formatedDate = DateUtils.formatDateTime(ctx, c_msgTimeObj.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE);
        } else if (c_msgTimeObj.get(Calendar.DAY_OF_YEAR) == c_now.get(Calendar.DAY_OF_YEAR)) {
            formatedDate = null;
        } else {
            formatedDate = String.format("%s,", DateUtils.formatDateTime(ctx, c_msgTimeObj.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        }
        if (formatedDate != null) {
            formatedTime = formatedDate +" " +formatedTime;
        }
        return formatedTime;
    }

    /**
     * Returns "Unknown" when convertToLocaleTime throws for any reason, such as digits that do not
     * parse as yyyyMMddHHmmss.
     */
    public static String getLocalTime(long timeStamp) {
        String localTime = "Unknown";
        try {
            localTime = convertToLocaleTime(timeStamp);
        } catch (java.text.ParseException e1) {
            e1.printStackTrace();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }

        return localTime;
    }

    /**
     * @param updatedTime
     * @return formatted Time
     * @throws ParseException
     */
    public static String formattedTime(String updatedTime) throws ParseException {
        if (TextUtils.isEmpty(updatedTime)) {
            return "";
        }
        // No time zone is set, so the string is read in the default zone and shown as the
        // device-format time only.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date oD = sdf.parse(updatedTime);

        String formattedTime = android.text.format.DateFormat.getTimeFormat(VvmApplication.getInstance()).format(oD);

        return formattedTime;
    }

    /**
     * @param updatedTime
     * @return formatted Date (short)
     * @throws ParseException
     */
    public static String formattedDate(String updatedTime) throws ParseException {
        if (TextUtils.isEmpty(updatedTime)) {
            return "";
        }

        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        // Long.parseLong throws NumberFormatException on non-digits. The digits are then read as a
        // UTC yyyyMMddHHmmss value and shown as an abbreviated month and day without the year.
        Date dateObject = getUtcTimeObject(Long.parseLong(updatedTime));
        Calendar updatedTimeDate = Calendar.getInstance();
        updatedTimeDate.setTime(dateObject);

        Context ctx = VvmApplication.getInstance().getApplicationContext();
        String formattedDate = DateUtils.formatDateTime(ctx, updatedTimeDate.getTimeInMillis(), flags);

        return formattedDate;
    }

    public static String getDateFromTimeStamp(String timeStamp) {

        // Keeps the yyyyMMdd prefix and passes null through. A non-null string shorter than eight
        // characters throws.
        return timeStamp == null ? null : timeStamp.subSequence(0, 8).toString();
    }

    public static String currentDate() {
        // The yyyyMMdd part of the current local time.
        return currentTime().subSequence(0, 8).toString();
    }

    /**
     * Returns the current local time formatted as yyyyMMddHHmmss.
     */
    public static String currentTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        return sdf.format(cal.getTime());
    }

    public static Date getUtcTimeObject(long utcTimeStamp) throws ParseException {
        // The decimal digits of the long become the string to parse, so the value has to look like
        // yyyyMMddHHmmss and not like epoch milliseconds.
        String s_timstamp = Long.toString(utcTimeStamp);

        return getUtcTimeObject(s_timstamp);
    }

    /**
     * @param UTCtimeStr
     * @return Date object
     * @throws ParseException
     */
    public static Date getUtcTimeObject(String UTCtimeStr) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Parsing in UTC makes the result independent of the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.parse(UTCtimeStr);
    }

    public static String convertUtcToText(long utcTimeStamp, String requiredFormat, String timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(requiredFormat);

        // When timeZone is null, the formatter keeps the default zone.
        if (timeZone != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return sdf.format(new Date(utcTimeStamp));
    }
}
