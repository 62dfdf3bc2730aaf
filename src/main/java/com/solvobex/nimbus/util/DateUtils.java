/*
 * Provides calendar and date helpers: it tests a Calendar against the current day, week and month,
 * moves a Calendar in place to the start or end of a day, a Monday-based week or a month, and
 * formats dates. Formatting follows the build's month-first or day-first setting and the device's
 * 12/24-hour choice. getPeriodBounds and countPeriodsAgo combine the in-place movers with the
 * private week and month counters to turn a Calendar and a chart time period into a date range or
 * a distance from now. One shared value, the last refresh time, is kept in an AtomicLong.
 */
package com.solvobex.nimbus.util;

import android.content.res.Resources;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.timeline.charts.NimbusChartView;

import org.joda.time.Days;
import org.joda.time.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DateUtils
{
    /**
     * Public patterns are built once in the static block below: month-first when the build uses US
     * time format, day-first otherwise.
     */
    public static final String dateAtTimeFormat;
    public static final String shortDayFormat;
    public static final String inboxTimeFormat;

    private static final String shortDatePattern;
    private static final String dateTimeFormat;
    private static final String dateTime24Format;
    private static final String dayTimeFormat12;
    private static final String dayTimeFormat24;


    /**
     * Runs once when the class loads and picks every pattern from BuildConfigProperties, so the
     * first touch of DateUtils also reads a string resource through Nimbus.getResourceString for
     * inboxTimeFormat.
     */
    static
    {
        shortDatePattern = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "MM/dd"
                : "dd/MM";
        dateTimeFormat = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "MM/dd/yy, h:mm a"
                : "dd/MM/yy, h:mm a";
        dateTime24Format = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "MM/dd/yy, kk:mm"
                : "dd/MM/yy, kk:mm";

        dateAtTimeFormat = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "MMM d 'at' k:mm"
                : "d MMM 'at' k:mm";

        shortDayFormat = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "EEE, MMM d"
                : "EEE, d MMM";

        dayTimeFormat12 = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "EEE, MMM d, h:mm a"
                : "EEE, d MMM, h:mm a";

        dayTimeFormat24 = BuildConfigProperties.getInstance().usesUsTimeFormat()
                ? "EEE, MMM d, k:mm"
                : "EEE, d MMM, k:mm";

        inboxTimeFormat = Nimbus.getResourceString(
                BuildConfigProperties.getInstance().usesUsTimeFormat()
                        ? R.string.inbox_time_format_us
                        : R.string.inbox_time_format_o
        );
    }

    /**
     * Compares year and day-of-year, each read in its own calendar's time zone, so any two times
     * on the same date match; day-of-year alone would also match the same date in different years.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2)
    {
        boolean theSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        return theSameYear && sameDay;
    }

    public static boolean isToday(Calendar cal)
    {
        return isSameDay(cal, Calendar.getInstance());
    }

    public static boolean isYesterday(Calendar cal)
    {
        // add on DAY_OF_YEAR carries into the year field, so on 1 January this gives 31 December
        // of the year before.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(cal, yesterday);
    }

    /**
     * True when cal has the same year and week number as now, or when today is Sunday and cal is
     * in the previous week number, so Sunday counts with the week before it. Example: today is
     * Sunday of week 12 and cal is a Wednesday in week 11 of the same year, giving true; if today
     * were Monday of week 12 the same cal gives false. Week numbers follow the default locale's
     * Calendar rules.
     */
    public static boolean isInCurrentWeek(Calendar cal)
    {
        Calendar now = Calendar.getInstance();
        boolean isInThisCalendarYear = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        boolean isNextWeek = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                                && cal.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR);
        isNextWeek = isNextWeek || (now.get(Calendar.WEEK_OF_YEAR) == cal.get(Calendar.WEEK_OF_YEAR) + 1
                                   && now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return isInThisCalendarYear && isNextWeek;
    }

    /**
     * Only year and month are compared, so any day of the current month counts, past or future.
     */
    public static boolean isSameMonth(Calendar cal)
    {
        Calendar now = Calendar.getInstance();
        boolean isInThisCalendarYear = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
        boolean isInThisCalendarMonth = cal.get(Calendar.MONTH) == now.get(Calendar.MONTH);
        return isInThisCalendarYear && isInThisCalendarMonth;
    }

    /**
     * The full weekday name goes before the short day-month pattern, for example "EEEE MM/dd" in
     * US builds.
     */
    public static String formatWeekday(Calendar calendar)
    {
        return DateFormat.format("EEEE " + shortDatePattern, calendar).toString();
    }

    public static String formatShortDate(Calendar calendar)
    {
        return DateFormat.format(shortDatePattern, calendar).toString();
    }

    public static String formatMonthYear(Calendar calendar)
    {
        return DateFormat.format("MMMM yyyy", calendar).toString();
    }

    /**
     * Suffixes come from the ordinal_indicators array, indexed by the last digit, so the array
     * needs at least ten entries, and number must not be negative because a negative remainder
     * would be used as the index.
     */
    public static String withOrdinalSuffix(int number)
    {
        Resources res = Nimbus.getInstance().getResources();
        String[] suffixes = res.getStringArray(R.array.ordinal_indicators);

        // Numbers ending in 11, 12 or 13 take suffixes[0] whatever their last digit: 112 gives 112
        // + suffixes[0], while 22 gives 22 + suffixes[2].
        int modulo = number % 100;
        switch (modulo)
        {
            case 11:
            case 12:
            case 13:
                //special case
                return number + suffixes[0];
        }

        return number + suffixes[number % 10];
    }

    /**
     * Counts weeks from relativeTo to now by mapping each to year * 52 + week number and
     * subtracting. A week 1 that falls in December uses the next year's numbering, so it is
     * treated as week 52; for relativeTo this also sets adjustedWeek, which moves today's week
     * back by one. Example: relativeTo on 31 December of year Y, in week 1, gives Y*52+52; today
     * in week 2 of Y+1 gives (Y+1)*52+1, a difference of 1.
     */
    private static int weeksBetween(Calendar relativeTo)
    {
        Calendar today = Calendar.getInstance();

        int week = relativeTo.get(Calendar.WEEK_OF_YEAR);
        int adjustedWeek = 0;
        if (week == 1 && relativeTo.get(Calendar.MONTH) == Calendar.DECEMBER)
        {
            adjustedWeek = 1;
            week = 52;
        }

        int weeks1 = relativeTo.get(Calendar.YEAR) * 52 + week;

        int currentWeek = today.get(Calendar.WEEK_OF_YEAR);
        if (currentWeek == 1 && today.get(Calendar.MONTH) == Calendar.DECEMBER)
        {
            currentWeek = 52;
        }

        int weeks2 = today.get(Calendar.YEAR) * 52 + (currentWeek - adjustedWeek);

        int diff = weeks2 - weeks1;

        // When today is Sunday the count grows by one. Example: relativeTo in week 10 and today a
        // Tuesday in week 12 of the same year gives 2; a Sunday in week 12 would give 3.
        if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
        {
            diff++;
        }

        return diff;
    }

    /**
     * Month difference via year * 12 + month, ignoring the day: relativeTo in November of year Y
     * (month 10) and today in February of Y+1 (month 1) gives 12 + 1 - 10 = 3.
     */
    private static int monthsBetween(Calendar relativeTo)
    {
        Calendar today = Calendar.getInstance();

        int months1 = relativeTo.get(Calendar.YEAR) * 12 + relativeTo.get(Calendar.MONTH);
        int months2 = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);

        return months2 - months1;
    }

    /**
     * Mutates and returns the same Calendar by setting hour, minute, second and millisecond to
     * their lowest values. A caller that must keep the original has to pass a clone, as
     * getPeriodBounds does.
     */
    public static Calendar toStartOfDay(Calendar source)
    {
        source.set(Calendar.HOUR_OF_DAY, source.getActualMinimum(Calendar.HOUR_OF_DAY));
        source.set(Calendar.MINUTE, source.getActualMinimum(Calendar.MINUTE));
        source.set(Calendar.SECOND, source.getActualMinimum(Calendar.SECOND));
        source.set(Calendar.MILLISECOND, source.getActualMinimum(Calendar.MILLISECOND));

        return source;
    }

    /**
     * Works in place like toStartOfDay but uses each field's highest value, leaving the last
     * millisecond of that day, 23:59:59.999.
     */
    public static Calendar toEndOfDay(Calendar source)
    {
        source.set(Calendar.HOUR_OF_DAY, source.getActualMaximum(Calendar.HOUR_OF_DAY));
        source.set(Calendar.MINUTE, source.getActualMaximum(Calendar.MINUTE));
        source.set(Calendar.SECOND, source.getActualMaximum(Calendar.SECOND));
        source.set(Calendar.MILLISECOND, source.getActualMaximum(Calendar.MILLISECOND));

        return source;
    }

    /**
     * Moves back to Monday of the same week. DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so
     * after subtracting one Monday is 1 and Sunday is remapped to 7. Example: Wednesday (4)
     * becomes 3 and adds -2 days; Sunday becomes 7 and adds -6, reaching the Monday before it.
     */
    public static Calendar toStartOfWeek(Calendar source)
    {
        int currentDay = source.get(Calendar.DAY_OF_WEEK);
        currentDay = currentDay - 1; // Calendar.SUNDAY is 1
        if (currentDay == 0) currentDay = 7;
        source.add(Calendar.DAY_OF_YEAR, 1 - currentDay);

        toStartOfDay(source);

        return source;
    }

    /**
     * Moves forward to the Sunday that ends the same Monday-based week: a Wednesday (3 after
     * remapping) adds 4 days, and a Sunday adds 0.
     */
    public static Calendar toEndOfWeek(Calendar source)
    {
        int currentDay = source.get(Calendar.DAY_OF_WEEK);
        currentDay = currentDay - 1; // Calendar.SUNDAY is 1
        if (currentDay == 0) currentDay = 7;
        source.add(Calendar.DAY_OF_YEAR, 7 - currentDay);

        toEndOfDay(source);

        return source;
    }

    public static Calendar toStartOfMonth(Calendar source)
    {
        // Take the first of the month
        int date = source.get(Calendar.DAY_OF_MONTH);
        // roll changes only the day field and never carries into the month, so day 15 rolled by
        // -14 lands on the 1st of the same month.
        source.roll(Calendar.DAY_OF_MONTH, -date + 1);

        toStartOfDay(source);
        return source;
    }

    public static Calendar toEndOfMonth(Calendar source)
    {
        // move to the last day of the month
        int lastDay = source.getActualMaximum(Calendar.DAY_OF_MONTH);
        // getActualMaximum gives the real length of that month, for example 29 for February in a
        // leap year and 30 for April.
        source.set(Calendar.DAY_OF_MONTH, lastDay);

        toEndOfDay(source);
        return source;
    }

    /**
     * Returns {start, end} of the day, week or month that contains calendar, working on a clone so
     * the caller's Calendar stays unchanged. Each case moves the clone to the start and reads it,
     * then moves the same clone on to the end, which is still inside the same period.
     */
    public static Date[] getPeriodBounds(Calendar calendar, NimbusChartView.TimePeriod period)
    {
        Calendar start = (Calendar) calendar.clone();

        Date[] bounds = new Date[2];
        switch (period)
        {
            case Day:
                toStartOfDay(start);
                bounds[0] = start.getTime();

                toEndOfDay(start);
                bounds[1] = start.getTime();
                break;
            case Week:
                toStartOfWeek(start);
                bounds[0] = start.getTime();

                toEndOfWeek(start);
                bounds[1] = start.getTime();
                break;
            case Month:
                toStartOfMonth(start);
                bounds[0] = start.getTime();

                toEndOfMonth(start);
                bounds[1] = start.getTime();
                break;
            // An unhandled period leaves both entries null and only logs a warning. A null period
            // throws NullPointerException at the switch.
            default:
                Log.w("Nimbus", "Unknown time period: " + period.name());
        }

        return bounds;
    }

    /**
     * Returns how many days, weeks or months calendar lies before now, through the matching
     * counter. Unknown periods log a warning and return 0; later times give zero or negative
     * counts.
     */
    public static int countPeriodsAgo(Calendar calendar, NimbusChartView.TimePeriod period)
    {
        int count = 0;

        switch (period)
        {
            case Day:
                Calendar now = Calendar.getInstance();
                toStartOfDay(now);

                // The distance from the start of today is truncated to whole minutes, divided by
                // 1440 and rounded up, so any time yesterday counts as 1. Yesterday at 18:00 is
                // 360 minutes back: 0.25 rounds up to 1. Two days back at 09:00 is 2340 minutes:
                // 1.625 gives 2. A time later today gives a negative fraction that becomes 0.
                long dayDiff = now.getTimeInMillis() - calendar.getTimeInMillis();
                count = (int) Math.ceil((double) TimeUnit.MILLISECONDS.toMinutes(dayDiff)
                        / TimeUnit.DAYS.toMinutes(1));
                break;

            case Week:
                count = weeksBetween(calendar);
                break;

            case Month:
                count = monthsBetween(calendar);
                break;

            default:
                Log.w("Nimbus", "Invalid TimePeriod: Must be Day, Week or Month");
        }

        return count;
    }

    /**
     * Returns 1 if day-month-year is the order for this locale, else 0
     */
    public static byte isDayMonthYearOrder()
    {
        // Determine if the user is using localized date formats
        final char[] dateFormatOrder = DateFormat.getDateFormatOrder(Nimbus.getInstance());
        // Joins the locale's order characters, for example 'd', 'M', 'y' into "dMy". Only that
        // sequence of day, month and year, in any letter case, returns 1.
        int len = dateFormatOrder.length;
        String order = "";
        for(int i = 0; i < len; i++)
            order += dateFormatOrder[i];

        return order.equalsIgnoreCase("dMy") ? (byte)1 : (byte)0;
    }

    /**
     * Returns 1 if 24h format is used for this locale, else 0
     */
    public static byte is24HourFormat()
    {
        // Determine if the user is using localized time formats
        return DateFormat.is24HourFormat(Nimbus.getInstance()) ? (byte) 1 : (byte) 0;
    }

    /**
     * These read fields in the default time zone, so the same timestamp can give a different day
     * or hour on a device set to another zone.
     */
    public static int getDayOfMonth(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getHourOfDay(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Counts whole days from midnight of the reference day built below, in the default time zone,
     * to the given moment with Joda Days.daysBetween. Earlier moments give negative values; a
     * moment one day and twelve hours after the reference gives 1.
     */
    static public int daysSince2001(Calendar calendar_)
    {
        //  Explicitly create an appropriate calendar for the 2001 date
        final Calendar calendar2001 = Calendar.getInstance();
        // Calendar months start at 0, so 0 here is January. Milliseconds are set to 0 as well.
        calendar2001.set(2001, 0, 1, 0, 0, 0);
        // set(year, month, day, h, m, s) keeps the milliseconds from getInstance(). Without
        // zeroing them, the reference could sit up to 999 ms past midnight, and a moment exactly
        // at midnight would count one day fewer.
        calendar2001.set(Calendar.MILLISECOND, 0);

        DateTime givenDateTimeValue = new DateTime(calendar_.getTime());
        DateTime jan1_2001 = new DateTime(calendar2001.getTime());

        //  Days from 1 Jan 2001 to the given date
        return Days.daysBetween(jan1_2001, givenDateTimeValue).getDays();
    }

    /**
     * Turns a minute count since midnight into clock text. Minute 570 is 9:30 and prints as "9:30"
     * in 24-hour mode or "9:30 AM" otherwise, with the AM/PM text from the default locale. Values
     * of 1440 or more roll into the next day and show only its time: 1500 gives 1:00.
     */
    public static String formatMinuteOfDay(int minOfDay)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(1467115200000l); // fixed reference day, only the time of day is used
        toStartOfDay(calendar);
        calendar.add(Calendar.MINUTE, minOfDay);

        String timePattern;

        boolean is24Hour = DateFormat.is24HourFormat(Nimbus.getInstance());
        if (is24Hour)
        {
            timePattern = "H:mm";
        }
        else
        {
            timePattern = "h:mm a";
        }

        // SimpleDateFormat uses the default time zone, the same one Calendar.getInstance() used
        // above, so the printed time matches the minutes added.
        SimpleDateFormat format = new SimpleDateFormat(timePattern);
        return format.format(calendar.getTime());
    }

    /**
     * The device's 24-hour setting is read on every call, here and in getDayTimePattern, so a
     * change in settings applies from the next call.
     */
    public static String getTimePattern()
    {
        String timePattern;

        boolean is24Hour = DateFormat.is24HourFormat(Nimbus.getInstance());
        if (is24Hour)
        {
            timePattern = "k:mm";
        }
        else
        {
            timePattern = "h:mm a";
        }

        return timePattern;
    }

    public static String getDayTimePattern()
    {
        String timePattern;

        boolean is24Hour = DateFormat.is24HourFormat(Nimbus.getInstance());
        if (is24Hour)
        {
            timePattern = dayTimeFormat24;
        }
        else
        {
            timePattern = dayTimeFormat12;
        }

        return timePattern;
    }

    /**
     * Formats a millisecond timestamp as the "today" or "yesterday" resource plus the time, or as
     * a short date with two-digit year and time for any other day, earlier or later. A value of 0
     * means no date and returns an empty string. Both the time pattern and the date-time pattern
     * follow the device's 24-hour setting.
     */
    public static String formatRelativeDate(long date)
    {
        String formattedDate = "";
        String hourPattern = "h:mm a";
        if (date != 0)
        {
            Calendar timestamp = Calendar.getInstance();
            timestamp.setTimeInMillis(date);

            boolean is24Hour = DateFormat.is24HourFormat(Nimbus.getInstance());
            if (is24Hour)
                hourPattern = "k:mm";
            final String time = DateFormat.format(hourPattern, timestamp).toString();
            if (DateUtils.isToday(timestamp))
            {
                formattedDate = Nimbus.getInstance().getResources().getString(R.string.today);
                formattedDate = String.format("%s, %s", formattedDate, time);
            }
            else if (DateUtils.isYesterday(timestamp))
            {
                // The Yesterday_ resource is trimmed, so whitespace around it does not appear
                // before the comma.
                formattedDate = Nimbus.getInstance().getResources().getString(R.string.Yesterday_).trim();
                formattedDate = String.format("%s, %s", formattedDate, time);
            }
            else
            {
                if (is24Hour)
                {
                    formattedDate = DateFormat.format(dateTime24Format, timestamp).toString();
                }
                else
                {
                    formattedDate = DateFormat.format(dateTimeFormat, timestamp).toString();
                }
            }
        }

        return formattedDate;
    }

    /**
     * Shared between threads through AtomicLong; 0 means markRefreshTime has not run in this
     * process. Values are SystemClock.elapsedRealtime() milliseconds since boot, not wall-clock
     * time, so compare them with elapsedRealtime() rather than with System.currentTimeMillis().
     */
    private static final AtomicLong lastRefreshTime = new AtomicLong(0);
    public static void markRefreshTime()
    {
        lastRefreshTime.set(SystemClock.elapsedRealtime());
    }

    public static long getLastRefreshTime()
    {
        return lastRefreshTime.get();
    }
}
