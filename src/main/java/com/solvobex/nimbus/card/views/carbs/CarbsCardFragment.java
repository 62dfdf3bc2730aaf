/*
 * Read-only card showing one saved carbs entry: newInstance packs the entry, its list position and
 * a container ID into the arguments, onCreate reads them back and loads the drawables, and
 * disableKeyboardInput fills the value, units, icon, note, meal tag, background and timestamp
 * while hiding the lock button. deleteDatum announces the deletion through CARD_DELETED, and
 * createEditorFragment supplies a CarbsEditFragment for editing.
 */
package com.solvobex.nimbus.card.views.carbs;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Meal;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.home.HomeActivity;

public class CarbsCardFragment extends CardScrollFragment {

	private Carbs carbs;

    private Drawable snackBackground;
    private Drawable breakfastBackground;
    private Drawable lunchBackground;
    private Drawable dinnerBackground;
	private Drawable iconDrawable;

	public static CarbsCardFragment newInstance(Carbs carbs, int position, int fragmentContainer) {
		CarbsCardFragment fragment = new CarbsCardFragment();
		Bundle args = new Bundle();

		args.putParcelable("key_carbs", carbs);
        args.putInt("key_position", position);
        args.putInt("fragment_container", fragmentContainer);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Reads back the keys written by newInstance, so the fragment must be created through it.
        carbs = getArguments().getParcelable("key_carbs");
        containerId = getArguments().getInt("fragment_container");

        snackBackground = getResources().getDrawable(R.drawable.datacard_carbs_snack, null);
        breakfastBackground = getResources().getDrawable(R.drawable.datacard_carbs_breakfast, null);
        lunchBackground = getResources().getDrawable(R.drawable.datacard_carbs_lunch, null);
        dinnerBackground = getResources().getDrawable(R.drawable.datacard_carbs_dinner, null);

        iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_carbs, null);
	}

	@Override
	protected void deleteDatum() {
        // Inside HomeActivity the entry is marked for deletion here and the message carries the
        // extras of a new, empty Intent; elsewhere the entry is not marked here and the message
        // carries the entry and its position under MKCard keys for the receiver.
        if (getActivity() instanceof HomeActivity) {
            carbs.markForDeletion();

            Intent intent = new Intent();
            CardMessage.CARD_DELETED.send(intent.getExtras());
        } else {
            Bundle args = new Bundle();
            args.putParcelable(MKCard.Carbs.value, carbs);
            args.putInt(MKCard.CarbsPosition.value, position);

            CardMessage.CARD_DELETED.send(args);
        }
	}
	
	@Override
	protected Datum getDatum() {
		return carbs;
	}

	@Override
	protected String getArgumentKey() {
		return Carbs.class.getName();
	}

	@Override
	protected TimestampCardEditFragment createEditorFragment() {
		return new CarbsEditFragment();
	}
	
	private void hideEditButton() {
		lockButton.setVisibility(View.GONE);
	}

	private void updateIcon() {
		cardTypeIcon.setImageDrawable(iconDrawable);
	}

	private void updateValueAndUnits() {
		// valueFormat comes from the base class and decides how many digits the value shows.
		mainValueInput.setText(valueFormat.format(carbs.getValue()));
		mainValueUnits.setText(R.string.carbs_card_units);
	}

	private void updateMealTagAndBackground() {
		mealTagLabel.setText(carbs.getMeal().toString());

        // Meals other than SNACK, BREAKFAST and LUNCH all get the dinner background.
        if (carbs.getMeal().equals(Meal.SNACK)) {
            backgroundView.setBackground(snackBackground);
        } else if (carbs.getMeal().equals(Meal.BREAKFAST)) {
            backgroundView.setBackground(breakfastBackground);
        } else if (carbs.getMeal().equals(Meal.LUNCH)) {
            backgroundView.setBackground(lunchBackground);
        } else {
            backgroundView.setBackground(dinnerBackground);
        }
	}
	
	private void updateNote() {
		// A null or empty note shows the note hint text in its place.
		if (carbs.getNote() == null || carbs.getNote().length() == 0) {
			noteInput.setText(R.string.note_hint);
		} else {
			noteInput.setText(carbs.getNote());
		}
	}
	
	@Override
	protected void disableKeyboardInput() {
		// Fills every displayed field from the entry and hides the lock button, leaving the card
		// without an edit control.
		updateValueAndUnits();
		updateIcon();
		hideEditButton();
		updateNote();
		updateMealTagAndBackground();

		showTimestamp(carbs.getTimestamp(), carbs.getTimezone());
	}

}
