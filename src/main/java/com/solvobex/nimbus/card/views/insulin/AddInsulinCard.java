/*
 * Builds a new insulin entry on a timestamped card: the user types a dose, picks an insulin type
 * and a meal tag through picker fragments, and saveCard turns the current view contents into an
 * Insulin record. initializeUI loads the label arrays and drawables and seeds the type from the
 * stored profile index, and initializeListeners wires the value box and both pickers. The picker
 * callbacks write back into the text views and selectedTypeIndex. The shown type label decides the
 * card background, and the done button appears only while the typed value parses above zero. On
 * save, the chosen type index is stored back as the next default.
 */
package com.solvobex.nimbus.card.views.insulin;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.NumberPicker;

import androidx.core.content.res.ResourcesCompat;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.filter.LeadingZeroDecimalFilter;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.picker.InsulinTypePickerFragment;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.Calendar;

public class AddInsulinCard extends TimestampedCard implements InsulinTypePickerFragment.OnInsulinTypeChangedListener,
                                                                MealtagPickerFragment.OnMealtagChangedListener {

    /**
     * Index into insulinTypeLabels. It starts at the stored default and changes through the type
     * picker.
     */
    private int                  selectedTypeIndex;
    /**
     * Backgrounds swapped by updateTypeBackground; all three are loaded in initializeUI before the
     * first call.
     */
    private Drawable             rapidDrawable;
    private Drawable             longDrawable;
    private Drawable             premixDrawable;
    /**
     * Short type labels from resources; a label equal to entry 0 selects the rapid background,
     * entry 1 the long one, and any other label selects premix.
     */
    private String[]             insulinTypeLabels;
    /**
     * Display labels for meal periods, shared with the meal picker so its index maps straight back
     * into this array.
     */
    private String[]             mealPeriodLabels;

    /**
     * Shows the done button only for a value that parses above zero. For example "2.5" shows it
     * and clears isSubmitting, while "0" or an empty box hides it.
     */
    private void updateValueVisibility(CharSequence s) {
        if (s.length() == 0) {
            doneButton.setVisibility(View.GONE);
        }
        // Empty text returns here, so parseLocalizedFloat is only called on non-empty input.
        if (s.length() < 1) {
            return;
        }
        float val = parseLocalizedFloat(s.toString());
        if (val > 0f) {
            doneButton.setVisibility(View.VISIBLE);
            isSubmitting = false;
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the displayed label text against the label array, so it must run after
     * insulinTypeText has been set.
     */
    private void updateTypeBackground() {
        String currentType = insulinTypeText.getText().toString();
        if (currentType.equals(insulinTypeLabels[0])) {
            backgroundView.setBackground(rapidDrawable);
        } else if (currentType.equals(insulinTypeLabels[1])) {
            backgroundView.setBackground(longDrawable);
        } else {
            backgroundView.setBackground(premixDrawable);
        }
    }

    @Override
    protected void saveCard() {
        // Turning off clicks on the done button keeps a repeat tap from starting a second save
        // while this one runs.
        doneButton.setClickable(false);
        String noteValue = noteEdit.getEditableText().toString();
        // Every field is read back from the views at save time: the meal tag and type are parsed
        // from their displayed labels, and the time and zone come from cardCalendar.
        MealPeriod mealPeriod = MealPeriod.fromString(mealTagText.getText().toString());
        float value = parseLocalizedFloat(mainValueEdit.getText().toString());
        long timestamp = cardCalendar.getTimeInMillis();
        String timezone = cardCalendar.getTimeZone().getID();
        InsulinType insulinType = InsulinType.fromString(insulinTypeText.getText().toString());
        Datum insulinDatum = new Insulin(value, insulinType, timestamp, timezone, mealPeriod, noteValue);
        insulinDatum.saveNewAndSyncChanges();

        // Remember the chosen type as the default for the next card
        ProfileSettings.instance.setInsulinTypeIndex(selectedTypeIndex);

        // The result carries the new datum and card type 2, the same keys and code that
        // EditInsulinCard uses for insulin.
        Intent result = new Intent().putExtra("card_datum", insulinDatum);
        result.putExtra("card_type", 2);
        trackAddCard("Insulin");
        finish();
        handleCardCreated(result);
    }

    @Override
    public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal){
        // newVal indexes mealPeriodLabels, the same array handed to the meal picker.
        mealTagText.setText(mealPeriodLabels[newVal]);
    }

    @Override
    public void onInsulinTypeChanged(NumberPicker picker, int oldVal, int newVal){
        // Keeps the index in step with the shown label so saveCard stores the picked type as the
        // next default.
        selectedTypeIndex = newVal;
        insulinTypeText.setText(insulinTypeLabels[newVal]);
        updateTypeBackground();
    }


    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        // onTextChanged sets isSubmitting to true before updateValueVisibility, which clears it
        // again only for a positive value.
        mainValueEdit.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {
                // Show the value hint only while the box is empty.
                if( s.length() == 0 ) {
                    mainValueEdit.setHint(getString(R.string.insulin_value_hint));
                } else {
                    // A single space replaces the hint while the box holds text.
                    mainValueEdit.setHint(" ");
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isSubmitting = true;
                updateValueVisibility(s);
            }
        });

        // On gaining focus, highlights the top-left corner, closes any open editor and shows the
        // keyboard; on losing focus, removes the highlight and moves the cursor to the end of the
        // text.
        mainValueEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                topLeftView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_highlight_topleft, null));
                dismissEditor();
                showKeyboardFor(mainValueEdit);
            } else {
                topLeftView.setBackground(null);
                mainValueEdit.setSelection(mainValueEdit.getText().length());
            }
        });

        // The click only requests focus; the picker itself is opened by the focus listener below.
        insulinTypeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                insulinTypeText.requestFocus();
            }
        });


        // Hides the keyboard and closes any open editor before showing the type picker, so that
        // only one input surface is open at a time.
        insulinTypeText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideKeyboard();
                topRightView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_highlight_topright, null));
                dismissEditor();

                // The picker starts at the current label and reports the choice back through
                // onInsulinTypeChanged.
                InsulinTypePickerFragment picker = InsulinTypePickerFragment.newInstance(insulinTypeText.getText().toString(), this);
                showSubFragment(picker, insulinTypeText, InsulinTypePickerFragment.class.getName());
            } else {
                topRightView.setBackground(null);
            }
        });


        mealTagRow.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                hideKeyboard();
                // AddInsulinCard.this is needed because inside the anonymous listener, this would
                // refer to the listener itself.
                MealtagPickerFragment picker = MealtagPickerFragment.newInstance(mealTagText.getText().toString(), mealPeriodLabels, AddInsulinCard.this);
                showSubFragment(picker, mealTagText, MealtagPickerFragment.class.getName());
            }
        });

    }

    @Override
    protected void initializeUI(View rootView) {
        super.initializeUI(rootView);

        Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_insulin, null);
        rapidDrawable = getResources().getDrawable(R.drawable.datacard_insulin_rapid, null);
        longDrawable = getResources().getDrawable(R.drawable.datacard_insulin_long, null);
        premixDrawable = getResources().getDrawable(R.drawable.datacard_insulin_premix, null);

        insulinTypeLabels = getResources().getStringArray(R.array.insulin_types_short);
        mealPeriodLabels = MealPeriod.getMealPeriodDisplayValues();

        View staticText1 = rootView.findViewById(R.id.row_insulin_right);
        View staticText2 = rootView.findViewById(R.id.row_insulin_left);

        mainValueEdit.setHint(getString(R.string.insulin_value_hint));

        unitsText.setText(getString(R.string.insulin_card_units));
        insulinTypeText.setVisibility(View.VISIBLE);

        // Seeds both the shown label and selectedTypeIndex from the stored profile index; that
        // index must lie within insulinTypeLabels.
        int insulinTypeIndex = selectedTypeIndex = ProfileSettings.instance.getInsulinTypeIndex();
        insulinTypeText.setText(insulinTypeLabels[insulinTypeIndex]);
        topRightView.setClickable(true);
        staticText1.setVisibility(View.VISIBLE);
        staticText2.setVisibility(View.VISIBLE);

        // Runs after the type label is set, since the background is chosen from that text.
        updateTypeBackground();
        iconView.setImageDrawable(iconDrawable);
        // Starts on the first meal label, then updateInsulinMealTag is given the card's hour of
        // day.
        mealTagText.setText(mealPeriodLabels[0]);

        setInputFilters(new InputFilter[] {new LeadingZeroDecimalFilter()});

        int hour = cardCalendar.get(Calendar.HOUR_OF_DAY);
        updateInsulinMealTag(hour, mealPeriodLabels);
    }

}
