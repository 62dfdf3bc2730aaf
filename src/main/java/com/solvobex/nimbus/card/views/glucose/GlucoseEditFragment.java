/*
 * Edits one glucose reading: its value, meal tag, fasting flag, note and time. initializeCalendar
 * reads the reading from the arguments and sets pairs of original and pending fields: startX and
 * startY for the value, originalTimestamp and selectedTimestamp for the time, noteText and
 * noteValue for the note, plus fasting. initializeUI needs glucose already set there. The text
 * watcher and the meal tag and fasting picker callbacks change only the pending fields. saveCard
 * writes them back to the reading and broadcasts CARD_EDITED, which the pager handles by
 * reloading.
 */
package com.solvobex.nimbus.card.views.glucose;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import app.logbook.LogbookFragment;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKEditCard;
import com.solvobex.nimbus.card.filter.BoundedDecimalFilter;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.picker.FastingPickerFragment;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.util.TimeZone;

public class GlucoseEditFragment extends TimestampCardEditFragment implements MealtagPickerFragment.OnMealtagChangedListener, FastingPickerFragment.OnFastingChangedListener {

    private Glucose glucose;

    /**
     * Holds the pending fasting choice. It is seeded from the reading in initializeCalendar,
     * changed by the picker, and written to the reading only in saveCard.
     */
    boolean fasting;

    /**
     * Holds the meal tag picker's display values, and onMealtagChanged indexes into it with the
     * picker's new value.
     */
    private String []mealPeriodValues;

    private Drawable normalBackground;
    private Drawable hyperBackground;
    private Drawable hypoBackground;

    /**
     * Returns null when there are no arguments. The key matches
     * GlucoseCardFragment.getArgumentKey.
     */
    private Glucose getGlucoseArgument() {
        if(getArguments()!=null) {
            return getArguments().getParcelable(Glucose.class.getName());
        }
        return null;
    }

    /**
     * Non-empty text is parsed into startY in display units. Clearing the field hides Done but
     * leaves startY at the last parsed value: typing "1", then "12", then deleting both digits
     * leaves startY at 1.
     */
    private void updateValueFromText(CharSequence s) {
        if (s.length() >= 1) {
            String value = s.toString();
            startY = GlucoseUnits.parseNumber(value).floatValue();
            onValueChanged();
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * This only adds the strike-through. onFastingChanged later sets or clears it as the choice
     * changes.
     */
    private void applyFastingLabel() {
        insulinTypeText.setText(R.string.fasting);

        if (!glucose.isFasting()) {
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * This compares the original value startX, not the edited startY, and it runs once from
     * initializeUI, so the background reflects the stored reading. A value exactly on a limit
     * counts as normal.
     */
    private void updateValueBackground() {
        float hypoLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimitDisplay()).floatValue();
        float hyperLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimitDisplay()).floatValue();

        if (startX < hypoLimit) {
            backgroundView.setBackground(hypoBackground);
        } else if (startX > hyperLimit) {
            backgroundView.setBackground(hyperBackground);
        } else {
            backgroundView.setBackground(normalBackground);
        }
    }

    @Override
    protected void saveCard() {
        // startY is in display units and is converted to mg/dL for storage; initializeCalendar
        // does the reverse conversion with toDisplayFloat.
        glucose.setValue(GlucoseUnits.toMgdlFloat(startY));
        glucose.setTimestamp(selectedTimestamp);
        String mealTag = mealTagText.getText().toString();
        // The meal tag is derived from the label text together with the card's calendar time.
        glucose.setMealTag(MealPeriod.determineMealPeriod(cardCalendar, mealTag));
        glucose.setNote(noteValue);
        glucose.setFasting(fasting);

        // The reading is updated before CARD_EDITED is sent, because the pager's handler reloads
        // the list and looks the reading up with indexOf.
        glucose.updateAndSyncChanges();

        Bundle args = new Bundle();
        args.putParcelable("card_datum", glucose);
        // The logbook time frame sent is the edited time from cardCalendar, not the original
        // timestamp.
        args.putLong("com.solvobex.nimbus.logbooktimeframe", cardCalendar.getTimeInMillis());

        CardMessage.CARD_EDITED.send(args);

        if (cardCreatedListener != null && cardCreatedListener instanceof HomeActivity) {
            if(getParentFragment()!=null && LogbookFragment.TAG.equalsIgnoreCase(getParentFragment().getTag())) {//If it's ParentFragment in case of Logbook. Fragment only in case of Timeline i.e. HomeActivity.
                Analytics.logCardEvent("Edit Card", "Logbook", "Glucose");
            } else {
                Analytics.logCardEvent("Edit Card", "Timeline", "Glucose");
            }
        }

        // The change listener is told after the broadcast, and then the editor closes.
        if (changeListener != null) {
            changeListener.onCardEdited(glucose);
        }
        finish();
    }

    @Override
    protected void onValueChanged() {
        // Done shows only when the pending value is at least the lower display limit, or when the
        // card is locked. If that limit is L, typing a value below L hides Done on an unlocked
        // card.
        boolean compare = startY >= GlucoseUnits.getLowerDisplayLimit() || isLocked;

        if (compare) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal) {
        // newVal indexes the same array the picker was built with in the meal tag row's click
        // handler.
        String selItem = mealPeriodValues[newVal];
        mealTagText.setText(selItem);
        onValueChanged();
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        mainValueEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* Not used. */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateValueFromText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                /* Not used. */
            }
        });

