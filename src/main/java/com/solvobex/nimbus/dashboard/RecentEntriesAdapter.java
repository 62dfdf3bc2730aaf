/*
 * Feeds a RecyclerView with recent entries grouped by day. The constructor runs buildRows, which
 * copies the input and inserts a header placeholder row before each run of entries on a new day,
 * recording in headerPositions where each day's entries begin. getItemViewType sends row 0 and
 * every placeholder to a date-header holder and all other rows to a datum holder.
 * onCreateViewHolder also picks the 12- or 24-hour time format that formatTimestamp later uses.
 * bindDatum fills a row according to the entry's type and puts the entry, its class name and its
 * position in a Bundle set as the cell's tag, which the shared click listener can read from the
 * clicked view.
 */
package com.solvobex.nimbus.dashboard;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.UnitConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import java.text.SimpleDateFormat;

public class RecentEntriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Day indices from getDaysSinceRefDate count from this day, so a header's date is this date
     * plus that many days.
     */
    private org.joda.time.DateTime baseDate = new org.joda.time.DateTime(2001, 1, 1, 0, 0);

    private List<Datum> items;
    /**
     * Maps a day index to the row index of that day's first entry, which is one past its header.
     */
    private SparseIntArray headerPositions = new SparseIntArray();
    private boolean compact = false;
    private View.OnClickListener clickListener;
    static final int headerTextSize = Nimbus.getInstance().getResources().getDimensionPixelSize(R.dimen.history_screen_date_header_size);
    private String timeFormat = DateUtils.inboxTimeFormat;

    public RecentEntriesAdapter(List<Datum> items, boolean compact, View.OnClickListener clickListener) {
        this.items = buildRows(items);
        this.compact = compact;
        this.clickListener = clickListener;
    }

    /**
     * Both the Calendar and the formatter use the entry's own time zone, so the time reads as it
     * was where the entry was recorded, not in the device's zone.
     */
    private String formatTimestamp(Datum datum) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datum.getTimestamp());
        TimeZone tz = TimeZone.getTimeZone(datum.getTimezone());
        calendar.setTimeZone(tz);
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        sdf.setTimeZone(tz);
        return sdf.format(calendar.getTime());
    }


    /**
     * When the instant falls in daylight time, adds the zone's daylight saving amount, for example
     * 3,600,000 ms for a one-hour shift; otherwise returns the plain timestamp.
     */
    private long getLocalTimestamp(Datum datum)
    {
        TimeZone tz = TimeZone.getTimeZone(datum.getTimezone());
        //in case of DST
        long dstOffset = 0;
        if( tz.inDaylightTime(new Date(datum.getTimestamp())))
        {
            dstOffset += tz.getDSTSavings();
        }
        return datum.getTimestamp()+dstOffset;
    }
    /**
     * Expects each day's entries to be contiguous. A header is added whenever the day index
     * differs from the previous entry's, so a day that reappears later gets a second header and
     * headerPositions keeps the later row. Example: days 7000, 7000, 7001 give rows [header, a, b,
     * header, c] and the map 7000→1, 7001→4.
     */
    private List<Datum> buildRows(List<Datum> datums) {
        List<Datum> rows = new ArrayList<Datum>();
        int daysSinceRef = 0;
        for (Datum datum : datums) {
            if (daysSinceRef != datum.getDaysSinceRefDate()) {
                // build new datum and add to the list of results
                org.joda.time.DateTime day = baseDate.plusDays(datum.getDaysSinceRefDate());
                // placeholder datum with header to be added to recycler view
                Datum placeHolderDatum = new Weight(-999.0F,day.getMillis(), datum.getTimezone(),null);
                placeHolderDatum.setNote(formatDateHeader(getLocalTimestamp(placeHolderDatum)));
                rows.add(placeHolderDatum);
                // rows.size() is read after the header is added, so it is the index the day's
                // first entry is about to take.
                headerPositions.put(datum.getDaysSinceRefDate(), rows.size());
                daysSinceRef = datum.getDaysSinceRefDate();
            }
            rows.add(datum);

        }
        return rows;
    }


    private Datum getItem(int position) {
        return items.get(position);
    }

    // searches outward from pos, alternating sides, for the nearest day with a header
    public int getHeaderPosition(int pos) {
        if (items.size() > 10) {
            int offset = 0;
            // Tracing offset from a start value p: it becomes 1 and then -1, moving pos to p-1;
            // then -2 becomes 2, moving to p+1; then 3 becomes -3, moving to p-2; and so on. pos
            // is used as a headerPositions key, that is a day index. With 10 or fewer items there
            // is no search, and a missing key returns 0.
            while (headerPositions.get(pos) == 0) {
                offset = (offset < 0) ? offset - 1 : offset + 1;
                offset *= -1;
                pos += offset;
            }
        }
        return headerPositions.get(pos);
    }

    // first row, or a header placeholder row (negative value)
    private boolean isFastingRow(int position) {
        boolean result = false;
        int size = items.size();
        // A position at or past the end is never a header row; this check also keeps items.get
        // from throwing.
        if( size <= position )
            return false;
        // The -999 placeholders pass the value test, and position 0 counts as a header row
        // whatever it holds.
        result = ((position == 0) || (items.get(position).getValue() < -1.0f));
        return result;

    }



    private void bindNote(String note,DatumViewHolder holder)
    {
        if( note != null && note.length() > 0)
        {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(note);
        }
        else
        {
            holder.commentView.setVisibility(View.GONE);
        }
    }
    /**
     * Replaces and redraws only an existing non-null row; a position outside the list throws from
     * items.get rather than returning false.
     */
    public boolean setItem(int position, Datum item)
    {
        if( items == null || items.get(position) == null )
            return false;
        items.set(position,item);
        notifyItemChanged(position);
        return true;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        // buildRows puts placeholder rows in both modes, so they take the header view type in
        // both; bound through bindDatum they would show as Weight rows.
        if( isFastingRow(position) )
            viewType = 0;
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof DateHeaderViewHolder) {
            DateHeaderViewHolder holder = (DateHeaderViewHolder) viewHolder;
            // Each doubled apostrophe in the stored header text becomes a single one before
            // display.
            String header = getItem(position).getNote().replaceAll("''", "\'");
            holder.headerText.setText(header);

        } else {
            DatumViewHolder holder = (DatumViewHolder) viewHolder;
            bindDatum(holder, getItem(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Reset on each holder creation from the parent's context, so a change to the device's
        // 24-hour setting applies to rows bound afterwards.
        timeFormat = DateFormat.is24HourFormat(parent.getContext())?
                DateUtils.dateAtTimeFormat:
                DateUtils.inboxTimeFormat;
        // Types 0 and 1 match getItemViewType; any other value throws.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_date_header, parent, false);
            DateHeaderViewHolder holder = new DateHeaderViewHolder(view);
            return holder;
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recent_entries_item, parent, false);
            DatumViewHolder holder = new DatumViewHolder(view);
            return holder;
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types" +
                    " correctly");
        }
    }

    class DateHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.date_header_text);
        }
    }

    public class DatumViewHolder extends RecyclerView.ViewHolder {
        View cellView;
        ImageView iconView;
        TextView valueView;
        TextView timestampView;
        TextView tagView;
        TextView typeView;
        TextView commentView;
        Bundle extras;

        public DatumViewHolder(View v) {
            super(v);
            cellView = v.findViewById(R.id.datum_history_cell);
            // Every row shares this one listener, which tells rows apart by the Bundle tag that
            // bindDatum sets.
            cellView.setOnClickListener(RecentEntriesAdapter.this.clickListener);
            iconView = v.findViewById(R.id.datum_icon);
            valueView = v.findViewById(R.id.datum_value);
            timestampView = v.findViewById(R.id.datum_timestamp);
            tagView = v.findViewById(R.id.datum_tag);
            typeView = v.findViewById(R.id.datum_type);
            commentView = v.findViewById(R.id.datum_comment);
        }
    }
    private void bindDatum(DatumViewHolder holder, Datum datum, int position) {
        // Icon, tint and text colour are reset first because holders are reused, and a row rebound
        // with another type would otherwise keep the old drawable or tint. Text colour 0 is fully
        // transparent until a type branch sets one.
        holder.iconView.setImageDrawable(null);
        holder.iconView.clearColorFilter();
        holder.valueView.setTextColor(0);
        holder.timestampView.setText(formatTimestamp(datum));

        bindNote(datum.getNote(),holder);

        // Stays empty for a datum of none of the four handled types, and the Bundle then carries
        // an empty class name.
        String className = "";
        if (datum instanceof Glucose) {
            className = Glucose.class.getName();
            Glucose glucose = (Glucose) datum;
            holder.iconView.setImageDrawable(Nimbus.getInstance().getResources().getDrawable(R.drawable.ic_droplet_filled_24x24, null));
            // The icon tint and the value colour both come from the glucose colour for the value,
            // so they always match.
            holder.iconView.setColorFilter( Nimbus.getInstance().getResources().getColor(GlucoseUnits.getGlucoseColor(datum.getValue()),null));
            holder.valueView.setText(GlucoseUnits.formatWithUnit(datum.getValue()));
            holder.valueView.setTextColor(Nimbus.getInstance().getResources().getColor(GlucoseUnits.getGlucoseColor(datum.getValue()),null));
            if( glucose.getMealTag() == MealPeriod.NO_TAG )
            {
                holder.tagView.setVisibility(View.GONE);
            }
            else
            {
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setText(glucose.getMealTag().toString());
            }
            if (glucose.isFasting()) {
                holder.typeView.setText(R.string.fasting);
                holder.typeView.setVisibility(View.VISIBLE);
            } else {
                holder.typeView.setVisibility(View.INVISIBLE);
            }


        } else if (datum instanceof Insulin) {
            className = Insulin.class.getName();
            Insulin insulin = (Insulin) datum;
            holder.iconView.setImageDrawable(Nimbus.getInstance().getResources().getDrawable(R.drawable.ic_syringe_24x24, null));
            holder.iconView.setColorFilter(Nimbus.getInstance().getResources().getColor(insulin.getInsulinType().getColorForInsulinType(),null));
            holder.valueView.setTextColor(Nimbus.getInstance().getResources().getColor(insulin.getInsulinType().getColorForInsulinType(),null));
            // The amount is formatted with the carbs decimal format and joined to the unit text by
            // the strings_with_space resource.
            holder.valueView.setText(Nimbus.getFormattedString(R.string.strings_with_space,Carbs.getCarbsDecimalFormat().format(datum.getValue()), Nimbus.getResourceString(R.string.insulin_units)));

            if( insulin.getMealTag() == MealPeriod.NO_TAG )
            {
                holder.tagView.setVisibility(View.GONE);
            }
            else
            {
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setText(insulin.getMealTag().toString());
            }
            holder.typeView.setText(insulin.getInsulinType().getLongName());
            holder.typeView.setVisibility(View.VISIBLE);
        } else if (datum instanceof Carbs) {
            className = Carbs.class.getName();
            Carbs carbs = (Carbs) datum;
            holder.iconView.setImageDrawable(Nimbus.getInstance().getResources().getDrawable(R.drawable.icon_datacard_carbs, null));
            holder.iconView.setColorFilter(Nimbus.getInstance().getResources().getColor(carbs.getMeal().getMealColor(),null));
            holder.valueView.setTextColor(Nimbus.getInstance().getResources().getColor(carbs.getMeal().getMealColor(),null));
            holder.valueView.setText(Nimbus.getFormattedString(R.string.strings_with_space, Carbs.getCarbsDecimalFormat().format(carbs.getValue()),
                    Nimbus.getResourceString(R.string.carbs_units)));
            // Carbs always show a meal tag, whereas glucose and insulin hide the tag when it is
            // NO_TAG.
            holder.tagView.setText(carbs.getMeal().toString());
            holder.tagView.setVisibility(View.VISIBLE);
            holder.typeView.setVisibility(View.INVISIBLE);
        } else if (datum instanceof Weight) {
            className = Weight.class.getName();
            holder.iconView.setImageDrawable(Nimbus.getInstance().getResources().getDrawable(R.drawable.ic_scale_24x24, null));
            holder.iconView.setColorFilter(Nimbus.getInstance().getResources().getColor(R.color.detail_weight,null));
            holder.valueView.setTextColor(Nimbus.getInstance().getResources().getColor(R.color.detail_weight,null));
            holder.valueView.setText(UnitConverter.formatWeight(datum.getValue()));
            holder.tagView.setVisibility(View.GONE);
            holder.typeView.setVisibility(View.INVISIBLE);
        }
        holder.iconView.refreshDrawableState();
        holder.valueView.refreshDrawableState();

        // A new Bundle is built on each bind, so the cell tag always names the entry now shown;
        // the click listener can read back the keys "datum", "datumClass" and "position".
        Bundle b = new Bundle();
        b.putParcelable("datum", datum);
        b.putString("datumClass", className);
        b.putInt("position", position);
        holder.extras = b;
        holder.cellView.setTag(b);

    }

    /**
     * Formats a day header: today, yesterday, or the full date.
     *
     * @param timeStamp - milliseconds since epoch
     * @return formatted date string.
     */
    private String formatDateHeader(long timeStamp) {

        Calendar recordTime = Calendar.getInstance();
        recordTime.setTimeInMillis(timeStamp);
        // Today and yesterday are checked first through DateUtils; only other days get a formatted
        // date.
        if (DateUtils.isToday(recordTime)) {
            return Nimbus.getResourceString(R.string.today);
        }
        if (DateUtils.isYesterday(recordTime)) {
            return Nimbus.getResourceString(R.string.Yesterday);
        }

        // The build setting chooses month-first or day-first order, both with the full month name
        // and a four-digit year.
        String dateFormat = BuildConfigProperties.getInstance().usesUsTimeFormat()?"MMMM d, yyyy":"d MMMM, yyyy";
        return android.text.format.DateFormat.format(dateFormat, timeStamp).toString();
    }

}
