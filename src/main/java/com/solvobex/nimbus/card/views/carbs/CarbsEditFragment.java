/*
 * Edits an existing carbohydrate entry passed in the fragment arguments. initializeCalendar loads
 * the entry's value, timestamp, meal tag and note into the inherited edit state. initializeUI
 * fills the views from that state and reads carbs and startX, so it relies on initializeCalendar
 * having set them first. The text watcher and the meal picker callback then keep startY, mealTag,
 * the background and the done button in step with input. saveCard writes the edited fields back to
 * the model, syncs it, broadcasts CARD_EDITED with the card under "card_datum" and type 3,
 * notifies changeListener and closes.
 */
package com.solvobex.nimbus.card.views.carbs;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.filter.MaxThreeDigitFilter;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.picker.MealtagPickerFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.TimeZone;

/**
 * Edit Carbohydrate Card
 *
 */
public class CarbsEditFragment extends TimestampCardEditFragment implements
        MealtagPickerFragment.OnMealtagChangedListener {

    private Carbs carbs;
    private String[] mealTags;
    private String mealTag;

    private Drawable snackDrawable;
    private Drawable breakfastDrawable;
    private Drawable lunchDrawable;
    private Drawable dinnerDrawable;

    @Override
    protected void initializeCalendar() {
        super.initializeCalendar();

        // startX keeps the stored value, and startY is the working copy that saveCard writes back.
        carbs = getCarbsArgument();
        startX = carbs.getValue();
        originalTimestamp = carbs.getTimestamp();

        String mealTag = carbs.getMeal().toString();
        String noteValue = carbs.getNote();

        // startY starts equal to startX, so saving without typing writes the original value back
        // unchanged.
        startY = startX;
        long timestamp = originalTimestamp;
        this.mealTag = mealTag;
        this.selectedTimestamp = timestamp;
        this.noteText = noteValue;
        this.noteValue = noteValue;

        // The instant is set before the zone, and Calendar.setTimeZone keeps that instant, so the
        // date and time fields are recomputed in the entry's own zone.
        cardCalendar.setTimeInMillis(timestamp);
        cardCalendar.setTimeZone(TimeZone.getTimeZone(carbs.getTimezone()));
    }

    @Override
    protected void initializeUI(View parent) {
        super.initializeUI(parent);

        // All four backgrounds are loaded once here so that updateMealBackground only swaps
        // references when the tag changes.
        snackDrawable =  getResources().getDrawable(R.drawable.datacard_carbs_snack, null);
        breakfastDrawable =  getResources().getDrawable(R.drawable.datacard_carbs_breakfast,null);
        lunchDrawable =  getResources().getDrawable(R.drawable.datacard_carbs_lunch,null);
        dinnerDrawable =  getResources().getDrawable(R.drawable.datacard_carbs_dinner,null);

        mealTags = getResources().getStringArray(R.array.carbs_mealtag_array);
        iconView.setImageResource(R.drawable.icon_datacard_carbs);

        this.setInputFilters(new InputFilter[] {new MaxThreeDigitFilter()});
        // The int cast drops any fraction before display, so a stored 45.7 shows as "45".
        mainValueEdit.setText(String.valueOf( (int) startX));

        unitsText.setText(getString(R.string.carbs_card_units));
        mealTagText.setText(carbs.getMeal().toString());
        updateMealBackground();
        // Runs the same check used on edits, so a stored value below 1 starts with the done button
        // hidden.
        onValueChanged();

    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();
        mainValueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke reparses the whole field into startY and rechecks the done
                // button.
                onCarbsTextChanged(s);
            }
        });
        mealTagRow.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
                CarbsEditFragment.this.hideKeyboard();
                // The picker opens preselected on the current meal text and reports back through
                // onMealtagChanged, because this fragment is passed as its listener.
                MealtagPickerFragment mealPicker = MealtagPickerFragment.newInstance(
                        mealTagText.getText().toString(),
                        mealTags,
                        CarbsEditFragment.this);
                FragmentTransaction ft = Nimbus.getInstance()
                        .beginTransaction(getChildFragmentManager(),R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom);
                ft.replace(R.id.content_frame_editable_card, mealPicker, MealtagPickerFragment.class.getName());
                ft.commit();
            }
        });

    }

    private void onCarbsTextChanged(CharSequence s) {
        // Clearing the field hides the done button but leaves startY at the last parsed value.
        if(s.length() >= 1) {
            String text = s.toString();
            startY = Float.parseFloat(text);
            onValueChanged();

        }
        else {
            doneButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void saveCard() {

        // Saves the working value startY, not the original startX.
        carbs.setValue(startY);
        carbs.setTimestamp(selectedTimestamp);
        carbs.setMeal(Meal.fromString(mealTag));
        carbs.setNote(noteValue);
        carbs.updateAndSyncChanges();

        // Broadcast the edited card as a local message.
        Bundle data = new Bundle();
        // The list screen's handler reads the card back under the same "card_datum" key.
        data.putParcelable("card_datum", carbs);
        data.putInt("card_type", 3);
        CardMessage.CARD_EDITED.send(data);

        Intent intent = new Intent()
                .putExtra("card_datum", carbs)
                .putExtra("card_type", 3);

        logEditEvent("Carbs");

        if (changeListener != null){
            changeListener.onCardEdited(carbs);
        }

        finish();
    }

    @Override
    protected void onValueChanged() {

        // Values below 1 hide the done button, so 0 or 0.5 cannot be saved, while 1 or more can.
        if(startY < 1) {
            doneButton.setVisibility(View.GONE);
        }
        else {
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMealtagChanged(NumberPicker picker, int oldVal, int newVal) {
        // newVal indexes the same mealTags array that was handed to the picker, so index and label
        // line up.
        mealTagText.setText(mealTags[newVal]);
        mealTag = mealTags[newVal];
        updateMealBackground();
        onValueChanged();
    }

    private void updateMealBackground() {
        // Compares the tag against localized strings, and any tag that is not snack, breakfast or
        // lunch falls through to the dinner background.
        if(getString(R.string.snack).equals(mealTag)) {
            backgroundView.setBackground(snackDrawable);
        }else if(getString(R.string.breakfast_header).equals(mealTag)) {
            backgroundView.setBackground(breakfastDrawable);
        }else if(getString(R.string.lunch_header).equals(mealTag)) {
            backgroundView.setBackground(lunchDrawable);
        }else {
            backgroundView.setBackground(dinnerDrawable);
        }
    }
    private Carbs getCarbsArgument() {
        Bundle args = getArguments();
        // The entry is stored under the fully qualified Carbs class name, so the caller must use
        // that key.
        return (Carbs) args.getParcelable(Carbs.class.getName());
    }



}
