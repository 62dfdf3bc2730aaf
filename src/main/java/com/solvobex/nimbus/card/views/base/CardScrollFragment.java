/*
 * Base for one data card. It binds the card's rows and buttons, and on each resume wires clicks so
 * that tapping a field opens the subclass's editor for the current datum. The editor receives the
 * datum under getArgumentKey() plus the tapped field's tag. It is added under the edit tag to a
 * container and fragment manager chosen by containerId. A delete asks for confirmation, then calls
 * deleteDatum and notifies the datum listener.
 */
package com.solvobex.nimbus.card.views.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.MKEditCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DateUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class CardScrollFragment extends NimbusBaseFragment {
    /**
     * Called after a confirmed delete with whatever getDatum returns at that moment.
     */
    public interface OnDatumSelectedListener {
        void onDatumSelected(Datum datum);
    }

    /**
     * Chooses where an editor opens. 0 and any unlisted id fall to the last branch of the field
     * click listener.
     */
    protected int containerId = 0;
    /**
     * Drops trailing zeros: 5 shows as 5 and 5.5 as 5.5, with at most two decimals.
     */
    protected DecimalFormat valueFormat = new DecimalFormat("###0.##");
    protected EditText mainValueInput;
    protected EditText noteInput;
    protected TextView mainValueUnits;
    protected TextView insulinOrFastingLabel;
    protected TextView mealTagLabel;
    protected ImageButton deleteButton;
    protected ImageButton lockButton;
    protected ImageView cardTypeIcon;
    protected View backgroundView;
    protected int position;

    private AlertDialog deleteDialog;
    private TextView timestampLabel;
    private View mainValueRow;
    /**
     * When true, the main value and timestamp rows take no clicks. It is read each time listeners
     * are wired in onResume.
     */
    protected boolean locked = false;
    private View timestampRow;
    private View mealTagRow;
    private View noteRow;
    protected OnDatumSelectedListener datumListener;

    /**
     * Both buttons share one listener, which tells them apart by button id. The dialog is kept so
     * onDestroy can dismiss it.
     */
    private void showDeleteConfirmation(DialogInterface.OnClickListener listener) {
        deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_card)
                .setMessage(R.string.delete_card_alert_confirm)
                .setPositiveButton(R.string.delete, listener)
                .setNegativeButton(R.string.cancel, listener).create();
        deleteDialog.show();
    }

    private void initializeListeners() {
        // The value field is not focusable, so its tap is forwarded to the row carrying the edit
        // listener, unless the card is locked.
        mainValueInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!locked) {
                    mainValueRow.performClick();
                }
            }
        });
        noteInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteRow.performClick();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmation(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            deleteDatum();
                            if (datumListener != null) {
                                datumListener.onDatumSelected(getDatum());
                            }
                        }
                    }
                });
            }
        });

        View.OnClickListener datumFieldListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a second editor from opening while one under either tag is present.
                if (isFragmentOpen()) {
                    return;
                }

                Bundle args = new Bundle();
                args.putParcelable(getArgumentKey(), getDatum());
                // The tapped view's tag tells the editor which field to open. It is set below to
                // an MKEditCard field value and must be a String for this cast.
                args.putString(MKEditCard.Field.value, (String) view.getTag());

                Fragment fragment = createEditorFragment();
                // Logbook: the editor is added to the parent's child manager in the same
                // container. This card then removes itself after 10 ms without animation.
                if (containerId == R.id.logbook_parent) {
                    fragment.setArguments(args);
                    FragmentTransaction transaction = Nimbus.getInstance().beginTransaction(getParentFragment().getChildFragmentManager(), R.animator.fade_in, 0);
                    transaction.add(containerId, fragment, TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.addToBackStack(TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.commit();
                    replaceAfterDelay(10);
                } else if (containerId == R.id.history_screen_card_container) {
                    // Pending transactions are run first so the add starts from current state; the
                    // editor goes into a separate child container.
                    getFragmentManager().executePendingTransactions();
                    fragment.setArguments(args);
                    args.putBoolean("orientation_sensor_setting", true);
                    args.putBoolean("reenable_sensor", false);
                    FragmentTransaction transaction = Nimbus.getInstance().beginTransaction(getParentFragment().getChildFragmentManager(), R.animator.fade_in, 0);
                    transaction.add(R.id.history_screen_child_frag_container, fragment, TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.addToBackStack(TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.commit();
                } else if (containerId == R.id.dashboard_card_container) {
                    getFragmentManager().executePendingTransactions();
                    fragment.setArguments(args);
                    args.putBoolean("orientation_sensor_setting", true);
                    args.putBoolean("reenable_sensor", false);
                    FragmentTransaction transaction = Nimbus.getInstance().beginTransaction(getParentFragment().getChildFragmentManager(), R.animator.fade_in, 0);
                    transaction.add(R.id.dashboard_root, fragment, TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.addToBackStack(TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.commit();
                } else {
                    // Inside the card view activity the editor goes through the activity's
                    // manager. Elsewhere it goes through this fragment's own manager, with fade in
                    // and fade out.
                    FragmentManager fm = containerId == R.id.card_view_activity_parent ?
                            getActivity().getSupportFragmentManager() : getFragmentManager();
                    args.putBoolean("orientation_sensor_setting", true);
                    args.putBoolean("reenable_sensor", false);
                    fragment.setArguments(args);
                    FragmentTransaction transaction = Nimbus.getInstance().beginTransaction(fm, R.animator.fade_in, R.animator.fade_out);
                    transaction.add(containerId, fragment, TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.addToBackStack(TimestampCardEditFragment.FRAGMENT_TAG);
                    transaction.commit();
                }
            }
        };
        // Tags are set on every resume and name the field each view edits.
        mainValueRow.setTag(MKEditCard.MainValue.value);
        timestampRow.setTag(MKEditCard.Timestamp.value);
        insulinOrFastingLabel.setTag(MKEditCard.InsulinOrFasting.value);
        mealTagRow.setTag(MKEditCard.MealTag.value);
        noteRow.setTag(MKEditCard.Note.value);

        insulinOrFastingLabel.setOnClickListener(datumFieldListener);
        mealTagRow.setOnClickListener(datumFieldListener);
        noteRow.setOnClickListener(datumFieldListener);
        // A change to locked takes effect the next time this runs on resume.
        if (!this.locked) {
            mainValueRow.setOnClickListener(datumFieldListener);
            timestampRow.setOnClickListener(datumFieldListener);
        } else {
            mainValueRow.setOnClickListener(null);
            timestampRow.setOnClickListener(null);
        }
    }

    private boolean isFragmentOpen() {
        return mFragmentManager.findFragmentByTag(TimestampedCard.CLASS_NAME) != null ||
                mFragmentManager.findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null;
    }

    protected abstract Datum getDatum();

    /**
     * The instant is set first and the zone second, so the fields are recomputed in that zone. An
     * unknown zone id gives GMT.
     */
    protected void showTimestamp(long timestamp, String zoneId) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.setTimeZone(TimeZone.getTimeZone(zoneId));
        String dateTime = DateFormat.format(DateUtils.getDayTimePattern(), cal).toString();
        timestampLabel.setText(dateTime);
    }

    protected abstract void deleteDatum();

    protected abstract String getArgumentKey();

    protected abstract TimestampCardEditFragment createEditorFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; a missing key_position gives 0.
        position = getArguments().getInt("key_position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so the confirmation dialog does not outlive the fragment.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated has bound the views both calls use.
        disableKeyboardInput();
        initializeListeners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardTypeIcon = view.findViewById(R.id.image_card_scroll_type);
        mainValueInput = view.findViewById(R.id.text_card_scroll_main_value);
        mainValueUnits = view.findViewById(R.id.text_card_scroll_main_value_units);
        insulinOrFastingLabel = view.findViewById(R.id.text_card_scroll_insulin_or_fasting);
        timestampLabel = view.findViewById(R.id.text_card_scroll_timestamp);
        mealTagLabel = view.findViewById(R.id.text_card_scroll_mealtag);
        noteInput = view.findViewById(R.id.text_card_scroll_note);
        deleteButton = view.findViewById(R.id.imagebutton_card_scroll_delete);
        lockButton = view.findViewById(R.id.imagebutton_card_scroll_locked);
        backgroundView = view.findViewById(R.id.background_card_scroll);
        mainValueRow = view.findViewById(R.id.row_card_scroll_main_value);
        timestampRow = view.findViewById(R.id.row_card_scroll_timestamp);
        mealTagRow = view.findViewById(R.id.row_card_scroll_mealtag);
        noteRow = view.findViewById(R.id.row_card_scroll_note);
    }

    protected void disableKeyboardInput() {
        mainValueInput.setFocusable(false);
        // Input type 0 means no soft keyboard. Together with being non-focusable, this makes taps
        // reach the click listener instead of starting text entry.
        mainValueInput.setInputType(0);
    }

    /**
     * Removes this fragment after the delay by posting to its background view. Delays above 10 ms
     * fade out; the 10 ms used by the logbook branch removes it with no animation.
     */
    protected void replaceAfterDelay(long delayMillis) {
        CardScrollFragment self = this;
        backgroundView.postDelayed(() -> {
            // The fragment may have been detached while waiting, in which case nothing is removed.
            if (getActivity() == null) {
                return;
            }

            FragmentManager fm = getFragmentManager();
            // Falls back to the stored manager when none is reported.
            if (fm == null) {
                fm = mFragmentManager;
            }
            FragmentTransaction transaction;
            if (delayMillis > 10) {
                transaction = Nimbus.getInstance().beginTransaction(fm, 0, R.animator.fade_out);
            } else {
                transaction = fm.beginTransaction();
            }
            transaction.remove(self);
            transaction.commit();
        }, delayMillis);
    }

    public void setDatumListener(OnDatumSelectedListener listener) {
        this.datumListener = listener;
    }
}
