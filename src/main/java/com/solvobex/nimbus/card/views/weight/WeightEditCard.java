/*
 * Edits an existing weight reading. initializeCalendar reads the weight from the arguments and
 * keeps the original value, timestamp and note. It also copies them into working fields and sets
 * the calendar's instant and zone. initializeUI puts the starting value into the edit field. Each
 * text change is parsed with the default locale's NumberFormat into startY, and onValueChanged
 * shows done only for a positive value. saveCard writes the working fields back, updates and syncs
 * the weight, broadcasts CARD_EDITED, notifies changeListener and finishes.
 */
package com.solvobex.nimbus.card.views.weight;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.filter.LocaleDecimalFilter;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import app.profile.settings.ProfileSettings;

public class WeightEditCard extends TimestampCardEditFragment {

    private Weight weight;

    /**
     * The key is the Weight class name, matching WeightDetailCard.getArgumentKey.
     */
    private Weight readWeightArgument() {
        return getArguments().getParcelable(Weight.class.getName());
    }

    /**
     * Empty text hides done. Text that fails to parse logs the error, hides done and leaves startY
     * unchanged. Otherwise startY takes the value and visibility is recomputed. NumberFormat.parse
     * reads only a leading number, so "72.5kg" gives 72.5 in an English locale, and "72,5" gives
     * 72.5 in a comma-decimal locale.
     */
    private void parseInput(CharSequence input) {
        if (input.length() >= 1) {
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            Number number = null;
            try {
                number = format.parse(input.toString());
            } catch (ParseException e) {
                Log.e("Nimbus", "Parser Exception: ", e);
                doneButton.setVisibility(View.GONE);
                return;
            }
            // number is non-null here, since a parse failure returns above.
            startY = number.floatValue();
            onValueChanged();
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void saveCard() {
        // startY holds the last text that parsed; the button is hidden whenever the current text
        // does not parse.
        weight.setValue(startY);
        weight.setTimestamp(selectedTimestamp);
        weight.setNote(noteValue);
        weight.updateAndSyncChanges();
        Bundle extras = new Bundle();

        extras.putParcelable("card_datum", weight);
        extras.putInt("card_type", 4);
        // WeightListCard's handler reads "card_datum" from this bundle to find the weight's new
        // index after it reloads the list.
        CardMessage.CARD_EDITED.send(extras);

        new Intent().putExtra("card_datum", weight).putExtra("card_type", 4);

        logEditEvent("Weight");
        // changeListener is optional, so saving works with no listener set.
        if (changeListener != null) {
            changeListener.onCardEdited(weight);
        }
        finish();
    }

    @Override
    protected void onValueChanged() {
        // Zero or negative hides done, e.g. text "-3" parses to -3 and keeps the button hidden.
        if (startY > 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        mainValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                parseInput(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void initializeUI(View view) {
        super.initializeUI(view);
        Drawable cardDrawable = getResources().getDrawable(R.drawable.datacard_weight, null);
        Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_weight, null);

        iconView.setImageDrawable(iconDrawable);

        mainValueEdit.setHint(R.string.weight_value_hint);
        unitsText.setText(ProfileSettings.instance.getWeightUnitLabel());

        mainValueEdit.setFilters(new InputFilter[]{new LocaleDecimalFilter()});

        // Formatted with "###0.#", e.g. 81.0 shows as "81" and 81.47 as "81.5"; startX and
        // decimalFormat are both assigned in initializeCalendar.
        mainValueEdit.setText("" + decimalFormat.format(startX));

        mealTagRow.setFocusableInTouchMode(false);
        mealTagText.setVisibility(View.GONE);

        backgroundView.setBackground(cardDrawable);
        // Sets the first visibility from startY, which initializeCalendar set equal to the
        // original value.
        onValueChanged();
    }

    @Override
    protected void initializeCalendar() {
        super.initializeCalendar();
        weight = readWeightArgument();
        startX = weight.getDisplayValue();
        originalTimestamp = weight.getTimestamp();
        noteText = weight.getNote();

        // startY, selectedTimestamp and noteValue are the working copies that edits change and
        // saveCard writes. startX, originalTimestamp and noteText keep the values as loaded.
        startY = startX;
        selectedTimestamp = originalTimestamp;
        noteValue = noteText;

        cardCalendar.setTimeInMillis(selectedTimestamp);
        // Calendar.setTimeZone keeps the instant set above, so only the displayed date fields
        // follow the weight's stored zone.
        cardCalendar.setTimeZone(TimeZone.getTimeZone(weight.getTimezone()));
        decimalFormat = new DecimalFormat("###0.#");
    }

}