        // On focus, the value cell is highlighted, any open picker is dismissed and the keyboard
        // is shown. On losing focus, the highlight is cleared and the cursor moves to the end of
        // the text.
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

        mealTagRow.setOnClickListener(new DebouncedClickListener() {

                @Override
                public void onDebounceClick(View v) {
                    hideKeyboard();
                    dismissEditor();
                    // The picker is seeded with the current label text and this fragment as its
                    // callback, so onMealtagChanged receives the result.
                    MealtagPickerFragment fragment = MealtagPickerFragment.newInstance(mealTagText.getText().toString(), mealPeriodValues, GlucoseEditFragment.this);
                    showSubFragment(fragment, mealTagText, MealtagPickerFragment.class.getName());
                }
        });

        insulinTypeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // A click only requests focus. The focus listener below opens the picker, and
                // onResume relies on the same path.
                insulinTypeText.requestFocus();
            }
        });

        insulinTypeText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideKeyboard();
                topRightView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_highlight_topright, null));
                dismissEditor();
                // The picker is seeded from the pending choice, so it opens on what will be saved.
                FastingPickerFragment fragment = FastingPickerFragment.newInstance(fasting, GlucoseEditFragment.this);
                showSubFragment(fragment, insulinTypeText, FastingPickerFragment.class.getName());
            } else {
                topRightView.setBackground(null);
            }
        });
    }

    @Override
    protected void initializeUI(View root) {
        super.initializeUI(root);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_datacard_glucose, null);
        mealPeriodValues = MealPeriod.getMealPeriodDisplayValues();
        hypoBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose_hypo, null);
        hyperBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose_hyper, null);
        normalBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose, null);

        iconView.setImageDrawable(drawable);

        setInputFilters(new InputFilter[] {new BoundedDecimalFilter()});

        String displayValue = glucose.getGlucoseDisplayValue();
        // The stored value is formatted with GlucoseUnits.formatValue and parsed back before it is
        // compared with the display limits.
        float glucoseMgdlValue = GlucoseUnits.parseNumber(GlucoseUnits.formatValue(glucose.getValue())).floatValue();

        mainValueEdit.setText(displayValue);

        unitsText.setText(GlucoseUnits.getUnitLabel());

        // A value outside the display limits is shown in the non-editable lockedValueEdit instead
        // of the input. The units label is re-anchored beside it, because the input it would
        // normally follow is GONE.
        if (glucoseMgdlValue < GlucoseUnits.getLowerDisplayLimit()) {
            lockedValueEdit.setText(displayValue);
            mainValueEdit.setVisibility(View.GONE);
            lockedValueEdit.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams unitsParams = (RelativeLayout.LayoutParams) unitsText.getLayoutParams();
            unitsParams.addRule(RelativeLayout.RIGHT_OF, lockedValueEdit.getId());
            unitsParams.addRule(RelativeLayout.ALIGN_BOTTOM, lockedValueEdit.getId());
        } else if (glucoseMgdlValue > GlucoseUnits.getUpperDisplayLimit()) {
            lockedValueEdit.setText(displayValue);
            mainValueEdit.setVisibility(View.GONE);
            lockedValueEdit.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams unitsParams = (RelativeLayout.LayoutParams) unitsText.getLayoutParams();
            unitsParams.addRule(RelativeLayout.RIGHT_OF, lockedValueEdit.getId());
            unitsParams.addRule(RelativeLayout.ALIGN_BOTTOM, lockedValueEdit.getId());
        }

        mealTagText.setText(glucose.getMealTag().toString());

        // Done starts in the state given by startY, which equals startX at this point.
        updateValueBackground();
        onValueChanged();

        View insulinSpacerRight = root.findViewById(R.id.row_insulin_right);
        View insulinSpacerLeft = root.findViewById(R.id.row_insulin_left);
        insulinTypeText.setVisibility(View.VISIBLE);
        insulinSpacerRight.setVisibility(View.VISIBLE);
        insulinSpacerLeft.setVisibility(View.VISIBLE);
        applyFastingLabel();

        // On a locked card the value and timestamp rows stay clickable but not focusable. The
        // value fields and the date and time texts are neither focusable nor clickable, so none of
        // them can be edited.
        if (isLocked) {
            mainValueRow.setClickable(true);
            timestampRow.setClickable(true);

            mainValueRow.setFocusable(false);
            timestampRow.setFocusable(false);

            mainValueEdit.setFocusable(false);
            mainValueEdit.setClickable(false);

            lockedValueEdit.setFocusable(false);
            lockedValueEdit.setClickable(false);

            dateText.setClickable(false);
            dateText.setFocusable(false);
            timeText.setClickable(false);
            timeText.setFocusable(false);
        }
    }

    @Override
    public void onFastingChanged(NumberPicker picker, int oldVal, int newVal) {
        // Picker index 0 means fasting, and any other index means not fasting.
        boolean newFasting = (newVal == 0);

        fasting = newFasting;

        if(!fasting){
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the caller asks for the InsulinOrFasting field, focusing the label opens the
        // fasting picker straight away through its focus listener.
        String field = getArguments().getString(MKEditCard.Field.value);
        if (MKEditCard.InsulinOrFasting.value.equals(field)) {
            insulinTypeText.requestFocus();
        }
    }

    @Override
    protected void initializeCalendar() {
        super.initializeCalendar();
        glucose = getGlucoseArgument();
        isLocked = (glucose !=null) && glucose.isLocked();

        // startX and startY both start at the stored value in display units. Until the user types,
        // saveCard converts that same value back to mg/dL.
        startX = GlucoseUnits.toDisplayFloat(glucose.getValue());
        originalTimestamp = glucose.getTimestamp();
        noteText = glucose.getNote();
        fasting = glucose.isFasting();

        startY = startX;
        selectedTimestamp = originalTimestamp;
        noteValue = noteText;

        cardCalendar.setTimeInMillis(selectedTimestamp);
        // The calendar takes the reading's own timezone, so the displayed date and time match
        // where the reading was recorded.
        cardCalendar.setTimeZone(TimeZone.getTimeZone(glucose.getTimezone()));
    }
}
