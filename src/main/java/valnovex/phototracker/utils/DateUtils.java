/*
 * Static helpers for converting between Date, Calendar, display strings, duration text, compact
 * storage keys and Unix seconds, and for date arithmetic such as week and month bounds and the
 * next occurrence of a recurring day. Display methods build a fresh formatter on each call, from
 * the default locale, an Android context or a locale string, and most of them return an empty
 * string for a null date. The recurrence helpers all feed into getNextDateMonthByMonthCount, which
 * uses beforeDate to compare dates by calendar day only. Unless a method takes a time zone ID, its
 * calendar fields are read in the device's default time zone.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.sanselan.util.Debug;

public class DateUtils {
    private static final String TAG = "DateUtils";
    /**
     * Pads each field to at least two digits, so 5 becomes "05". Larger values print in full, so
     * 125 hours becomes "125".
     */
    public static final String LEAD_ZEROS_TIME_FORMAT = "%02d";


    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * The result is Calendar's zero-based month, where January is 0, not 1.
     */
    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH);
    }

    public static int getDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uses the Android time format, which follows the user's 12- or 24-hour setting. A null date
     * or a null format gives an empty string.
     */
    public static String getTimeFormattedLocaleDefault(Date date, Context context) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        if(Utils.isNull(df))
            return StringUtils.EMPTY_STRING;
        else
            return df.format(date);
    }

    /**
     * Treats 0 as "no value", so a stored zero comes back as null instead of the epoch instant.
     */
    public static Date getDateNull(long time){
        if(time == 0)
            return null;
        return new Date(time);
    }

    public static String getTimeFormatted(Date millis, String timeZoneID){
        if(Utils.isNull(millis))
            return StringUtils.EMPTY_STRING;

        // The instant is split into fields in the zone given by timeZoneID, so the same Date
        // prints differently per zone. Java maps an unknown ID to GMT.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));
        c.setTime(millis);

        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        int seconds = c.get(Calendar.SECOND);
        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, seconds));
        return result.toString();
    }

    public static String getShortTimeFormatted(Date millis, String timeZoneID){
        if(Utils.isNull(millis))
            return StringUtils.EMPTY_STRING;

        // Same as getTimeFormatted but without seconds: 14:05:09 in the given zone gives "14:05".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));
        c.setTime(millis);

        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        return result.toString();
    }

    public static String getShortTimeFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        // If the Android time format throws, the fallback is a plain 24-hour "HH:mm" in the
        // default zone.
        try {
            DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
            return df.format(date);
        } catch (Exception ex){
            return getShortTimeSimpleFormatted(date);
        }
    }

    public static String getShortTimeSimpleFormatted(Date millis){
        if(Utils.isNull(millis))
            return StringUtils.EMPTY_STRING;

        // Reads hours and minutes in the default time zone and ignores seconds.
        Calendar c = Calendar.getInstance();
        c.setTime(millis);

        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        return result.toString();
    }

    public static String getDurationFormatted(long millis){
        // Keeps the hours field when it is non-zero.
        return getDurationFormatted(millis, false);
    }

    public static String getDurationFormatted(long millis, boolean hideHours){
        // Each field comes from truncating integer division. With 3,725,000 ms, hours = 1, minutes
        // = 62 % 60 = 2 and seconds = 3725 % 60 = 5, which gives "01:02:05".
        int hours = (int) (millis/(1000*60*60));
        int minutes = (int) (millis/(1000*60)) % 60;
        long seconds = ( (int) (millis/(1000)) % 60);

        StringBuilder result = new StringBuilder();
        // Zero hours are left out entirely, so 65,000 ms gives "01:05". With hideHours, 3,725,000
        // ms gives "02:05" and the hour is dropped without being folded into the minutes.
        if(hours!=0 && !hideHours) {
            result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
            result.append(":");
        }
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, seconds));
        return result.toString();
    }

    public static String getShortDurationFormatted(long millis){
        // Hours are always shown and seconds are dropped by truncation: 5,400,000 ms gives
        // "01:30", and 5,459,999 ms still gives "01:30".
        int hours = (int) (millis/(1000*60*60));
        int minutes = (int) (millis/(1000*60)) % 60;

        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        return result.toString();
    }

    public static String getShortDurationSecondsFormatted(long seconds){
        // Takes seconds, not milliseconds: 3,661 s gives hours 1 and minutes 61 % 60 = 1, which is
        // "01:01".
        int hours = (int) (seconds/(60*60));
        int minutes = (int) (seconds/(60)) % 60;

        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, hours));
        result.append(":");
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, minutes));
        return result.toString();
    }

    public static String getSecondsDurationFormatted(long millis){
        // Only the seconds within the current minute are kept: 125,000 ms gives "05".
        long seconds = ( (int) (millis/(1000)) % 60);

        StringBuilder result = new StringBuilder();
        result.append(String.format(Locale.getDefault(), LEAD_ZEROS_TIME_FORMAT, seconds));
        return result.toString();
    }

    public static String getDateFormatted(Date date) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        // The pattern is the two-digit day, full month name and four-digit year in the default
        // locale.
        SimpleDateFormat formatterOut = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        return formatterOut.format(date);
    }

    public static String getDateFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;

        try {
            // Uses the Android long date format for the context's locale. If it throws, the fixed
            // "dd MMMM yyyy" pattern is used instead.
            DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
            return df.format(date);
        } catch (Exception ex){
            return getDateFormatted(date);
        }
    }

    public static String getMonthFormatted(Date date) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        // "LLLL" is the stand-alone month name. In languages that inflect month names it differs
        // from the "MMMM" form used after a day number.
        SimpleDateFormat formatterOut = new SimpleDateFormat("LLLL", Locale.getDefault());
        return formatterOut.format(date);
    }

    public static String getMonthAndYearFormatted(Date date) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        SimpleDateFormat formatterOut = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        return formatterOut.format(date);
    }

    public static String getDateWithDayOfWeekFormatted(Date date) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;

        // Compares the date's year with the current year. A date in the current year shows only
        // the abbreviated month, and any other year appends the year.
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        SimpleDateFormat dayDF = new SimpleDateFormat("EEE, dd", Locale.getDefault());
        SimpleDateFormat monthDF = new SimpleDateFormat( ((today.get(Calendar.YEAR) == c.get(Calendar.YEAR)) ? "LLL" : "LLL yyyy"), Locale.getDefault());
        return org.apache.commons.lang3.StringUtils.capitalize(dayDF.format(date)) + StringUtils.ONE_SPACE_STRING
                + org.apache.commons.lang3.StringUtils.capitalize(monthDF.format(date));
    }

    // "21 May 2013"
    public static String getDateFormatted(Date date, String locale){
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        // The locale string is turned into a Locale by LocaleUtils, so the month name follows that
        // locale rather than the device's.
        SimpleDateFormat formatterOut = new SimpleDateFormat("dd MMMM yyyy", LocaleUtils.getLocaleFromString(locale));
        return formatterOut.format(date);
    }

    public static String getMonthFormatted(Date date, String locale) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;
        // Unlike getMonthFormatted(Date), this uses the "MMMM" form, not the stand-alone "LLLL"
        // form.
        SimpleDateFormat formatterOut = new SimpleDateFormat("MMMM yyyy", LocaleUtils.getLocaleFromString(locale)); // January 2012
        return formatterOut.format(date);
    }

    public static String getShortDateFormatted(Date date){
        try {
            if(Utils.isNull(date))
                return StringUtils.EMPTY_STRING;
            // Same pattern as the default in parseDate(String), so text from here parses back to
            // the same day at local midnight.
            SimpleDateFormat formatterOut = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            return formatterOut.format(date);
        } catch (Exception ex){
            Log.e(TAG, "getShortDateFormatted: " + ex.toString()  + "\n" + Debug.getStackTrace(ex));
            return StringUtils.EMPTY_STRING;
        }
    }

    public static String getShortDateFormattedLocale(Date date, Context context) {
        if(Utils.isNull(date))
            return StringUtils.EMPTY_STRING;

        try {
            // The Android short date format follows the user's locale and settings. If it throws,
            // the result falls back to "dd-MM-yyyy".
            DateFormat df = android.text.format.DateFormat.getDateFormat(context);
            return df.format(date);
        } catch (Exception ex){
            return getShortDateFormatted(date);
        }
    }

    public static Date parseDate(String date){
        // The default pattern matches getShortDateFormatted's output.
        return parseDate(date,"dd-MM-yyyy");
    }

    public static Date parseDate(String date, String format){
        if(Utils.isNull(date))
            return null;
        // A null input and a parse failure both return null. A failure is also logged.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return formatter.parse(date);
        } catch (ParseException ex){
            Log.e(TAG, "parseDate: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * A blank string or a null format returns null at once. The raiseException flag only controls
     * whether a ParseException is logged, and null is returned either way.
     */
    public static Date parseDate(String date, DateFormat format, boolean raiseException){
        if(StringUtils.isNullOrBlank(date) || Utils.isNull(format)) {
            return null;
        }
        try {
            return format.parse(date);
        }
        catch (ParseException ex){
            if(raiseException) {
                Log.e(TAG, "parseDate: " + ex.toString() + "\n" + Debug.getStackTrace(ex));
            }
            return null;
        }
    }

    public static String formatTime(long time)
    {
        // Uses a fixed US locale, so day and month names are English whatever the device locale
        // is.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static long getTimePart(Date date){
        if(Utils.isNull(date))
            return 0l;
        // The remainder is taken from the epoch milliseconds, so it counts from midnight UTC, not
        // from local midnight. A null date gives 0.
        return date.getTime() % (24*60*60*1000l);
    }

    public static long toUnixDate(Date date){
        // Integer division drops the millisecond part, so 1,999 ms becomes 1 second.
        return date.getTime()/1000l;
    }

    public static long toUnixDate(Long datetime){
        // The Long is unboxed, so a null argument throws a NullPointerException.
        return datetime/1000l;
    }

    public static Date fromUnixDate(long unixDate){
        return new Date(unixDate*1000l);
    }


    /**
     * Returns the first non-null argument in order. It returns null when there are no arguments or
     * all of them are null.
     */
    public static Date coalesce(Date... date){
        for(Date d: date){
            if(!Utils.isNull(d)) {
                return d;
            }
        }
        return null;
    }

    /*
     * SQL
     */
    private static SimpleDateFormat getDateSQLFormat(){
        // Each helper here builds a new instance per call, so no SimpleDateFormat, which is not
        // thread-safe, is shared between threads. The US locale keeps the digits ASCII, and the
        // fixed-width "yyyyMMdd" keys sort in the same order as the dates for four-digit years.
        return new SimpleDateFormat("yyyyMMdd", Locale.US); // only days
    }

    private static SimpleDateFormat getYearAndMonthSQLFormat(){
        return new SimpleDateFormat("yyyyMM", Locale.US);
    }

    private static SimpleDateFormat getYearSQLFormat(){
        return new SimpleDateFormat("yyyy", Locale.US);
    }

    public static String Date2SQL(Date date){
        try {
            // Any exception, including one from a null date, is logged, and the method returns an
            // empty string.
            return getDateSQLFormat().format(date);
        }
        catch (Exception ex){
            Log.e(TAG, "Date2SQL: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return StringUtils.EMPTY_STRING;
    }

    public static String Date2YearAndMonthSQL(Date date){
        // Gives a six-character year-and-month key such as "201906", so all days of a month share
        // one key.
        return getYearAndMonthSQLFormat().format(date);
    }

    public static String Date2YearSQL(Date date){
        return getYearSQLFormat().format(date);
    }

    public static Date SQL2Date(String sqlDate){
        if(Utils.isNull(sqlDate))
            return null;
        try {
            // Parses to local midnight of that day. A null or unparsable key gives null.
            return getDateSQLFormat().parse(sqlDate);
        }
        catch (ParseException ex){
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }

    /** Date format yyyy-MM-dd used for REST API dates */
    private static SimpleDateFormat getDateRestApiFormat() {
        // ISO-style "yyyy-MM-dd" in the US locale, so the output does not depend on the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static String getDateRestApiFormat(Date dt) {
        if (Utils.isNull(dt)) {
            return StringUtils.EMPTY_STRING;
        }
        // Null gives an empty string. Otherwise the result is a day-only string and the time of
        // day is dropped.
        return getDateRestApiFormat().format(dt);
    }

    // first day of week is Sunday = 1, monday = 2, ... saturday = 7.
    public static Date getWeekStartDate(Date date, Integer firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        // Steps back one day at a time until the weekday matches, keeping the time of day.
        // firstDayOfWeek must be one of Calendar's 1..7 weekday values for the loop to end. A date
        // that already falls on that weekday is returned unchanged.
        while(calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek){
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTime();
    }

    public static Date getWeekEndDate(Date date, Integer firstDayOfWeek) {
        Date weekStart = getWeekStartDate(date, firstDayOfWeek);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(weekStart);
        // The end is the sixth day after the week start at the same time of day, not the last
        // moment of that day.
        calendar.add(Calendar.DATE, 6);
        return calendar.getTime();
    }

    public static Date getMonthStartDate(Date date, Integer firstDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Sets the day of month to firstDay and keeps the time. A firstDay beyond the month's
        // length rolls into the next month under the lenient Calendar.
        calendar.set(Calendar.DAY_OF_MONTH, firstDay);
        return calendar.getTime();
    }

    public static Date getMonthEndDate(Date date, Integer firstDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, firstDay);
        // The end is day firstDay of the following month: with the 15th of March and firstDay 1,
        // the result is the 1st of April at the same time.
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }



    public static Date resetTimeToDateStart(Date date){
        if(Utils.isNull(date)) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Clears every field below the day, which gives local midnight. A null date returns null.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date resetTimeToDateEnd(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Moving to the next midnight and stepping back 1 ms gives 23:59:59.999 of the same day.
        // The date must not be null here.
        c.add(Calendar.DATE, 1);
        c.add(Calendar.MILLISECOND, -1);

        return c.getTime();
    }

    public static Date resetTimeToMonthStart(Date date){
        if(Utils.isNull(date)) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Setting the day to 1 and clearing the time gives local midnight on the first of the
        // month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static String[] getWeekdayTitles() {
        DateFormatSymbols symbols = new DateFormatSymbols();
        // The array from getWeekdays is indexed by Calendar's 1..7 constants, with index 0 unused.
        // Reading by constant gives seven names in order from Sunday to Saturday.
        String weekDays[] = symbols.getWeekdays();
        List<String> weekdays = new ArrayList<>();
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.SUNDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.MONDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.TUESDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.WEDNESDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.THURSDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.FRIDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.SATURDAY]));
        return weekdays.toArray(new String[0]);
    }

    public static String getTitleByMonth(Integer monthOfYear) {
        try {
            // monthOfYear is 1-based: 3 maps to index 2, the third title. Null or out-of-range
            // values fall back to the first title, and any exception gives an empty string.
            if(Utils.isNull(monthOfYear)) {
                return getMonthTitles()[0];
            }

            int actualIndex = monthOfYear - 1;
            if(actualIndex >= 0 && actualIndex < getMonthTitles().length) {
                return getMonthTitles()[monthOfYear - 1];
            }
            else {
                return getMonthTitles()[0];
            }
        } catch (Exception ex) {
            Log.e(TAG, "getTitleByMonth: " + ex.toString()  + "\n" + Debug.getStackTrace(ex));
            return "";
        }
    }

    public static String[] getMonthTitles() {
        SimpleDateFormat monthDF = new SimpleDateFormat("LLLL", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        // The day is moved to the first of the month before the month changes. Otherwise a current
        // day such as the 31st would roll over into the next month when set on a shorter month,
        // and that name would appear twice.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        List<String> result = new ArrayList<>();
        // Iterates from the calendar's minimum to its maximum month and collects one capitalized
        // stand-alone name per month.
        for(int i=cal.getActualMinimum(Calendar.MONTH); i<=cal.getActualMaximum(Calendar.MONTH); i++){
            cal.set(Calendar.MONTH, i);
            result.add(StringUtils.capitalize(monthDF.format(cal.getTime())));
        }
        return result.toArray(new String[0]);
    }

    public static String[] getWeekdayTitlesForFirstDay(){
        DateFormatSymbols symbols = new DateFormatSymbols();
        String weekDays[] = symbols.getWeekdays();
        List<String> weekdays = new ArrayList<>();
        // Holds just two names, so index 0 is Sunday and index 1 is Monday.
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.SUNDAY]));
        weekdays.add(StringUtils.capitalize(weekDays[Calendar.MONDAY]));
        return weekdays.toArray(new String[0]);
    }

    // index 1..7
    public static String getWeekdayTitleByIndex(Integer index){
        if(Utils.isNull(index))
            return StringUtils.EMPTY_STRING;
        String[] titles = getWeekdayTitles();
        // Index 1 maps to Sunday and 7 to Saturday. Null gives an empty string, and any other
        // out-of-range value, such as 0 or 8, gives titles[1], which is Monday.
        int index0 = index - 1;
        if(index0 >= 0 && index0 < titles.length)
            return titles[index0];
        else
            return titles[1];
    }

    public static Date getNextDateWeek(Date baseDate, int dayOfWeekRequest){
        Calendar cToday = Calendar.getInstance();
        cToday.setTime(baseDate);

        // Checks the base day first and then up to six following days, keeping the time of day.
        // With a Wednesday base and 6 (Friday) requested, the result is two days later. If no day
        // matches, the result is the base plus seven days.
        for(int i=0; i<7; i++){
            if(cToday.get(Calendar.DAY_OF_WEEK) == dayOfWeekRequest){
                return cToday.getTime();
            }

            cToday.add(Calendar.DAY_OF_WEEK, 1);
        }
        return cToday.getTime();
    }

    public static Date getNextDateTwoWeeks(Date baseDate, int dayOfWeekRequest){
        Calendar cToday = Calendar.getInstance();
        cToday.setTime(baseDate);
        // Jumping seven days before searching puts the result seven to thirteen days after the
        // base.
        cToday.add(Calendar.DAY_OF_WEEK, 7);
        return getNextDateWeek(cToday.getTime(), dayOfWeekRequest);
    }

    public static Date getNextDate4Weeks(Date baseDate, int dayOfWeekRequest){
        Calendar cToday = Calendar.getInstance();
        cToday.setTime(baseDate);
        // The 21-day jump puts the result 21 to 27 days after the base.
        cToday.add(Calendar.DAY_OF_WEEK, 3*7);
        return getNextDateWeek(cToday.getTime(), dayOfWeekRequest);
    }

    public static Date getNextDateMonth(Date baseDate, int dayOfMonthRequest){
        // Passing -1 keeps the base month. Because of it, the search restarts from the base date
        // whenever the candidate in the base month has already passed.
        return getNextDateMonthByMonthCount(baseDate, -1, dayOfMonthRequest, 1);
    }

    public static Date getNextDateTwoMonths(Date baseDate, int monthOfYearRequest, int dayOfMonthRequest) {
        return getNextDateMonthByMonthCount(baseDate, monthOfYearRequest, dayOfMonthRequest, 2);
    }

    public static Date getNextDateQuarter(Date baseDate, int monthOfYearRequest, int dayOfMonthRequest) {
        return getNextDateMonthByMonthCount(baseDate, monthOfYearRequest, dayOfMonthRequest, 3);
    }

    public static Date getNextDateHalfYear(Date baseDate, int monthOfYearRequest, int dayOfMonthRequest){
        return getNextDateMonthByMonthCount(baseDate, monthOfYearRequest, dayOfMonthRequest, 6);
    }

    public static Date getNextDateYear(Date baseDate, int monthOfYearRequest, int dayOfMonthRequest){
        return getNextDateMonthByMonthCount(baseDate, monthOfYearRequest, dayOfMonthRequest, 12);
    }

    private static Date getNextDateMonthByMonthCount(Date baseDate,
                                                     int monthOfYearRequest,
                                                     int dayOfMonth,
                                                     int monthCountStep){
        // today keeps the base date for comparisons, and cToday is moved to the candidate. Both
        // start from the same instant, so a candidate on the base's own day has exactly the base's
        // time.
        final Calendar today = Calendar.getInstance();
        today.setTime(baseDate);
        Calendar cToday = Calendar.getInstance();
        cToday.setTime(baseDate);
        // month of year is 1-based; values below 1 keep the base month
        if(monthOfYearRequest - 1 >= 0)
            cToday.set(Calendar.MONTH, monthOfYearRequest-1);
        // The requested day is clamped to the month's length: 31 becomes 28 or 29 in February and
        // 30 in April.
        int requestedDay = Math.min(dayOfMonth, cToday.getActualMaximum(Calendar.DAY_OF_MONTH));
        cToday.set(Calendar.DAY_OF_MONTH, requestedDay);

        // A candidate after the base day is returned. A candidate on the base day is also
        // returned, because it equals the base to the millisecond. Only an earlier candidate goes
        // on to the search loop.
        if(!beforeDate(today, cToday)) {
            if(today.getTime().equals(cToday.getTime()))
                return cToday.getTime();
        }
        else {
            return cToday.getTime();
        }

        // When no month was requested, stepping starts from the base month. A requested month
        // keeps stepping from that month, so a quarter anchored on February moves through
        // February, May, August and so on.
        if(monthOfYearRequest==-1){
            cToday.setTime(baseDate);
        }

        while(true){
            cToday.set(Calendar.DAY_OF_MONTH, cToday.getActualMinimum(Calendar.DAY_OF_MONTH)); // reset day on first day
            cToday.add(Calendar.MONTH, monthCountStep); // next period
            // The day is clamped again in every period. Example: base 20 March, day 10, step 1.
            // The candidate 10 March is earlier, so the loop gives 1 April and then 10 April,
            // which is after the base and ends the loop.
            requestedDay = Math.min(dayOfMonth, cToday.getActualMaximum(Calendar.DAY_OF_MONTH));
            cToday.set(Calendar.DAY_OF_MONTH, requestedDay);
            if(beforeDate(today, cToday)) {
                break;
            }
        }

        return cToday.getTime();
    }

    public static String getTimeStampFormatted(Date date){
        // Joins the "dd MMMM yyyy" date and a default-zone "HH:mm" time with one space. A null
        // date gives a single space.
        return String.format("%s %s", getDateFormatted(date), getShortTimeFormatted(date, TimeZone.getDefault().getID()));
    }

    public static String getTimeStampFormattedLocale(Date date, Context context){
        return String.format("%s %s", getDateFormattedLocale(date, context), getShortTimeFormatted(date, TimeZone.getDefault().getID()));
    }

    public static String getWeekDayTitle(Date date){

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // Short weekday names are indexed by Calendar's 1..7 DAY_OF_WEEK value, so the field can
        // index the array directly.
        String[] sdaysOfWeek = symbols.getShortWeekdays();

        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.setTime(date);
        return StringUtils.capitalize(sdaysOfWeek[c.get(Calendar.DAY_OF_WEEK)]);
    }

    public static boolean isSameMonth(Calendar date1, Calendar date2){

        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;
        // A month matches only when the era, the year and the month all match, so the same month
        // in another year gives false.
        return isSameYear(date1, date2) && (date1.get(Calendar.MONTH)==date2.get(Calendar.MONTH));
    }

    public static boolean isSameMonth(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameMonth(cal1, cal2);
    }

    public static boolean isSameYear(Calendar date1, Calendar date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;
        // Era is compared as well as year, so years with the same number in different eras do not
        // match.
        return (date1.get(Calendar.ERA) == date2.get(Calendar.ERA)
                && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR));
    }

    public static boolean isSameYear(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameYear(cal1, cal2);
    }

    public static boolean isToday(Calendar date){
        return isSameDate(date, Calendar.getInstance());
    }

    public static boolean isSameDate(Calendar date1, Calendar date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;
        // Compares era, year and day of year, which ignores the time of day. A null argument gives
        // false.
        return (date1.get(Calendar.ERA) == date2.get(Calendar.ERA)
               && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
                && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR));
    }

    public static boolean isSameDate(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameDate(cal1, cal2);
    }

    public static boolean isSameMonthDay(Calendar date1, Calendar date2){

        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        // Only the day of month is compared, so the 5th of January and the 5th of March match.
        return
                date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameMonthDay(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        Calendar cal1 = Calendar.getInstance(Locale.getDefault());
        Calendar cal2 = Calendar.getInstance(Locale.getDefault());
        cal1.setTime(date1);
        cal2.setTime(date2);
        return isSameMonthDay(cal1, cal2);
    }

    public static int getTotalWeeks(Calendar cal) {
        if(Utils.isNull(cal))
            return 0;
        // The number of week rows the month spans. It depends on the calendar's first day of week
        // and minimal-days settings.
        return cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    public static int compareTime(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return 0;
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // Copying date2's day, month and year onto cal1 leaves only the time of day different, so
        // the comparison measures the time alone. A null argument gives 0, the same as equal.
        cal1.set(Calendar.DAY_OF_MONTH, cal2.get(Calendar.DAY_OF_MONTH));
        cal1.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
        cal1.set(Calendar.YEAR, cal2.get(Calendar.YEAR));
        return Long.compare(cal1.getTimeInMillis(), cal2.getTimeInMillis());
    }

    /**
     * Count days between two dates.
     * @param recentDate later date
     * @param oldDate earlier date
     * @return amount of days
     */
    public static long daysBetween(Date recentDate, Date oldDate){
        if(Utils.isNull(recentDate) || Utils.isNull(oldDate))
            return 0;
        Date dRecent = DateUtils.resetTimeToDateStart(recentDate);
        Date dOld = DateUtils.resetTimeToDateStart(oldDate);
        if(Utils.isNull(dRecent) || Utils.isNull(dOld))
            return 0;
        long diff = dRecent.getTime() - dOld.getTime();
        // Both days are moved to midnight first. Rounding then absorbs days of 23 or 25 hours, so
        // 18:00 on the 10th against 09:00 on the 8th gives 2. Swapping the arguments gives a
        // negative count.
        return Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
    }

    public static long monthsBetween(Date startDate, Date endDate){
        if(Utils.isNull(startDate) || Utils.isNull(endDate))
            return 0;

        Calendar c1 = Calendar.getInstance();
        c1.setTime(startDate);
        // Turns each date into a running month index, year times 12 plus month. January of year Y
        // to March of Y+1 gives 14, and the last day of one month to the first of the next gives
        // 1.
        int moStart = ((c1.get(Calendar.YEAR)-1) * 12) + c1.get(Calendar.MONTH);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(endDate);
        int moEnd = ((c2.get(Calendar.YEAR)-1) * 12) + c2.get(Calendar.MONTH);
        return moEnd - moStart;
    }

    /*
     * Format date from FNS ru to another format
     */
    public static Date parseDateFromFNS_RU(String date_tm) {
        // DateFormat.parse reads only as much text as the pattern needs, so a value with a
        // trailing time part still parses, to local midnight of that date.
        return parseDate(date_tm, "yyyy-MM-dd");
    }

    /**
     * Formats with minutes and no seconds or zone, using the default locale.
     */
    public static String formatDateToFNS_RU(Date date) {
        // 2019-06-04T15:24
        return getDateFormattedLocaleDefault(date, "yyyy-MM-dd'T'HH:mm");
    }

    /**
     * Failures return null and are logged by parseDate.
     */
    public static Date parseDateFromFNS_UA(String date_tm){
        //20190731144200
        return parseDate(date_tm, "yyyyMMddHHmmss");
    }

    public static String getMiddleDateFormattedLocaleDefault(Date date){
        // "d" prints the day without a leading zero and "MMMM" prints the full month name, with no
        // year.
        return getDateFormattedLocaleDefault(date, "d MMMM");
    }

    public static String getMiddleSmallDateFormattedLocaleDefault(Date date){
        return getDateFormattedLocaleDefault(date, "d MMM");
    }

    private static String getDateFormattedLocaleDefault(Date date, String format) {
        try {
            if(Utils.isNull(date))
                return StringUtils.EMPTY_STRING;
            // If building or using the formatter throws, for example on a bad pattern, the error
            // is logged and "dd-MM-yyyy" output is returned instead.
            SimpleDateFormat formatterOut = new SimpleDateFormat(format, Locale.getDefault());
            return formatterOut.format(date);
        } catch (Exception ex) {
            Log.e(TAG, "getDateFormattedLocaleDefault: " + ex.toString()  + "\n" + Debug.getStackTrace(ex));
            return getShortDateFormatted(date);
        }
    }


    public static boolean beforeDate(Calendar date1, Calendar date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;
        boolean result = false;
        int y1 = date1.get(Calendar.YEAR);
        int m1 = date1.get(Calendar.MONTH);
        int d1 = date1.get(Calendar.DAY_OF_MONTH);
        int y2 = date2.get(Calendar.YEAR);
        int m2 = date2.get(Calendar.MONTH);
        int d2 = date2.get(Calendar.DAY_OF_MONTH);

        // True only when date1's calendar day is strictly earlier than date2's, judged by year,
        // then month, then day. The time of day is ignored, so the same day gives false. Era is
        // not compared.
        if(y1 < y2) {
            result = true; // y1 < y2
        }
        else if(y1 > y2) {
            result = false;
        }
        else {
            if(m1 > m2) {
                result = false;
            }
            else if(m1 < m2) {
                result = true;
            }
            else {
                if(d1 < d2) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean beforeDate(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        // Both Dates are read as calendar days in the default time zone.
        return beforeDate(cal1, cal2);
    }

    public static boolean beforeDateTime(Date date1, Date date2){
        if(Utils.isNull(date1) || Utils.isNull(date2))
            return false;

        // Moving both dates to the end of their days settles the case where the days differ. Only
        // dates on the same day go on to the time comparison.
        if(resetTimeToDateEnd(date1).before(resetTimeToDateEnd(date2))) {
            return true;
        }
        else if(resetTimeToDateEnd(date1).after(resetTimeToDateEnd(date2))) {
            return false;
        }
        else {
            // same day: compare hours, minutes and seconds
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(date1);
            c2.setTime(date2);
            int h1 = c1.get(Calendar.HOUR_OF_DAY);
            int n1 = c1.get(Calendar.MINUTE);
            int s1 = c1.get(Calendar.SECOND);
            int h2 = c2.get(Calendar.HOUR_OF_DAY);
            int n2 = c2.get(Calendar.MINUTE);
            int s2 = c2.get(Calendar.SECOND);

            // Compares hour, then minute, then second. Milliseconds are ignored, so times equal to
            // the second give false.
            if(h1 < h2) {
                return true;
            }
            else if(h1 > h2) {
                return false;
            }
            else {
                if(n1 > n2) {
                    return false;
                }
                else if(n1 < n2) {
                    return true;
                }
                else {
                    if(s1 < s2) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static boolean isWeekendDate(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return isWeekendDate(c);
    }

    public static boolean isWeekendDate(Calendar cal){
        if(Utils.isNull(cal))
            return false;
        // Saturday and Sunday count as the weekend whatever the locale's week settings are.
        return (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
    }

    public static Date min(final Date date1, final Date date2) {
        // Neither argument may be null. When the times are equal, min returns date2.
        return (date1.getTime() >= date2.getTime()) ? date2 : date1;
    }

    public static Date max(final Date date1, final Date date2) {
        // When the times are equal, max also returns date2.
        return (date1.getTime() <= date2.getTime()) ? date2 : date1;
    }

    public static Date addDays(Date date, int days){
        try {
            if(Utils.isNull(date))
                return null;

            // Commons Lang returns a new Date and leaves the argument unchanged. A negative count
            // moves the date backward.
            Date result = org.apache.commons.lang3.time.DateUtils.addDays(date, days);

            return result;
        } catch (Exception | NoClassDefFoundError ex){
            Log.e(TAG, "addDays: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }
}
