/*
 * Creates a new glucose reading card. initializeUI sets up the icon, units, hint and meal period
 * text, plus a "fasting" label that is struck through while fasting is off. The text watcher
 * checks the typed value against the GlucoseUnits lower display limit to show or hide the done
 * button. The fasting and meal labels open picker fragments, whose callbacks update
 * fastingSelected and the meal text. saveCard builds a Glucose from the field text, the calendar,
 * the meal period and the fasting flag, saves and syncs it, logs where the card was added, and
 * passes an intent to handleCardCreated.
 */
package com.solvobex.nimbus.card.views.glucose;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.NumberPicker;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;
import app.logbook.LogbookFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.filter.BoundedDecimalFilter;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.picker.FastingPickerFragment;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;

/**
 * Add Glucose Card Fragment
 * 
 */
public class GlucoseAddFragment extends TimestampedCard implements FastingPickerFragment.OnFastingChangedListener, MealtagPickerFragment.OnMealtagChangedListener {

	private String[] mealPeriods;

    /**
     * While this is false the fasting label is struck through, and the two are kept in step
     * everywhere they change.
     */
    private boolean fastingSelected = false;

	@Override
	protected void initializeUI(View view){

	    super.initializeUI(view);

		Drawable iconDrawable = ResourcesCompat
                .getDrawable(getResources(), R.drawable.icon_datacard_glucose, null);
		mealPeriods = MealPeriod.getMealPeriodDisplayValues();
		Drawable backgroundDrawable = ResourcesCompat
                .getDrawable(getResources(), R.drawable.datacard_glucose, null);
        mainValueEdit.setHint(GlucoseUnits.getEmptyValuePattern());
		unitsText.setText(GlucoseUnits.getUnitLabel());
		backgroundView.setBackground(backgroundDrawable);
		iconView.setImageDrawable(iconDrawable);

		mealTagText.setText(mealPeriods[0]);
        View rightRow = view.findViewById(R.id.row_insulin_right);
        View leftRow = view.findViewById(R.id.row_insulin_left);
        rightRow.setVisibility(View.VISIBLE);
        leftRow.setVisibility(View.VISIBLE);
        insulinTypeText.setVisibility(View.VISIBLE);
        insulinTypeText.setText(R.string.fasting);
        // The strike-through marks fasting as off, which matches the false default of
        // fastingSelected.
        insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        topRightView.setClickable(true);

		this.setInputFilters(new InputFilter[] { new BoundedDecimalFilter() });

		updateGlucoseMealTag(mealPeriods);

        // Runs after updateGlucoseMealTag, so it sees whatever tag that call leaves in
        // mealTagText. A pre-breakfast tag turns fasting on by default.
        if(mealTagText.getText().toString().equalsIgnoreCase(Nimbus.getResourceString(R.string.prebreakfast))){
            // AND with the inverted flag clears only the strike-through bit and keeps the other
            // paint flags.
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            fastingSelected = true;
        }

	}

