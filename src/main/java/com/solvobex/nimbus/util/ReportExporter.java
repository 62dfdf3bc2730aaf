/*
 * Builds shareable reports from logged glucose, insulin, carbs and weight entries over a window of
 * whole days that ends at the last millisecond of today. The CSV path fetches four lists of
 * non-deleted entries for the range and writes one quoted-field section per kind to a file in app
 * storage. The HTML path computes summary statistics and a per-day glucose logbook into a map
 * model, then renders it through a Mustache template read from a raw resource. Each
 * getXxxReportUri method builds its file and exposes it through FileProvider. Both create methods
 * change the Calendar passed in, moving it to the end of its day.
 */
package com.solvobex.nimbus.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.FileProvider;

import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.ProfileSettings;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.Nimbus;

import org.joda.time.DateTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only static helpers and no fields, so calls share no state apart from the files they overwrite.
 */
public class ReportExporter
{
    /**
     * Sums display values per day of year, then returns the mean of those daily totals and their
     * sample deviation (divisor n-1). Example: entries 3 and 5 on day 10 and 4 on day 11 give
     * totals 8 and 4, mean 6, squared sum 4+4=8, deviation sqrt(8/1)≈2.83. On an empty list the
     * mean is float 0/0, which is NaN, so callers check the entry count before printing it.
     */
    static public Pair<Float, Double> dailyMeanAndDeviation(DatumList<? extends Datum> entries)
    {
        Map<Integer, Float> dailyEntries = new HashMap<>();
        for (Datum entry : entries.getEntries()) {
            float total;
            int dayOfYear = entry.getDayOfYear();
            if (dailyEntries.containsKey(dayOfYear)) {
                // Taking the old total out and putting the new one back keeps a single running
                // total per day.
                total = dailyEntries.remove(dayOfYear);
            } else {
                total = 0f;
            }
            total += entry.getDisplayValue();
            dailyEntries.put(dayOfYear, total);
        }
        float sum = 0f;
        for (Float total : dailyEntries.values()) {
            sum += total;
        }

        float average = sum / dailyEntries.size();
        // -1 marks "fewer than two days", which callers filter with a test for a positive value.
        double deviation = -1f;
        if (dailyEntries.size() > 1) {
            double squaredSum = 0.0;
            for (Float total : dailyEntries.values()) {
                squaredSum += ((total - average) * (total - average));
            }
            deviation = Math.sqrt(squaredSum / (dailyEntries.size() - 1));
        }
        return new Pair<>(average, deviation);
    }


    /**
     * Uses the current time as "now"; the authority string must match a FileProvider declared for
     * the app, or getUriForFile throws.
     */
    public static Uri getCsvReportUri(Context context, int daysBack)
    {
        File csvFile = createCsvReport(Calendar.getInstance(), context, daysBack);
        return FileProvider.getUriForFile(context, "com.solvobex.nimbus", csvFile);
    }

