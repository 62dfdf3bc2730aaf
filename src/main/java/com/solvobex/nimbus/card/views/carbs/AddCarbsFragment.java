/*
 * Editor for a new carbs entry built on TimestampedCard: it sets the carbs icon, units and hint,
 * chooses an initial meal tag from the card's time, lets the user change the tag through a picker
 * and tints the card to match the tag. Typing a value reveals the done button, and saveCard builds
 * a Carbs record from the fields, saves and syncs it, and hands it on in an Intent.
 */
package com.solvobex.nimbus.card.views.carbs;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.filter.MaxThreeDigitFilter;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.Calendar;

public class AddCarbsFragment extends TimestampedCard implements MealtagPickerFragment.OnMealtagChangedListener {

    private Drawable snackBackground;
    private Drawable breakfastBackground;
    private Drawable lunchBackground;
    private Drawable dinnerBackground;

	/**
	 * Loaded from the carbs meal-tag array resource in initializeUI; updateMealBackground maps
	 * indexes 0, 1 and 2 to the snack, breakfast and lunch backgrounds, so the array order
	 * matters.
	 */
	private String[] mealTags;

    @Override
	public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal) {

		// newVal is used as an index into mealTags, so the picker must list the same array in the
		// same order.
		mealTagText.setText(mealTags[newVal]);
        updateMealBackground();
	}
	
	private void openMealTagPicker() {

		// The picker starts at the tag currently shown and replaces the content of the card's
		// editable frame as a child fragment, sliding in from the bottom.
		MealtagPickerFragment mealTagPickerFragment = MealtagPickerFragment.newInstance(mealTagText.getText().toString(), mealTags, this);

        FragmentTransaction ft = Nimbus.getInstance().beginTransaction(
                getChildFragmentManager(), R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom
		);

		ft.replace(R.id.content_frame_editable_card, mealTagPickerFragment, 
		        MealtagPickerFragment.class.getName());

		ft.commit();

	}
	
	@Override
	protected void initializeListeners() {
		super.initializeListeners();

		mainValueEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isSubmitting is set true on every change and cleared by updateClearButton when
                // the text is not empty, so it ends true only for an empty field.
                isSubmitting = true;
                updateClearButton(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mainValueEdit.setHint(R.string.carbs_value_hint);
                } else {
                    mainValueEdit.setHint(" ");
                }
			}
		});

		mealTagRow.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                hideKeyboard();
                openMealTagPicker();
            }
        });
	}
	
	@Override
	protected void initializeUI(View fragmentView) {
		super.initializeUI(fragmentView);

        snackBackground = getResources().getDrawable(R.drawable.datacard_carbs_snack, null);
        breakfastBackground = getResources().getDrawable(R.drawable.datacard_carbs_breakfast, null);
        lunchBackground = getResources().getDrawable(R.drawable.datacard_carbs_lunch, null);
        dinnerBackground = getResources().getDrawable(R.drawable.datacard_carbs_dinner, null);

        Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_carbs, null);

		// mealTags has to be loaded before updateCarbsMealTag and updateMealBackground below,
		// which both index it.
		mealTags = getResources().getStringArray(R.array.carbs_mealtag_array);

        mainValueEdit.setHint(R.string.carbs_value_hint);
        unitsText.setText(getString(R.string.carbs_card_units));
		iconView.setImageDrawable(iconDrawable);
		// Initial tag; updateCarbsMealTag below replaces it with the tag for the card's time.
		mealTagText.setText(mealTags[0]);

        setInputFilters(new InputFilter[]{new MaxThreeDigitFilter()});

        updateCarbsMealTag(cardCalendar.get(Calendar.HOUR_OF_DAY), mealTags);

        updateMealBackground();
	}

    private void updateClearButton(CharSequence s) {
        // The done button goes from INVISIBLE, as the base class leaves it, to VISIBLE once there
        // is text, and to GONE when the field is cleared.
        if (s.length() > 0) {
            doneButton.setVisibility(View.VISIBLE);
            isSubmitting = false;
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    private void updateMealBackground() {
        // Any tag text other than the first three entries falls through to the dinner background.
        if (mealTags[0].equals(mealTagText.getText().toString())) {
            backgroundView.setBackground(snackBackground);

        } else if (mealTags[1].equals(mealTagText.getText().toString())) {
            backgroundView.setBackground(breakfastBackground);

        } else if (mealTags[2].equals(mealTagText.getText().toString())) {
            backgroundView.setBackground(lunchBackground);

        } else {
            backgroundView.setBackground(dinnerBackground);
        }
    }
	
	@Override
	protected void saveCard() {
		//prevent user from quickly double-tapping the button and creating two cards
        doneButton.setClickable(false);

        final String note = noteEdit.getEditableText().toString();
        Meal meal = Meal.fromString(mealTagText.getText().toString());
		// Float.parseFloat expects a dot as decimal separator and throws NumberFormatException for
		// text it can't read.
		float carbsValue = Float.parseFloat(mainValueEdit.getText().toString());
		long timestamp = cardCalendar.getTimeInMillis();
		String timeZone = cardCalendar.getTimeZone().getID();

        Datum datum = new Carbs(carbsValue, timestamp, timeZone, meal, note);
		datum.saveNewAndSyncChanges();

        Intent intent = new Intent().putExtra("card_datum", datum);
        // The result Intent carries the saved datum and card type 3; finish runs before
        // handleCardCreated passes the Intent on.
        intent.putExtra("card_type", 3);

        trackAddCard("Carbs");

        finish();
        handleCardCreated(intent);
	}

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        super.onTimeChanged(timePicker, hourOfDay, minute);

        // The hour is read back from the card's time, so the tag follows the hour the base class kept.
        updateCarbsMealTag(cardCalendar.get(Calendar.HOUR_OF_DAY), mealTags);
    }
}