	@Override
	protected void initializeListeners() {
		super.initializeListeners();
		mainValueEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
                // An empty field shows the unit's value pattern as the hint, and a single space
                // hides it once anything is typed.
                if(s.length()==0){
                    mainValueEdit.setHint(GlucoseUnits.getEmptyValuePattern());
                }
                else{
                    mainValueEdit.setHint(" ");
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count) {
                    // Every change sets isSubmitting, and updateHintVisibility clears it again
                    // only for a value at or above the lower limit.
                    isSubmitting = true;
                    updateHintVisibility(s);
			}

		});

		// Gaining focus highlights the value corner, closes any open sub-editor and shows the
		// keyboard. Losing focus moves the cursor to the end of the text.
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

		insulinTypeText.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onDebounceClick(View v) {
                // A click only requests focus, and the focus listener below is what opens the
                // fasting picker.
                insulinTypeText.requestFocus();
            }
        });


		insulinTypeText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                hideKeyboard();
                topRightView.setBackground(ResourcesCompat
                        .getDrawable(getResources(), R.drawable.datacard_highlight_topright, null));
                dismissEditor();
                // The picker starts from the current fasting flag and reports back through
                // onFastingChanged.
                showSubFragment(FastingPickerFragment.newInstance(fastingSelected,GlucoseAddFragment.this),
                        insulinTypeText,FastingPickerFragment.class.getName());
            } else {
                topRightView.setBackground(null);
            }
        });
		mealTagRow.setOnClickListener(v -> {
			hideKeyboard();
			openMealPicker();
		});
	}

	private void openMealPicker() {
        MealtagPickerFragment mealPicker = MealtagPickerFragment.newInstance(
                mealTagText.getText().toString(),
                mealPeriods,
                this);
        FragmentTransaction ft = Nimbus.getInstance()
                .beginTransaction(getChildFragmentManager(),R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom);
        ft.replace(R.id.content_frame_editable_card, mealPicker, MealtagPickerFragment.class.getName());
        ft.commit();
    }

    private void updateHintVisibility(CharSequence s) {
        // Empty text hides the done button. Otherwise the parsed value is compared with the
        // display limit, and only a value at or above it shows the button.
        if(s.length() == 0){
            doneButton.setVisibility(View.GONE);
        }
        if(s.length() >= 1) {
            String text = s.toString();
            float value = parseLocalizedFloat(text);
            if (value >= GlucoseUnits.getLowerDisplayLimit()) {
                doneButton.setVisibility(View.VISIBLE);
                isSubmitting = false;
            } else {
                doneButton.setVisibility(View.GONE);
            }

        }

    }



    //Saves the new glucose reading
	@Override
	protected void saveCard() {
        // Turning off clicks first stops a second tap from saving the same reading twice.
        doneButton.setClickable(false);
        String note = noteEdit.getEditableText().toString();
        // Reads the value from the field text at save time rather than from a stored field.
        float glucoseValue = parseLocalizedFloat(mainValueEdit.getText().toString());
        long timeInMillis = cardCalendar.getTimeInMillis();
        String timezone = cardCalendar.getTimeZone().getID();
        MealPeriod mealPeriod = MealPeriod.determineMealPeriod(
                cardCalendar, mealTagText.getText().toString());
        Datum newGlucose = new Glucose(
                glucoseValue, timeInMillis, timezone, mealPeriod, note, null,fastingSelected);
        newGlucose.saveNewAndSyncChanges();
        Intent intent = new Intent()
                .putExtra("card_datum", newGlucose);
        // Uses the same key that initializeCalendar reads, carrying the card's time in
        // milliseconds.
        intent.putExtra("com.solvobex.nimbus.logbooktimeframe", cardCalendar.getTimeInMillis());
        intent.putExtra("card_type", 1);
        // Analytics are logged only when the listener is HomeActivity. A parent fragment tagged as
        // the logbook counts as Logbook, and anything else counts as Timeline.
        if (cardCreatedListener instanceof HomeActivity){
            if (getParentFragment() != null && LogbookFragment.TAG.equalsIgnoreCase(getParentFragment().getTag())){
                Analytics.logEvent("Add Card","Logbook","Glucose");
            } else {
                Analytics.logEvent("Add Card","Timeline","Glucose");
            }
        }
        handleCardCreated(intent);
		finish();
	}

    @Override
    public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal) {
        // Only the label changes here; the meal period is resolved from this text when saving.
        mealTagText.setText(mealPeriods[newVal]);
    }

    @Override
    protected void initializeCalendar() {
        super.initializeCalendar();

        if (getArguments() != null) {
            long logbookMsTimestamp = getArguments().getLong("com.solvobex.nimbus.logbooktimeframe",0);
            // Only a positive timestamp that is not in the future replaces the default time. A
            // missing key gives 0, which keeps the calendar set by super.
            if(logbookMsTimestamp > 0 && logbookMsTimestamp <= System.currentTimeMillis()){
                cardCalendar.setTimeInMillis(logbookMsTimestamp);
            }
        }
    }

    @Override
    public void onFastingChanged(NumberPicker picker, int oldVal, int newVal) {
        // Picker index 0 means fasting, and any other index means not fasting.
        fastingSelected = (newVal == 0);

        if(!fastingSelected){
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            insulinTypeText.setPaintFlags(insulinTypeText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

}
