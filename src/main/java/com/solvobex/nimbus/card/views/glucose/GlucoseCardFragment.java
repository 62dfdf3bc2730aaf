/*
 * Shows one glucose reading as a read-only card inside the scrolling card base class. newInstance
 * packs the reading, its page position and the host container id into the arguments, and onCreate
 * reads them back, copies the lock state and loads the drawables. disableKeyboardInput fills every
 * card view from the reading, and the background is chosen by comparing the value with the
 * profile's hypo and hyper limits. Deleting a card sends CARD_DELETED, and the payload depends on
 * whether the host is HomeActivity.
 */
package com.solvobex.nimbus.card.views.glucose;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;

public class GlucoseCardFragment extends CardScrollFragment {

    public static final String CLASS_NAME = GlucoseCardFragment.class.getName();

    private Glucose glucose;

    private Drawable iconBackground;
    private Drawable normalBackground;
    private Drawable hyperBackground;
    private Drawable hypoBackground;
    /**
     * Builds the card for one page, and the argument keys used here must match the ones onCreate
     * reads back.
     */
    public static GlucoseCardFragment newInstance(Glucose glucose, int position, int containerId) {
       GlucoseCardFragment fragment = new GlucoseCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_glucose", glucose);
        args.putInt("key_position", position);
        args.putInt("fragment_container", containerId);
        fragment.setArguments(args);
        return fragment;
    }

    public GlucoseCardFragment() {}

    /**
     * Both comparisons are strict, so a value exactly on a limit gets the normal background: with
     * a hypo limit of 70, a value of 70 is normal and 69.9 is hypo. The limits are parsed from the
     * profile's display strings on every call.
     */
    private void updateValueBackground() {
        float value = glucose.getDisplayValue();
        float hypoLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHypoLimitDisplay()).floatValue();
        float hyperLimit = GlucoseUnits.parseNumber(ProfileSettings.instance.getHyperLimitDisplay()).floatValue();

        if (value < hypoLimit) {
            backgroundView.setBackground(hypoBackground);
        } else if (value > hyperLimit) {
            backgroundView.setBackground(hyperBackground);
        } else {
            backgroundView.setBackground(normalBackground);
        }
    }

    private void updateIcon() {
        cardTypeIcon.setImageDrawable(iconBackground);
    }

    /**
     * The strike-through flag is only ever added here, so a reading that is not fasting shows the
     * "fasting" label struck through.
     */
    private void applyFastingLabel() {
        insulinOrFastingLabel.setText(R.string.fasting);

        if (!glucose.isFasting()) {
            insulinOrFastingLabel.setPaintFlags(insulinOrFastingLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. INVISIBLE keeps the hidden button's
     * layout space, so the row does not shift when the lock state changes.
     */
    private void updateLockIcons() {
        if (glucose.isLocked()) {
            deleteButton.setVisibility(View.INVISIBLE);
            lockButton.setVisibility(View.VISIBLE);
        } else {
            lockButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateValueText() {
        // In mg/dL builds the inherited valueFormat is replaced before the value text is set.
        if (BuildConfigProperties.getInstance().usesMgDl()) {
            valueFormat = GlucoseUnits.createDecimalFormat();
        }
        String displayValue = glucose.getGlucoseDisplayValue();
        mainValueInput.setText(displayValue);
        mainValueUnits.setText(GlucoseUnits.getUnitLabel());
    }

    private void updateMealTag() {
        mealTagLabel.setText(glucose.getMealTag().toString());
    }

    private void updateNote() {
        // A null or empty note shows the hint string in its place.
        if (glucose.getNote() == null || glucose.getNote().length() == 0) {
            noteInput.setText(R.string.note_hint);
        } else {
            noteInput.setText(glucose.getNote());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must contain key_glucose, as set by newInstance, or the next line throws a
        // NullPointerException.
        glucose = (Glucose) getArguments().getParcelable("key_glucose");
        containerId = getArguments().getInt("fragment_container");

        // This copies the reading's lock state into the inherited locked field.
        locked = glucose.isLocked();

        iconBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_datacard_glucose, null);
        hypoBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose_hypo, null);
        hyperBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose_hyper, null);
        normalBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_glucose, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only cards hosted in the logbook container get this listener, which calls
        // replaceAfterDelay after 1000 ms. The pager builds its cards with
        // card_view_activity_parent, so pager cards never get it.
        if (containerId == R.id.logbook_parent) {
            view.setOnClickListener(view2 -> replaceAfterDelay(1_000L));
        }
    }

    @Override
    protected void deleteDatum() {
        // Under HomeActivity the reading is marked for deletion here, and only its timestamp is
        // broadcast, under the logbooktimeframe key. Otherwise the reading and its page position
        // are sent, and the pager's handler marks the reading and removes the list entry at that
        // position.
        if (getActivity() instanceof HomeActivity) {
            long glucoseTimeFrame = glucose.getTimestamp();
            glucose.markForDeletion();
            // The Intent only serves to build the extras bundle that is sent.
            Intent intent = new Intent();
            intent.putExtra("com.solvobex.nimbus.logbooktimeframe", glucoseTimeFrame);
            CardMessage.CARD_DELETED.send(intent.getExtras());
        } else {
            Bundle args = new Bundle();
            args.putParcelable(MKCard.Glucose.value, glucose);
            args.putInt(MKCard.GlucosePosition.value, position);
            CardMessage.CARD_DELETED.send(args);
        }
    }

    @Override
    protected Datum getDatum() {
        return glucose;
    }

    @Override
    protected String getArgumentKey() {
        // This key is the same one that GlucoseEditFragment.getGlucoseArgument reads the reading
        // from.
        return Glucose.class.getName();
    }

    @Override
    protected TimestampCardEditFragment createEditorFragment() {
        return new GlucoseEditFragment();
    }

    @Override
    protected void disableKeyboardInput() {
        // The label is made visible first, and then every view is refreshed from the reading,
        // ending with the timestamp in the reading's own timezone.
        insulinOrFastingLabel.setVisibility(View.VISIBLE);
        applyFastingLabel();
        updateValueText();
        updateIcon();
        updateMealTag();
        updateNote();
        updateValueBackground();
        updateLockIcons();
        showTimestamp(glucose.getTimestamp(), glucose.getTimezone());
    }
}
