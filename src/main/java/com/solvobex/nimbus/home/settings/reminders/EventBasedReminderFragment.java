/*
 * Shows the event-based reminders as a list and acts as its SwitchCallback. The adapter asks this
 * fragment for a click listener per row. That listener records the row position in mPosition and
 * opens an EventBasedPickerDialog filled with the labels for that reminder, built over fixed
 * ranges with the adapter's format helpers. Switch flips come back through handleReminderSwitch
 * and turn the matching reminder on or off in ReminderManager. The picker dialog, shown as a child
 * fragment, reads mPosition and mAdapter back when the user saves a time.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

public class EventBasedReminderFragment extends NimbusBaseFragment implements SwitchCallback {

    public static final String TAG = EventBasedReminderFragment.class.getName();

    /**
     * The min, max and step of each range produce the picker's labels; EventBasedPickerDialog maps
     * an index back to minutes with these step sizes and repeats the minimums as literals, so both
     * must change together.
     */
    private static final int POST_HYPO_MIN = 5;             // 5 mins
    private static final int POST_HYPO_MAX = 60;            // 60 mins
    static final int POST_HYPO_STEP_SIZE = 5;

    private static final int AFTER_MEAL_MIN = 30;           // 30 mins
    private static final int AFTER_MEAL_MAX = 180;          // 3 hours
    static final int AFTER_MEAL_STEP_SIZE = 30;

    private static final int POST_HYPER_MIN = 30;           // 30 mins
    private static final int POST_HYPER_MAX = 180;          // 3 hours
    static final int POST_HYPER_STEP_SIZE = 30;

    private static final int DAYS_IN_WEEK = 7;

    private ListView mListView;
    int mPosition; //Position of the item whose reminder time is being edited in the picker dialog
    /**
     * Package-visible so EventBasedPickerDialog can rewrite row text after a save.
     */
    EventBasedAdapter mAdapter;

    /**
     * 30 to 180 in steps of 30 gives six labels, from 30 minutes to 3 hours.
     */
    private List<String> getAfterMealItems() {
        List<String> items = new ArrayList<>();
        for (int i = AFTER_MEAL_MIN; i <= AFTER_MEAL_MAX; i += AFTER_MEAL_STEP_SIZE) {
            items.add(mAdapter.formatMinutesHours(i));
        }
        return items;
    }

    /**
     * Seven labels for 1 to 7 days, the last of which reads as one week.
     */
    private List<String> getNoBGItems() {
        List<String> items = new ArrayList<>();
        for (int i = 1; i <= DAYS_IN_WEEK; i++) {
            items.add(mAdapter.getNoBGFormatted(i));
        }
        return items;
    }

    /**
     * Index 0 is one week and index 1 one month, which are the values the dialog saves for this
     * reminder.
     */
    private List<String> getNoWeightItems() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.one_week));
        items.add(getString(R.string.one_month));
        return items;
    }

    private List<String> getPostHyperItems() {
        List<String> items = new ArrayList<>();
        for (int i = POST_HYPER_MIN; i <= POST_HYPER_MAX; i += POST_HYPER_STEP_SIZE) {
            items.add(mAdapter.formatMinutesHours(i));
        }
        return items;
    }

    /**
     * 5 to 60 in steps of 5 gives twelve labels, the last shown as 1 hour.
     */
    private List<String> getPostHypoItems() {
        List<String> items = new ArrayList<>();
        for (int i = POST_HYPO_MIN; i <= POST_HYPO_MAX; i += POST_HYPO_STEP_SIZE) {
            items.add(mAdapter.getPostHypoFormatted(i));
        }
        return items;
    }

    /**
     * Showing through the child fragment manager makes this fragment the dialog's parent, which
     * the dialog's onClick depends on.
     */
    private void showAlertDialog(DialogFragment dialog) {
        dialog.show(getChildFragmentManager(), "EventReminderPickerFragment");
    }

    /**
     * Values are worked out when the row is drawn, and the payload is the stored time formatted
     * like the labels so the picker can start on it.
     */
    @Override
    public View.OnClickListener getItemClickListener(final int position) {
        final String title;
        final List<String> values;
        final String payload;
        final NotificationType type;

        switch (((BaseListItem) mAdapter.getItem(position)).getTag()) {
            case EventBasedAdapter.POST_HYPO_ITEM:
                title = getString(R.string.post_hypo_title);
                type = NotificationType.POSTHYPO;
                values = getPostHypoItems();
                payload = mAdapter.getPostHypoFormatted(ReminderManager.getInstance().getTypeMinutes(NotificationType.POSTHYPO));
                break;
            case EventBasedAdapter.AFTER_MEAL_ITEM:
                title = getString(R.string.after_meal_title);
                type = NotificationType.AFTERMEAL;
                values = getAfterMealItems();
                payload = mAdapter.getAfterMealFormatted();
                break;
            case EventBasedAdapter.POST_HYPER_ITEM:
                title = getString(R.string.post_hyper_title);
                type = NotificationType.POSTHYPER;
                values = getPostHyperItems();
                payload = mAdapter.getPostHyperFormatted();
                break;
            case EventBasedAdapter.NO_BG_ITEM:
                title = getString(R.string.no_bg_title);
                type = NotificationType.NO_BG_READING;
                values = getNoBGItems();
                payload = mAdapter.getNoBGFormatted(ReminderManager.getInstance().getTypeMinutes(NotificationType.NO_BG_READING));
                break;
            case EventBasedAdapter.NO_WEIGHT_ITEM:
                title = getString(R.string.no_weight_title);
                type = NotificationType.NO_WEIGHT_RECORDED;
                values = getNoWeightItems();
                payload = mAdapter.getNoWeightFormatted();
                break;
            default:
                // Only switch rows request a listener, and they carry tags 1 to 5, so
                // EventBasedAdapter never reaches this case.
                title = "";
                type = null;
                values = null;
                payload = "";
        }

        return new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Recorded before the dialog opens so the dialog's onClick updates this row.
                mPosition = position;
                showAlertDialog(EventBasedPickerDialog.newInstance(title, type, values, payload));
            }
        };
    }

    @Override
    public void handleReminderSwitch(boolean isChecked, int position) {
        switch (position) {
            case EventBasedAdapter.POST_HYPO_ITEM:
                ReminderManager.getInstance().setTypeEnabled(NotificationType.POSTHYPO, isChecked);
                break;
            case EventBasedAdapter.AFTER_MEAL_ITEM:
                ReminderManager.getInstance().setTypeEnabled(NotificationType.AFTERMEAL, isChecked);
                break;
            case EventBasedAdapter.POST_HYPER_ITEM:
                ReminderManager.getInstance().setTypeEnabled(NotificationType.POSTHYPER, isChecked);
                break;
            case EventBasedAdapter.NO_BG_ITEM:
                ReminderManager.getInstance().setTypeEnabled(NotificationType.NO_BG_READING, isChecked);
                break;
            case EventBasedAdapter.NO_WEIGHT_ITEM:
                ReminderManager.getInstance().setTypeEnabled(NotificationType.NO_WEIGHT_RECORDED, isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_based_reminders, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listview_event_based_reminder);

        // The adapter reads the current reminder settings when it is built, and a new one is made
        // each time the view is created.
        mAdapter = new EventBasedAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
    }
}
