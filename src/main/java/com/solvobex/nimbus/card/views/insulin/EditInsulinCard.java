/*
 * Edits an existing Insulin entry passed in the fragment arguments. initializeCalendar reads the
 * entry and copies its value, type, meal tag, note and timestamp into working fields: startX keeps
 * the original value and startY holds the edited one. initializeUI then fills the views from those
 * fields. Text edits, type picks and meal picks update the working fields and call onValueChanged,
 * which shows the done button only while startY is above zero. saveCard writes the working fields
 * back onto the same Insulin object, syncs it, broadcasts a CARD_EDITED message and notifies
 * changeListener.
 */
package com.solvobex.nimbus.card.views.insulin;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import androidx.core.content.res.ResourcesCompat;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKEditCard;
import com.solvobex.nimbus.card.filter.LeadingZeroDecimalFilter;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.picker.InsulinTypePickerFragment;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

public class EditInsulinCard extends TimestampCardEditFragment implements InsulinTypePickerFragment.OnInsulinTypeChangedListener,
                                                                             MealtagPickerFragment.OnMealtagChangedListener  {

    private Drawable             rapidDrawable;
    private Drawable             longDrawable;
    private Drawable             premixDrawable;
    private String[]             insulinTypeLabels;
    private String[]             mealPeriodLabels;
    /**
     * The entry being edited; saveCard mutates this same object rather than creating a new one.
     */
    private Insulin insulin;
    /**
     * Working copies of the type and meal tag, changed by the pickers and written back on save.
     */
    private InsulinType insulinType;
    private MealPeriod mealPeriod;

    /**
     * Reads the Insulin stored under its class name, the same key
     * InsulinCardFragment.getArgumentKey returns.
     */
    private Insulin readInsulinArgument() {
        Bundle args = getArguments();
        Insulin insulin = args.getParcelable(Insulin.class.getName());
        return insulin;
    }

    /**
     * Parses with the default locale's NumberFormat, so "2,5" reads as 2.5 under a comma-decimal
     * locale. NumberFormat.parse reads the longest leading number, so "3u" gives 3. Text that does
     * not start with a number throws ParseException, which hides the done button and leaves startY
     * unchanged.
     */
    private void onValueEdited(CharSequence s) {
        if (s.length() == 0) {
            doneButton.setVisibility(View.GONE);
        } else if (s.length() >= 1) {
            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            Number value = null;
            try {
                value = nf.parse(s.toString());
            } catch (ParseException e) {
                Log.e("Nimbus", "Parser Exception: ", e);
                doneButton.setVisibility(View.GONE);
                return;
            }

            // Reached only when the parse succeeds, so value is set here.
            startY = value.floatValue();
            // Re-evaluates the done button from the new startY.
            onValueChanged();
        }
    }

    /**
     * Goes by the insulinType field instead of the label text; any type other than RAPID or LONG
     * gets the premix background.
     */
    private void updateTypeBackground() {
        if (insulinType.equals(InsulinType.RAPID)) {
            backgroundView.setBackground(rapidDrawable);
        } else if (insulinType.equals(InsulinType.LONG)) {
            backgroundView.setBackground(longDrawable);
        } else {
            backgroundView.setBackground(premixDrawable);
        }
    }

    @Override
    protected void saveCard() {

        // Update edited values to display to user
        insulin.setValue(startY);
        insulin.setTimestamp(selectedTimestamp);
        insulin.setMealTag(mealPeriod);
        insulin.setNote(noteValue);
        insulin.setInsulinType(insulinType);

        // Persists the mutated entry and syncs it.
        insulin.updateAndSyncChanges();

        // Notify any waiting fragments and return the updated object
        Bundle result = new Bundle();
        result.putParcelable("card_datum", insulin);
        result.putInt("card_type", 2);
        // CARD_EDITED carries the same card_datum and card_type 2 keys that AddInsulinCard puts in
        // its result.
        CardMessage.CARD_EDITED.send(result);

        new Intent().putExtra("card_datum", insulin).putExtra("card_type", 2);
        logEditEvent("Insulin");

        // changeListener is optional; when it is null, the broadcast above is the only notice.
        if (changeListener != null) {
            changeListener.onCardEdited(insulin);
        }
        finish();
    }

    /**
     * Called after every value, type or meal change. For example, startY of 0 hides the button and
     * 0.5 shows it.
     */
    @Override
    protected void onValueChanged() {
        if (startY > 0) {
            doneButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal){
        mealTagText.setText(mealPeriodLabels[newVal]);
        // The period is parsed from the label so that saveCard stores the picked value.
        mealPeriod = MealPeriod.fromString(mealPeriodLabels[newVal]);
        onValueChanged();
    }

    @Override
    public void onInsulinTypeChanged(NumberPicker picker, int oldVal, int newVal){
        insulinTypeText.setText(insulinTypeLabels[newVal]);
        // The type is parsed from the picked label; updateTypeBackground reads this field, so it
        // has to be set first.
        insulinType = InsulinType.fromString(insulinTypeLabels[newVal]);
        updateTypeBackground();
        onValueChanged();
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        mainValueEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) { onValueEdited(s); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Trims surrounding whitespace by rewriting the text. The rewrite fires this watcher
            // again, and on that second pass the lengths match, so it stops. For example, " 4 "
            // becomes "4".
            public void afterTextChanged(Editable s) {
                String oldValue = s.toString();
                String newValue = s.toString().trim();
                if (newValue.length() != oldValue.length()) {
                    mainValueEdit.setText(newValue);
                    return;
                }
            }
        });

        // On gaining focus, highlights the top-left corner, closes any open editor and shows the
        // keyboard; on losing focus, moves the cursor to the end of the text.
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

        // The click only requests focus; the type picker is opened by the focus listener below.
        insulinTypeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                insulinTypeText.requestFocus();
            }
        });

        insulinTypeText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideKeyboard();
                topRightView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_highlight_topright, null));
                dismissEditor();

                // The picker starts at the current label and reports back to onInsulinTypeChanged.
                InsulinTypePickerFragment picker = InsulinTypePickerFragment.newInstance(insulinTypeText.getText().toString(), EditInsulinCard.this);
                showSubFragment(picker, insulinTypeText, InsulinTypePickerFragment.class.getName());
            } else {
                topRightView.setBackground(null);
            }
        });

        mealTagRow.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                hideKeyboard();
                // Unlike the add card, this also closes any open editor before showing the meal
                // picker.
                dismissEditor();
                MealtagPickerFragment picker = MealtagPickerFragment.newInstance(mealTagText.getText().toString(), mealPeriodLabels, EditInsulinCard.this);
                showSubFragment(picker, mealTagText, MealtagPickerFragment.class.getName());
            }
        });
    }

    @Override
    protected void initializeUI(View rootView) {
        super.initializeUI(rootView);

        rapidDrawable = getResources().getDrawable(R.drawable.datacard_insulin_rapid, null);
        longDrawable = getResources().getDrawable(R.drawable.datacard_insulin_long, null);
        premixDrawable = getResources().getDrawable(R.drawable.datacard_insulin_premix, null);

        insulinTypeLabels = getResources().getStringArray(R.array.insulin_types_short);
        mealPeriodLabels = MealPeriod.getMealPeriodDisplayValues();

        View staticText1 = rootView.findViewById(R.id.row_insulin_right);
        View staticText2 = rootView.findViewById(R.id.row_insulin_left);

        Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_insulin, null);
        iconView.setImageDrawable(iconDrawable);

        // Filters are installed before the initial text is set. Setting the text fires the
        // watcher, so onValueEdited recomputes startY from the formatted original value.
        setInputFilters(new InputFilter[] {new LeadingZeroDecimalFilter()});
        mainValueEdit.setText(decimalFormat.format(startX));

        unitsText.setText(getString(R.string.insulin_card_units));
        insulinTypeText.setVisibility(View.VISIBLE);
        staticText1.setVisibility(View.VISIBLE);
        staticText2.setVisibility(View.VISIBLE);

        // Labels come from the loaded entry itself rather than from the picker arrays.
        insulinTypeText.setText(insulin.getInsulinType().getShortName());
        mealTagText.setText(insulin.getMealTag().toString());


        // Background and done button reflect the loaded entry before any edit is made.
        updateTypeBackground();
        onValueChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the caller asks for the insulin-or-fasting field, focusing the type text triggers
        // its focus listener, which opens the type picker.
        String focusField = getArguments().getString(MKEditCard.Field.value);
        if (MKEditCard.InsulinOrFasting.value.equals(focusField)) {
            insulinTypeText.requestFocus();
        }
    }

    @Override
    protected void initializeCalendar() {
        super.initializeCalendar();
        // initializeUI reads insulin, startX and insulinType, so they must already be set from
        // here.
        insulin = readInsulinArgument();

        startX = insulin.getValue();
        insulinType = insulin.getInsulinType();
        originalTimestamp = insulin.getTimestamp();
        mealPeriod = insulin.getMealTag();
        noteText = insulin.getNote();

        // Working copies start equal to the originals, so saving without edits writes back the
        // same values.
        startY = startX;
        selectedTimestamp = originalTimestamp;
        noteValue = noteText;

        // The time is set in milliseconds and then the entry's stored zone is applied; this keeps
        // the same instant but shows it in the zone it was logged in.
        cardCalendar.setTimeInMillis(originalTimestamp);
        cardCalendar.setTimeZone(TimeZone.getTimeZone(insulin.getTimezone()));
    }

}
