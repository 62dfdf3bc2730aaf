/*
 * Lets the user type a new weight reading and save it as a new entry. Each text change re-checks
 * the input so the done button shows only for a positive number. saveCard builds a Weight from the
 * parsed text, the card calendar's instant and zone ID, and the note, then saves and syncs it. It
 * finishes the card and passes a result intent with the datum and type code 4 to
 * handleCardCreated. initializeUI sets the weight drawables, hint, units label and input filter,
 * and hides the meal tag.
 */
package com.solvobex.nimbus.card.views.weight;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.filter.LocaleDecimalFilter;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.TimestampedCard;

import app.profile.settings.ProfileSettings;

public class WeightAddCard extends TimestampedCard {

    /**
     * Empty text hides the button. Non-empty text shows it only when parseLocalizedFloat gives
     * more than zero, so "0" or "-2" keep it hidden. isSubmitting is cleared only on the path that
     * shows the button.
     */
    private void updateSaveVisibility(CharSequence s) {
        if (s.length() == 0) {
            doneButton.setVisibility(View.GONE);
        }
        if (s.length() >= 1) {

            if (parseLocalizedFloat(s.toString()) > 0) {
                doneButton.setVisibility(View.VISIBLE);
                isSubmitting = false;
            } else {
                doneButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void saveCard() {
        // Turned off before the parse and save so further taps cannot start a second save of the
        // same reading.
        doneButton.setClickable(false);
        // Parsed with the same locale-aware helper as the visibility check, so this is the
        // positive value that made the button visible.
        float displayWeight = parseLocalizedFloat(mainValueEdit.getText().toString());
        long timestamp = cardCalendar.getTime().getTime();
        String timezone = cardCalendar.getTimeZone().getID();
        String note = noteEdit.getEditableText().toString();
        Weight newWeight = new Weight(displayWeight, timestamp, timezone, note);
        newWeight.saveNewAndSyncChanges();
        Intent returnIntent = new Intent().putExtra("card_datum", newWeight);
        // Type code 4 is the same code WeightEditCard puts in its edited-card bundle.
        returnIntent.putExtra("card_type", 4);
        trackAddCard("Weight");
        finish();
        handleCardCreated(returnIntent);
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();
        mainValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Set on every keystroke; updateSaveVisibility clears it again only when the new
                // text is a positive number, so invalid text leaves it true.
                isSubmitting = true;
                updateSaveVisibility(s);
            }

        });
    }

    @Override
    protected void initializeUI(View view) {
        super.initializeUI(view);
        Drawable cardDrawable = getResources().getDrawable(R.drawable.datacard_weight, null);
        Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_weight, null);

        mainValueEdit.setHint(getString(R.string.weight_value_hint));
        unitsText.setText(ProfileSettings.instance.getWeightUnitLabel());

        backgroundView.setBackground(cardDrawable);
        iconView.setImageDrawable(iconDrawable);

        // The meal tag row is made non-focusable here and its text view is hidden below, since a
        // weight entry has no meal tag.
        mealTagRow.setFocusableInTouchMode(false);

        setInputFilters(new InputFilter[]{new LocaleDecimalFilter()});

        view.findViewById(R.id.text_card_edit_mealtag).setVisibility(View.GONE);
    }

}
