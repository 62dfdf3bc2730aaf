/*
 * Shows one recent entry as a standalone row, outside any list adapter. Either constructor
 * inflates the entry-row layout into this view and keeps references to its child views. bind then
 * fills those views according to the entry's type, or clears them when given null. setTag is
 * redirected to the inner cell, so data tagged on this view reaches the same view that gets the
 * click listener.
 */
package com.solvobex.nimbus.dashboard;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.widgets.NimbusLinearLayout;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.UnitConverter;

public class RecentEntryListItem extends NimbusLinearLayout {
    private ImageView iconView;
    private TextView valueView;
    private TextView timestampView;
    private TextView tagView;
    private TextView typeView;
    private TextView commentView;
    /**
     * Chosen once per instance from the app-wide 24-hour setting, so a later change to that
     * setting reaches only items created afterwards.
     */
    private String timestampFormat = DateFormat.is24HourFormat(Nimbus.getInstance()) ?
            DateUtils.dateAtTimeFormat: DateUtils.inboxTimeFormat;


    public RecentEntryListItem(Context context) {
        super(context);
        bindViews();
    }

    public RecentEntryListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    /**
     * Resets the icon, colours, value, tag and type text; the timestamp, the comment and the click
     * listener keep whatever the last bind set.
     */
    private void clearViews()
    {
        iconView.setImageDrawable(null);
        iconView.setImageResource(0);
        iconView.clearColorFilter();
        valueView.setTextColor(getResources().getColor(R.color.black,null));
        valueView.setText("");
        tagView.setText("");
        typeView.setText("");
        typeView.setVisibility(INVISIBLE);
    }
    private void bindViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.recent_entries_item, this);
        iconView = v.findViewById(R.id.datum_icon);
        valueView = v.findViewById(R.id.datum_value);
        timestampView = v.findViewById(R.id.datum_timestamp);
        tagView = v.findViewById(R.id.datum_tag);
        typeView = v.findViewById(R.id.datum_type);
        commentView = v.findViewById(R.id.datum_comment);
    }

    /**
     * Only the four handled types update the icon, value, tag and type; any other Datum leaves
     * those views as the previous bind left them.
     */
    public void bind(Datum datum, OnClickListener clickListener) {
        if (datum == null) {
            clearViews();
            return;
        }
        // The listener goes on the inner cell, the same view that receives tags through setTag
        // below.
        findViewById(R.id.datum_history_cell).setOnClickListener(clickListener);
        // Formatted in the device's default time zone by DateFormat.format, whereas the adapter
        // uses the entry's own zone.
        timestampView.setText(DateFormat.format(timestampFormat, datum.getTimestamp()));

        String note = datum.getNote();
        // An empty or null note hides the comment view with GONE, so it takes up no space.
        if (note != null && note.length() > 0) {
            commentView.setText(note);
            commentView.setVisibility(View.VISIBLE);
        }
        else
        {
            commentView.setVisibility(View.GONE);
        }

        if (datum instanceof Glucose) {
            int color;
            // The icon tint and the value colour share one colour computed from the reading's
            // glucose band.
            color = getResources().getColor(GlucoseUnits.getGlucoseColor(datum.getValue()), null);

            Glucose glucose = (Glucose) datum;
            iconView.setImageResource(R.drawable.ic_droplet_filled_24x24);
            iconView.setColorFilter( color);
            valueView.setText(GlucoseUnits.formatWithUnit(datum.getValue()));
            valueView.setTextColor(color);
            if( glucose.getMealTag() == MealPeriod.NO_TAG )
            {
                tagView.setVisibility(View.GONE);
            }
            else
            {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(glucose.getMealTag().toString());
            }
            if (glucose.isFasting()) {
                typeView.setText(R.string.fasting);
                typeView.setVisibility(View.VISIBLE);
            }
            else {
                typeView.setVisibility(View.INVISIBLE);
            }

        } else if (datum instanceof Insulin) {
            Insulin insulin = (Insulin) datum;
            String unitName = Nimbus.getResourceString(R.string.insulin_units);
            int color = Nimbus.getInstance().getResources().getColor(insulin.getInsulinType().getColorForInsulinType(), null);
            iconView.setImageResource(R.drawable.ic_syringe_24x24);
            iconView.setColorFilter(color);

            valueView.setTextColor(color);
            // The amount uses the insulin decimal format and is joined to the unit text by the
            // strings_with_space resource.
            valueView.setText(Nimbus.getFormattedString(R.string.strings_with_space,Insulin.getInsulinDecimalFormat().format(datum.getValue()),unitName));

            if( insulin.getMealTag() == MealPeriod.NO_TAG )
            {
                tagView.setVisibility(View.GONE);
            }
            else
            {
                tagView.setVisibility(View.VISIBLE);
                tagView.setText(insulin.getMealTag().toString());
            }

            typeView.setText(insulin.getInsulinType().getLongName());
            typeView.setVisibility(View.VISIBLE);
        } else if (datum instanceof Carbs) {
            Carbs carbs = (Carbs) datum;
            String unitName = Nimbus.getResourceString(R.string.carbs_units);
            int color = Nimbus.getInstance().getResources().getColor(carbs.getMeal().getMealColor(), null);
            iconView.setImageResource(R.drawable.ic_fork_knife_24x24);
            iconView.setColorFilter(color);

            valueView.setTextColor(color);
            valueView.setText(Nimbus.getFormattedString(R.string.strings_with_space,Carbs.getCarbsDecimalFormat().format(carbs.getValue()),unitName));
            // Carbs always show their meal tag; there is no NO_TAG check here.
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(carbs.getMeal().toString());
            typeView.setVisibility(View.INVISIBLE);
        } else if (datum instanceof Weight) {
            int color = Nimbus.getInstance().getResources().getColor(R.color.detail_weight, null);
            iconView.setImageResource(R.drawable.ic_scale_24x24);
            iconView.setColorFilter(color);
            valueView.setTextColor(color);
            valueView.setText(UnitConverter.formatWeight(datum.getValue()));
            tagView.setVisibility(View.GONE);
            // INVISIBLE keeps the type view's space in the layout, while the tag uses GONE and
            // gives up its space.
            typeView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Overridden so the tag lands on the inner cell, the view passed to the click listener; this
     * view itself never holds a tag.
     */
    @Override
    public void setTag(Object tag) {
        findViewById(R.id.datum_history_cell).setTag(tag);
    }
}