    /**
     * Pulls the four entry kinds for the window and writes them as four CSV sections, each with a
     * title line, a header row and one row per entry. Every data field is wrapped in double
     * quotes.
     */
    public static File createCsvReport(Calendar rightNow, Context context, int daysBack)
    {

        // Moving now to the last millisecond of today lets entries logged later today fall inside
        // the range.
        rightNow.set(Calendar.HOUR_OF_DAY, rightNow.getActualMaximum(Calendar.HOUR_OF_DAY));
        rightNow.set(Calendar.MINUTE, rightNow.getActualMaximum(Calendar.MINUTE));
        rightNow.set(Calendar.SECOND, rightNow.getActualMaximum(Calendar.SECOND));
        rightNow.set(Calendar.MILLISECOND, rightNow.getActualMaximum(Calendar.MILLISECOND));

        Date startDate;
        // -1 exports all entries since 2001
        if (daysBack == -1) {
            DateTime dateTime = new DateTime(2001, 1, 1, 0, 0);
            startDate = dateTime.toDate();
        }
        else {
            // For a positive daysBack the start is midnight of the day daysBack-1 days earlier, so
            // the window holds daysBack calendar days including today. Example: daysBack 7 on a
            // Friday starts at 00:00 on the previous Saturday; daysBack 1 covers today only.
            Calendar startCalendar = (Calendar) rightNow.clone();
            startCalendar.set(Calendar.HOUR_OF_DAY, rightNow.getActualMinimum(Calendar.HOUR_OF_DAY));
            startCalendar.set(Calendar.MINUTE, rightNow.getActualMinimum(Calendar.MINUTE));
            startCalendar.set(Calendar.SECOND, rightNow.getActualMinimum(Calendar.SECOND));
            startCalendar.set(Calendar.MILLISECOND, rightNow.getActualMinimum(Calendar.MILLISECOND));
            startCalendar.add(Calendar.DAY_OF_YEAR, (daysBack - 1) * -1);
            startDate = startCalendar.getTime();
        }
        DatumList<Glucose> glucoseList = GlucoseList.newInstance().getNonDeletedGlucoseInDateRange(startDate, rightNow.getTime());
        DatumList<Insulin> insulinList = InsulinList.newInstance().getNonDeletedInsulinInDateRange(startDate, rightNow.getTime());
        DatumList<Carbs> carbsList = CarbsList.newInstance().getNonDeletedCarbsInDateRange(startDate, rightNow.getTime());
        DatumList<Weight> weightList = WeightList.newInstance().getNonDeletedWeightInDateRange(startDate, rightNow.getTime());
        String units = GlucoseUnits.getUnitLabel();
        // Short dates follow the device locale; times follow the build setting, either the
        // locale's short form or a 24-hour clock.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // At most one decimal and no grouping: 4.0 prints as "4", 1234.56 as "1234.6".
        DecimalFormat decimalFormat = new DecimalFormat("###0.#");
        DateFormat timeFormat;
        if (BuildConfigProperties.getInstance().usesUsTimeFormat()) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        // The file lives in the app's private files directory under a resource name; FileWriter
        // without append truncates it, so each export replaces the last one.
        File file = new File(context.getFilesDir(), context.getString(R.string.csv_report_file_name));
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            // The first line names the exporting app before any section.
            writer.print(Nimbus.getFormattedString(R.string.exported_from, Nimbus.getResourceString(R.string.app_name)));
            writer.print("\n" + Nimbus.getResourceString(R.string.glucose) + "\n");
            writer.print(Nimbus.getResourceString(R.string.date));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.time));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.glucose));
            writer.print(" (");
            writer.print(units);
            writer.print("), ");
            writer.print(Nimbus.getResourceString(R.string.fasting));
            writer.print(", ");
            writer.print(Nimbus.getResourceString(R.string.tag));
            writer.print(", ");
            writer.print(Nimbus.getResourceString(R.string.notes));
            writer.print("\n");
            // Glucose rows: date, time, value, fasting flag, meal tag and note, in the same order
            // as the header above.
            for (Glucose glucose : glucoseList.getEntries()) {
                writer.print("\"");
                // Upper-casing makes locale AM/PM markers and month abbreviations uniform in
                // glucose rows only; the other sections print dates as formatted.
                writer.print(df.format(glucose.getTimestamp()).toUpperCase());
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(timeFormat.format(glucose.getTimestamp()).toUpperCase());
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                // The reading is clamped to the display range before formatting in the current
                // units, so out-of-range meter values show as the limit.
                writer.print(GlucoseUnits.createDecimalFormat().format(GlucoseUnits.clampToDisplayRange(glucose.getValue())));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                // The fasting column holds localized true/false words rather than Java booleans.
                writer.print(glucose.isFasting() ? Nimbus.getResourceString(R.string.s_true) : Nimbus.getResourceString(R.string.s_false));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(glucose.getMealTag().toString());
                writer.print("\"");
                writer.print(",");
                // The note ends the row; it is quoted like the other columns, as it may hold commas,
                // quotes or line breaks.
                writer.print(quoted(glucose.getNote()));
                writer.println();
            }
            // A blank line separates sections; each section starts with a localized title.
            writer.print("\n" + Nimbus.getResourceString(R.string.insulin) + "\n");
            writer.print(Nimbus.getResourceString(R.string.date));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.time));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.insulin));
            writer.print(" (");
            writer.print(Nimbus.getResourceString(R.string.insulin_card_units));
            writer.print("), ");
            writer.print(Nimbus.getResourceString(R.string.tag));
            writer.print(", ");
            writer.print(Nimbus.getResourceString(R.string.insulin_type));
            writer.print(", ");
            writer.print(Nimbus.getResourceString(R.string.notes));
            writer.print("\n");
            // Insulin rows: date, time, dose, meal tag, the insulin type's long name and note.
            for (Insulin insulin : insulinList.getEntries()) {
                writer.print("\"");
                writer.print(df.format(insulin.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(timeFormat.format(insulin.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(decimalFormat.format(insulin.getValue()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(insulin.getMealTag());
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(insulin.getInsulinType().getLongName());
                writer.print("\"");
                writer.print(",");
                writer.print(quoted(insulin.getNote()));
                writer.println();
            }
            // Carbs section, same layout with the meal column taken from getMeal.
            writer.print("\n" + Nimbus.getResourceString(R.string.carbs) + "\n");
            writer.print(Nimbus.getResourceString(R.string.date));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.time));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.carbs));
            writer.print(" (");
            writer.print(Nimbus.getResourceString(R.string.carbs_card_units));
            writer.print("), ");
            writer.print(Nimbus.getResourceString(R.string.tag));
            writer.print(", ");
            writer.print(Nimbus.getResourceString(R.string.notes));
            writer.print("\n");
            for (Carbs carbs : carbsList.getEntries()) {
                writer.print("\"");
                writer.print(df.format(carbs.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(timeFormat.format(carbs.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(decimalFormat.format(carbs.getValue()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(carbs.getMeal());
                writer.print("\"");
                writer.print(",");
                writer.print(quoted(carbs.getNote()));
                writer.println();
            }
            // Weight section has no tag column; its unit label comes from the profile settings.
            writer.print("\n" + Nimbus.getResourceString(R.string.weight) + "\n");
            writer.print(Nimbus.getResourceString(R.string.date));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.time));
            writer.print(",");
            writer.print(Nimbus.getResourceString(R.string.weight));
            writer.print(" (");
            writer.print(ProfileSettings.instance.getWeightUnitLabel());
            writer.print("), ");
            writer.print(Nimbus.getResourceString(R.string.notes));
            writer.print("\n");
            for (Weight weight : weightList.getEntries()) {
                writer.print("\"");
                writer.print(df.format(weight.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                writer.print(timeFormat.format(weight.getTimestamp()));
                writer.print("\"");
                writer.print(",");
                writer.print("\"");
                // Uses the display value, unlike the insulin and carbs rows, which format the raw
                // value.
                writer.print(decimalFormat.format(weight.getDisplayValue()));
                writer.print("\"");
                writer.print(",");
                writer.print(quoted(weight.getNote()));
                writer.println();
            }
            // Closing flushes the buffered text to the file.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Passing false for ownerOnly makes the file readable by everyone, not just the app.
        file.setReadable(true, false);
        return file;
    }

    /**
     * A CSV field in quotes, its own quotes doubled; a missing value is an empty field.
     */
    private static String quoted(String value)
    {
        // Example: He said "hi" becomes "He said ""hi""", and null becomes "".
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
    }

    /**
     * Same pattern as the CSV URI, for the HTML file.
     */
    public static Uri getHtmlReportUri(Context context, int daysBack)
    {
        File htmlFile = createHtmlReport(Calendar.getInstance(), context, daysBack);
        return FileProvider.getUriForFile(context, "com.solvobex.nimbus", htmlFile);
    }

    /**
     * Renders the HTML report: statistics rows, a logbook of glucose readings grouped by day and
     * meal, and range labels, all put into one model map for the share_report template.
     */
    public static File createHtmlReport(Calendar rightNow, Context context, int daysBack) {

        // End of today, as in the CSV report, so today's readings are included.
        rightNow.set(Calendar.HOUR_OF_DAY, rightNow.getActualMaximum(Calendar.HOUR_OF_DAY));
        rightNow.set(Calendar.MINUTE, rightNow.getActualMaximum(Calendar.MINUTE));
        rightNow.set(Calendar.SECOND, rightNow.getActualMaximum(Calendar.SECOND));
        rightNow.set(Calendar.MILLISECOND, rightNow.getActualMaximum(Calendar.MILLISECOND));

        // -1 (all entries) is limited to the last 90 days in this report
        int actualDaysBack;
        if (daysBack == -1) {
            actualDaysBack = 90;
        } else {
            actualDaysBack = daysBack;
        }
        // Start is midnight actualDaysBack-1 days before today; e.g. the 90-day default begins at
        // midnight 89 days ago.
        Calendar startCalendar = (Calendar) rightNow.clone();
        startCalendar.set(Calendar.HOUR_OF_DAY, rightNow.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCalendar.set(Calendar.MINUTE, rightNow.getActualMinimum(Calendar.MINUTE));
        startCalendar.set(Calendar.SECOND, rightNow.getActualMinimum(Calendar.SECOND));
        startCalendar.set(Calendar.MILLISECOND, rightNow.getActualMinimum(Calendar.MILLISECOND));
        // dayIndex is reused below as the logbook loop counter, so it must still hold
        // actualDaysBack-1 when that loop starts.
        int dayIndex = actualDaysBack - 1;
        startCalendar.add(Calendar.DAY_OF_YEAR, dayIndex * -1);

        GlucoseList glucoseList = GlucoseList.newInstance().getNonDeletedGlucoseInDateRange(startCalendar.getTime(), rightNow.getTime());
        DatumList<Insulin> insulinList = InsulinList.newInstance().getNonDeletedInsulinInDateRange(startCalendar.getTime(), rightNow.getTime());
        DatumList<Carbs> carbsList = CarbsList.newInstance().getNonDeletedCarbsInDateRange(startCalendar.getTime(), rightNow.getTime());
        String units = GlucoseUnits.getUnitLabel();
        // Keys are the placeholder names in the template; labels come from localized resources.
        Map<String, Object> model = new HashMap<>();
        model.put("custom_report", Nimbus.getResourceString(R.string.custom_report));
        model.put("glucose_logbook", Nimbus.getResourceString(R.string.glucose_logbook));
        model.put("statistics", Nimbus.getResourceString(R.string.statistics));
        model.put("date", Nimbus.getResourceString(R.string.date));
        model.put("breakfast_hdr", Nimbus.getResourceString(R.string.breakfast_header));
        model.put("lunch_hdr", Nimbus.getResourceString(R.string.lunch_header));
        model.put("dinner_hdr", Nimbus.getResourceString(R.string.dinner_header));
        model.put("night", Nimbus.getResourceString(R.string.night));
        model.put("pre", Nimbus.getResourceString(R.string.pre));
        model.put("post", Nimbus.getResourceString(R.string.post));
        model.put("color_key", Nimbus.getResourceString(R.string.color_key));
        model.put("dataLimit", Nimbus.getResourceString(R.string.share_data_limit));
        // The logo key is set only when a brand resolves to a logo, so the template can test for
        // its presence.
        if (!"no_logo".equalsIgnoreCase(getBrandLogo())) {
            model.put("logoImage", getBrandLogo());
        }
        ProfileSettings.instance.hasSingleAccount(context);

        // Each stats row is a map: "1" is the section title, "2" the row label, "3" a value map
        // (or list of them), and "H" marks a section's first row.
        List<Map<String, Object>> stats = new ArrayList<>();

        Map<String, Object> map1;
        Map<String, Object> glucoseSection = new HashMap<>();
        Map<String, Object> averageGlucoseSection = new HashMap<>();
        glucoseSection.put("1", context.getString(R.string.glucose_title));
        glucoseSection.put("2", context.getString(R.string.glucose_average));
        Map<String, Object> glucoseValue = new HashMap<>();
        float avg= averageGlucose(glucoseList);
        String s1;

        // With no readings the mean would be NaN, so "--" is shown instead.
        if (glucoseList.getEntries().size() <=0) {
            s1 = "--";
        }
        else {
            s1 = String.format("%3.1f", averageGlucose(glucoseList));

        }

        // A sample deviation needs at least two readings; otherwise "--" stays.
        String s2 = "--";
        if (glucoseList.getEntries().size() > 1) {
            s2 = String.format("%.1f", glucoseStandardDeviation(glucoseList,avg));
        }
        // Combined as "mean ± deviation", e.g. "123.4 ± 15.2".
        glucoseValue.put("value", String.format("%s \u00B1 %s", s1, s2));
        glucoseValue.put("unit", units);
        averageGlucoseSection.put("1", "");
        averageGlucoseSection.put("2", context.getString(R.string.total_readings));
        Map<String, Object> totalValue = new HashMap<>();
        totalValue.put("value",String.valueOf(glucoseList.getEntries().size()));
        averageGlucoseSection.put("3", totalValue);
        glucoseSection.put("3", glucoseValue);
        stats.add(glucoseSection);
        stats.add(averageGlucoseSection);

        // Limits are parsed from the profile's display strings, so they are in the current units
        // and are compared with display values.
        float hypo = GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimitDisplay()).floatValue();
        float hyper = GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimitDisplay()).floatValue();

        int numHypos = 0;
        int numHypers = 0;
        // Readings exactly at a limit count as neither hypo nor hyper.
        for (Glucose glucose : glucoseList.getEntries()) {
            float value = GlucoseUnits.toDisplayFloat(glucose.getValue());
            if (value < hypo) {
                numHypos += 1;
            } else if (value > hyper) {
                numHypers += 1;
            }
        }
        map1 = new HashMap<>();
        map1.put("1", "");
        // The row label format takes the limit as a float and the units label.
        map1.put("2", String.format(context.getString(R.string.hypo_readings), hypo, units));
        totalValue = new HashMap<>();
        totalValue.put("value", String.valueOf(numHypos));
        map1.put("3", totalValue);
        stats.add(map1);
        map1 = new HashMap<>();
        map1.put("1", "");
        map1.put("2", String.format(context.getString(R.string.hyper_readings), hyper, units));
        totalValue = new HashMap<>();
        totalValue.put("value", String.valueOf(numHypers));
        map1.put("3", totalValue);
        stats.add(map1);

        // Daily totals of insulin doses: mean per day and deviation between days.
        Pair<Float, Double> insulinStats = dailyMeanAndDeviation(insulinList);

        map1 = new HashMap<>();
        // "H" flags the first row of a new section in the stats table.
        map1.put("H", "true");
        map1.put("1", context.getString(R.string.insulin_title));
        map1.put("2", context.getString(R.string.daily_average));

        Map<String, Object> value = new HashMap<>();
        if (insulinList.getEntries().size() > 0) {
            s1 = String.format("%.1f", insulinStats.first);
        } else {
            s1 = "--";
        }
        s2 = "--";
        // A positive test hides both the -1 "fewer than two days" marker and a zero deviation as
        // "--".
        if (insulinStats.second > 0) {
            s2 = String.format("%.1f", insulinStats.second);
        }
        value.put("value", String.format("%s \u00B1 %s", s1, s2));
        value.put("unit", context.getString(R.string.insulin_units));

        map1.put("3", value);
        stats.add(map1);

        // Rapid and long shares of total insulin. Other types count only in the total, so the two
        // need not sum to 100: rapid 12, long 20, other 8 gives 30% and 50%. If every dose is zero
        // the division yields NaN and Math.round turns it into 0.
        if (insulinList.getEntries().size() > 0) {
            float rapidInsulin = 0f;
            float longInsulin = 0f;
            float totalInsulin = 0f;
            for (Insulin insulin : insulinList.getEntries()) {
                if (insulin.getInsulinType().equals(InsulinType.RAPID)) {
                    rapidInsulin += insulin.getValue();
                } else if (insulin.getInsulinType().equals(InsulinType.LONG)) {
                    longInsulin += insulin.getValue();
                }
                totalInsulin += insulin.getValue();
            }
            int rapidPercent = Math.round((rapidInsulin * 100) / totalInsulin);
            int longPercent = Math.round((longInsulin * 100) / totalInsulin);
            s1 = rapidPercent + "%";
            s2 = longPercent + "%";
        }
        else {
            s1 = "--";
            s2 = "--";
        }
        map1 = new HashMap<>();
        map1.put("1", "");
        map1.put("2",context.getString(R.string.insulin_breakdown));
        // The breakdown value is a list of two value/unit maps, rapid then long.
        List<Map<String, Object>> insulinBreakdown = new ArrayList<>();
        Map<String, Object> insulinBreakdownItem0 = new HashMap<>();
        insulinBreakdownItem0.put("value",s1);
        insulinBreakdownItem0.put("unit", context.getString(R.string.insulin_rapid));
        insulinBreakdown.add(insulinBreakdownItem0);
        Map<String, Object> insulinBreakdownItem1 = new HashMap<>();
        insulinBreakdownItem1.put("value",s2);
        insulinBreakdownItem1.put("unit", context.getString(R.string.insulin_long));
        insulinBreakdown.add(insulinBreakdownItem1);
        map1.put("3", insulinBreakdown);
        stats.add(map1);

        // Carbs use the same daily mean and deviation as insulin.
        Pair<Float, Double> carbStats = dailyMeanAndDeviation(carbsList);
        map1 = new HashMap<>();
        map1.put("H", "true");
        map1.put("1", context.getString(R.string.carbs_title));
        map1.put("2", context.getString(R.string.daily_average));
        value = new HashMap<>();
        if (carbsList.getEntries().size() > 0) {
            s1 = String.format("%.1f", carbStats.first);
        } else {
            s1 = "--";
        }
        s2 = "--";
        if (carbStats.second > 0) {
            s2 = String.format("%.1f", carbStats.second);
        }
        value.put("value", String.format("%s \u00B1 %s", s1, s2));
        value.put("unit", context.getString(R.string.carbs_units));
        map1.put("3", value);
        stats.add(map1);

        model.put("stats", stats);

        // One logbook map per day, newest first; daysOfYear is kept parallel so a reading's day of
        // year gives the index of its logbook map. Example: 3 days ending on day 100 give [100,
        // 99, 98].
        List<Map<String, Object>> logbook = new ArrayList<>(actualDaysBack);
        List<Integer> daysOfYear = new ArrayList<>();
        Calendar dayCalendar = (Calendar) rightNow.clone();
        SimpleDateFormat dateStringFormat = new SimpleDateFormat(context.getString(R.string.date_for_range_no_year));
        for (; dayIndex >= 0; dayIndex--) {
            Map<String, Object> logbookEntry = new HashMap<>();
            logbookEntry.put("dateString", dateStringFormat.format(dayCalendar.getTime()));
            logbook.add(logbookEntry);
            daysOfYear.add(dayCalendar.get(Calendar.DAY_OF_YEAR));
            dayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        }

        // Readings whose day is not in the window are skipped. Untagged readings get a meal from
        // their time and time zone.
        for (Glucose glucose : glucoseList.getEntries()) {
            int index = daysOfYear.indexOf(glucose.getDayOfYear());
            if (index != -1) {
                Map<String, Object> logbookEntry = logbook.get(index);
                MealPeriod meal = glucose.getMealTag();
                if (meal.equals(MealPeriod.NO_TAG)) {
                    meal = MealPeriod.getMealByTime(glucose.getTimestamp(), glucose.getTimezone());
                }
                String mealKey = meal.name();
                // Meal lists are created on first use, so a day has a key only for meals that hold
                // readings.
                List<Map<String, Object>> entryList = (List<Map<String, Object>>) logbookEntry.get(mealKey);
                if (entryList == null) {
                    entryList = new ArrayList<>();
                    logbookEntry.put(mealKey, entryList);
                }
                Map<String, Object> map = new HashMap<>();
                // Style flags highs and lows with distinct colors and bold text; other readings
                // stay black.
                map.put("value", glucose.getGlucoseDisplayValue());
                String style = "color: #000000;";
                if (glucose.getDisplayValue() > hyper) {
                    style = "color: #af4e15;background-color: #ffe8b0;font-weight: bold;";
                } else if(glucose.getDisplayValue() < hypo) {
                    style = "color: #970897;background-color: #fad9eb;font-weight: bold;";
                }
                map.put("style", style);
                entryList.add(map);
            }
        }
        model.put("logbook", logbook);

        SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_for_range));
        // The start date shows its year only when the range crosses a year boundary, e.g. a
        // December-to-January range; the end date always uses the full format.
        SimpleDateFormat firstDateFormat = (rightNow.get(Calendar.YEAR) != startCalendar.get(Calendar.YEAR)) ? dateFormat : dateStringFormat;
        model.put("timeRangeSummary", String.format("%s - %s", firstDateFormat.format(startCalendar.getTime()), dateFormat.format(rightNow.getTime())));
        // Picks the singular label only for a one-day range.
        model.put("timeRangeDayCount", String.format("%d %s", actualDaysBack, context.getString((actualDaysBack == 1) ? R.string.day : R.string.days)));
        model.put("hypoValue", GlucoseUnits.createDecimalFormat().format(hypo));
        model.put("hyperValue", GlucoseUnits.createDecimalFormat().format(hyper));
        model.put("glucoseUnits", units);

        model.put("appURL", "Unknown");
        model.put("appName", context.getString(R.string.app_name));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(Build.TIME);
        // The footer year is the current calendar year.
        model.put("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        // The template is compiled from the raw resource on each call under the name "template",
        // rendered into memory, then written out.
        DefaultMustacheFactory mustache = new DefaultMustacheFactory();
        final Mustache compiledTemplate = mustache.compile(
            new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.share_report))), "template");

        StringWriter writer = new StringWriter();
        compiledTemplate.execute(writer, model);
        File file = new File(context.getFilesDir(), context.getResources().getString(R.string.html_report_file_name));
        try
        {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(writer.toString());
            bufferedWriter.close();
        }
        catch(IOException e)
        {
            // On a write error the file is still returned after the error is logged.
            Log.e("Nimbus", "Exception while writing Share file ", e);
        }
        return file;
    }

    /**
     * Mean of readings in display units, each clamped to the display limits first; an empty list
     * gives NaN, which the caller avoids printing.
     */
    private static float averageGlucose(GlucoseList glucoseList)
    {
        float sum = 0.0f;
        for (Datum entry : glucoseList.getEntries()) {
            float displayValue = GlucoseUnits.toDisplayFloat(entry.getValue());
            if (displayValue > GlucoseUnits.getUpperDisplayLimit()) {
                displayValue = GlucoseUnits.getUpperDisplayLimit();
            }
            else if (displayValue < GlucoseUnits.getLowerDisplayLimit()) {
                displayValue = GlucoseUnits.getLowerDisplayLimit();
            }
            sum += displayValue;
        }
        return sum/glucoseList.getEntries().size();
    }

    /**
     * With no bonded meters, or all meters of one brand, that brand decides the logo. Two
     * different brands collapse to SOLVOBEX. UNKNOWN, which covers no meters, uses the same logo
     * as SOLVOBEX.
     */
    private static String getBrandLogo()
    {
        String s = "no_logo";
        List<Meter> bondedMeters = Meter.getAllBondedMeters();
        Meter.MeterBrand mergedBrand = Meter.MeterBrand.UNKNOWN;
        // The first known brand becomes the merged brand; the first different brand after it
        // switches to SOLVOBEX and stops the scan.
        for (Meter meter : bondedMeters) {
            if (mergedBrand.equals(Meter.MeterBrand.UNKNOWN)) {
                mergedBrand = meter.getMeterBrand();
            }
            else if (!mergedBrand.equals(meter.getMeterBrand())) {
                mergedBrand = Meter.MeterBrand.SOLVOBEX;
                break;
            }
        }
        switch (mergedBrand) {
            case SOLVOBEX:
                s = Nimbus.getResourceString(R.string.solvobex_brand_logo);
                break;
            case MEIJER:
                s = Nimbus.getResourceString(R.string.meijer_brand_logo);
                break;
            case UNKNOWN:
                s = Nimbus.getResourceString(R.string.solvobex_brand_logo);
                break;
            // Other brands leave "no_logo", and the caller then omits the logo.
            default:
                break;
        }
        return s;
    }

    /**
     * Sample deviation (divisor n-1) of clamped display values around the given mean; pass
     * averageGlucose's result so both use the same clamping. Returns 0 for fewer than two entries.
     * Example: 100, 120, 140 with mean 120 give 400+0+400=800, 800/2=400, deviation 20.
     */
    public static double glucoseStandardDeviation(DatumList<? extends Datum> entries, float fAverage)
    {
        double d = 0.0f;
        if (entries.getEntries().size() > 1) {
            for (Datum entry : entries.getEntries()) {
                float displayValue = GlucoseUnits.toDisplayFloat(entry.getValue());
                if (displayValue > GlucoseUnits.getUpperDisplayLimit()) {
                    displayValue = GlucoseUnits.getUpperDisplayLimit();
                }
                else if (displayValue < GlucoseUnits.getLowerDisplayLimit()) {
                    displayValue = GlucoseUnits.getLowerDisplayLimit();
                }
                d += ((displayValue - fAverage) * (displayValue - fAverage));
            }
            d = Math.sqrt(d / (entries.getEntries().size() - 1));
        }
        return d;
    }
}
