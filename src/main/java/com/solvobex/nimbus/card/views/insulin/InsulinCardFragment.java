/*
 * Shows one saved Insulin entry as a read-only card in a scrolling list and hands off to
 * EditInsulinCard for editing. newInstance packs the entry, its list position and a container id
 * into the arguments, and onCreate reads the entry and container back and loads the drawables.
 * disableKeyboardInput redraws the value, units, icon, type label, background, meal tag, note and
 * timestamp from the entry. deleteDatum reports removal through CardMessage.CARD_DELETED, with a
 * payload that depends on whether the hosting activity is HomeActivity.
 */
package com.solvobex.nimbus.card.views.insulin;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinType;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.home.HomeActivity;

public class InsulinCardFragment extends CardScrollFragment {

    private Insulin insulin;
    private Drawable rapidDrawable;
    private Drawable longDrawable;
    private Drawable premixDrawable;
    private Drawable defaultDrawable;

    /**
     * Hides the lock button.
     */
    private void hideSecondaryRow (){
        lockButton.setVisibility(View.GONE);
    }

    private void showSecondaryRow() {
        insulinOrFastingLabel.setVisibility(View.VISIBLE);
    }

    /**
     * onCreate reads key_insulin and fragment_container back from these arguments.
     */
    public static InsulinCardFragment newInstance(Insulin insulin, int fragmentPosition, int fragmentContainer) {
        InsulinCardFragment cardFragment = new InsulinCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_insulin", insulin);
        args.putInt("key_position", fragmentPosition);
        args.putInt("fragment_container", fragmentContainer);
        cardFragment.setArguments(args);
        return cardFragment;
    }

    /**
     * rapidDrawable holds the insulin icon resource loaded in onCreate.
     */
    private void setIconDrawable() {
        cardTypeIcon.setImageDrawable(rapidDrawable);
    }

    /**
     * Picks the label and background from the entry's type; any type other than LONG or RAPID
     * shows its own short name on defaultDrawable.
     */
    private void updateTypeDisplay() {
        if (insulin.getInsulinType().equals(InsulinType.LONG)) {
            insulinOrFastingLabel.setText(InsulinType.LONG.getShortName());
            backgroundView.setBackground(premixDrawable);
        } else if (insulin.getInsulinType().equals(InsulinType.RAPID)) {
            insulinOrFastingLabel.setText(InsulinType.RAPID.getShortName());
            backgroundView.setBackground(longDrawable);
        } else {
            insulinOrFastingLabel.setText(insulin.getInsulinType().getShortName());
            backgroundView.setBackground(defaultDrawable);
        }
    }

    private void updateValueDisplay() {
        mainValueInput.setText(valueFormat.format(insulin.getValue()));
        mainValueUnits.setText(R.string.insulin_card_units);
    }

    private void updateMealTagDisplay() {
        mealTagLabel.setText(insulin.getMealTag().toString());
    }

    private void updateNoteDisplay() {
        // A null or empty note shows the hint text instead.
        if (insulin.getNote() == null || insulin.getNote().length() == 0) {
            noteInput.setText(R.string.note_hint);
        } else {
            noteInput.setText(insulin.getNote());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        insulin = getArguments().getParcelable("key_insulin");
        containerId = getArguments().getInt("fragment_container");

        // Each drawable is loaded once here and reused on every display refresh.
        rapidDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_datacard_insulin, null);
        longDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_insulin_rapid, null);
        premixDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_insulin_long, null);
        defaultDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_insulin_premix, null);
    }

    @Override
    protected void deleteDatum() {
        // Under HomeActivity the entry is marked for deletion here; under any other host, the
        // entry and its list position are sent without being marked.
        if (getActivity() instanceof HomeActivity) {
            insulin.markForDeletion();
            Intent modifiedIntent = new Intent();
            CardMessage.CARD_DELETED.send(modifiedIntent.getExtras());
        } else {
            Bundle result = new Bundle();
            result.putParcelable(MKCard.Insulin.value, insulin);
            result.putInt(MKCard.InsulinPosition.value, position);
            CardMessage.CARD_DELETED.send(result);
        }
    }

    @Override
    protected Datum getDatum() {
        return insulin;
    }

    /**
     * Matches the key that EditInsulinCard.readInsulinArgument reads its entry from.
     */
    @Override
    protected String getArgumentKey() {
        return Insulin.class.getName();
    }

    @Override
    protected TimestampCardEditFragment createEditorFragment() {
        return new EditInsulinCard();
    }

    @Override
    protected void disableKeyboardInput() {

        // Rebuilds every visible field from the stored entry.
        showSecondaryRow();
        // Update data display from insulin object
        updateValueDisplay();
        setIconDrawable();
        updateTypeDisplay();
        updateMealTagDisplay();
        updateNoteDisplay();
        hideSecondaryRow();
        showTimestamp(insulin.getTimestamp(), insulin.getTimezone());
    }
}
