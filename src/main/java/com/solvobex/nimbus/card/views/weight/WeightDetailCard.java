/*
 * Shows one saved weight, read-only, as a page inside the weight list pager. newInstance packs the
 * weight, its list position and a container id into the arguments. onCreate reads back the weight
 * and container id and prepares the drawables and value format that disableKeyboardInput uses to
 * fill the views. deleteDatum either marks the weight deleted itself under HomeActivity, or sends
 * CARD_DELETED with the weight and position so the list's handler removes that page. Editing goes
 * to WeightEditCard, which reads the weight under the key returned by getArgumentKey.
 */
package com.solvobex.nimbus.card.views.weight;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.home.HomeActivity;

import java.text.DecimalFormat;

import app.profile.settings.ProfileSettings;

public class WeightDetailCard extends CardScrollFragment {

    private Weight weight;

    private Drawable cardDrawable;
    private Drawable iconDrawable;

    /**
     * The position is the entry's index in WeightListCard's list, and deleteDatum sends it back so
     * the handler can remove that index.
     */
    public static WeightDetailCard newInstance(Weight weight, int position, int containerId) {
        WeightDetailCard fragment = new WeightDetailCard();
        Bundle extras = new Bundle();
        extras.putParcelable("key_weight", weight);
        extras.putInt("key_position", position);
        extras.putInt("fragment_container", containerId);
        fragment.setArguments(extras);
        return fragment;
    }

    private void bindWeightText() {
        // valueFormat prints at most one decimal, e.g. 72.46 shows as "72.5" and 80.0 as "80".
        mainValueInput.setText(valueFormat.format(weight.getDisplayValue()));
        mainValueUnits.setText(ProfileSettings.instance.getWeightUnitLabel());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weight = getArguments().getParcelable("key_weight");
        containerId = getArguments().getInt("fragment_container");

        cardDrawable = getResources().getDrawable(R.drawable.datacard_weight, null);
        iconDrawable = getResources().getDrawable(R.drawable.icon_datacard_weight, null);
        valueFormat = new DecimalFormat("###0.#");

    }

    @Override
    protected void deleteDatum() {
        // Under HomeActivity the weight is marked for deletion here, and the message carries the
        // extras of a bare Intent, so no weight or position travel with it.
        if (getActivity() instanceof HomeActivity) {
            weight.markForDeletion();
            Intent deleteIntent = new Intent();
            CardMessage.CARD_DELETED.send(deleteIntent.getExtras());
        } else {
            // Any other host leaves the deletion to WeightListCard's handler, which reads these
            // two keys, marks the weight and removes the entry at this position.
            Bundle bundle = new Bundle();
            bundle.putParcelable(MKCard.Weight.value, weight);
            bundle.putInt(MKCard.WeightPosition.value, position);
            CardMessage.CARD_DELETED.send(bundle);
        }
    }

    @Override
    protected Datum getDatum() {
        return weight;
    }

    @Override
    protected String getArgumentKey() {
        // WeightEditCard.readWeightArgument reads its weight from the arguments under this same
        // class-name key.
        return Weight.class.getName();
    }

    @Override
    protected TimestampCardEditFragment createEditorFragment() {
        return new WeightEditCard();
    }

    @Override
    protected void disableKeyboardInput() {
        bindWeightText();
        cardTypeIcon.setImageDrawable(iconDrawable);
        lockButton.setVisibility(View.GONE);

        // A null or empty note shows the note hint string as the note text.
        if(weight.getNote() == null || weight.getNote().length() == 0){
            noteInput.setText(R.string.note_hint);
        } else {
            noteInput.setText(weight.getNote());
        }
        backgroundView.setBackground(cardDrawable);
        showTimestamp(weight.getTimestamp(), weight.getTimezone());
    }

}
