/*
 * Lets the user pick which repeat options of a reminder are on, using an expandable list backed by
 * RepeatReminderAdapter. Switch toggles arrive in handleReminderSwitch and flip entries in
 * mRepeatSettings, a copy of the reminder's active-days array that Done writes back before handing
 * the reminder to the parent CustomReminderFragment. Done is enabled only while at least one entry
 * is on. The day-of-month group expands while its switch is on, and tapping its child opens
 * DayOfMonthPickerDialog, which reads mCustomReminder, mAdapter and the recorded positions
 * directly from this fragment.
 */
package com.solvobex.nimbus.home.settings.reminders.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.settings.reminders.SwitchCallback;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.AnimatedExpandableListView;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepeatFragment extends NimbusBaseFragment implements SwitchCallback,
    HomeActivity.OnBackPressedListener {

  public static final String TAG = RepeatFragment.class.getName();
  private static final String KEY_CUSTOM_REMINDER = "Custom_Reminder";
  /**
   * Bounds of the day-of-month labels offered, 1 to 31 inclusive.
   */
  private static final int FIRST_DAY_OF_MONTH = 1;
  private static final int LAST_DAY_OF_MONTH = 31;
  private static final int DAY_OF_MONTH_INDEX = 7;
  /**
   * Tag of the day-of-month group. A group's settings index is its tag minus one, so tag 8 pairs
   * with index 7; onViewCreated also uses 8 as the group position to expand.
   */
  private static final int DAY_OF_MONTH_POSITION = 8;
  private CustomReminderFragment mCustomReminderFragment;
  private AnimatedExpandableListView mExpListView;
  private TextView mDoneButton;
  /**
   * Empty until onViewCreated copies the active days, so anyRepeatChecked returns false before
   * then.
   */
  private boolean[] mRepeatSettings = new boolean[]{};

  /**
   * The fields from here on are package-private so DayOfMonthPickerDialog can update them.
   */
  Reminder mCustomReminder;
  RepeatReminderAdapter mAdapter;
  int mChildPosition;
  int mGroupPosition;
  private AlertDialog mDialog;

  public RepeatFragment() {
  }

  /**
   * ORs every entry together, so it returns false for an empty array.
   */
  private boolean anyRepeatChecked() {
    boolean anyChecked = false;
    for (boolean set : mRepeatSettings) {
      anyChecked |= set;
    }
    return anyChecked;
  }

  /**
   * Shows Cancel and hides Back in the shared action-bar layout. Cancel pops without copying any
   * settings to the parent.
   */
  private void initializeActionBar() {
    androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity())
        .getSupportActionBar();

    actionBar.setDisplayShowTitleEnabled(false);
    //make actionbar transparent
    actionBar.setIcon(R.color.nimbus_transparent);
    actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.actionbar_sync);

    TextView cancelView = (TextView) getView(R.id.ab_text_cancel);
    cancelView.setVisibility(View.VISIBLE);
    TextView backButton = (TextView) getView(R.id.ab_text_back_button);
    backButton.setVisibility(View.GONE);
    cancelView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebounceClick(View v) {
        getFragmentManager().popBackStack();
      }
    });

    mDoneButton = (TextView) getView(R.id.text_actionbar_save);
    mDoneButton.setText(R.string.done);
    mDoneButton.setVisibility(View.VISIBLE);
    // Relies on mRepeatSettings already being copied, which onViewCreated does before calling this
    // method.
    updateDoneButton();
    mDoneButton.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebounceClick(View v) {
        if (anyRepeatChecked()) {
          mCustomReminder.setActiveDays(mRepeatSettings);
          // Passes the reminder to the parent, which takes its active days and frequency.
          mCustomReminderFragment.setRepeatingReminderSettings(mCustomReminder);
          getFragmentManager().popBackStack();
        }
      }
    });

    TextView headerTextView = (TextView) getView(R.id.text_actionbar_title);
    headerTextView.setText(R.string.repeat);
  }

  private void initializeListeners() {
    /*Handle On child click events for Exp list View*/
    mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
          int childPosition, long id) {
        // Taps less than 250 ms after the last markRefreshTime are ignored. For example, a second
        // tap 100 ms after the first returns at once.
        if (SystemClock.elapsedRealtime() - DateUtils.getLastRefreshTime()
            < 250L) {
          return false;
        }
        DateUtils.markRefreshTime();
        // Recorded so DayOfMonthPickerDialog knows which adapter child to update.
        mChildPosition = childPosition;
        mGroupPosition = groupPosition;

        BaseListItem reminder = (BaseListItem) mAdapter.getGroup(groupPosition);
        // The child's current right-hand text becomes the picker's starting label, so it must
        // match one of the generated labels.
        String s = ((ListItem) mAdapter.getChild(groupPosition, childPosition)).getRightText();

        if (reminder.getTag() == DAY_OF_MONTH_POSITION) {
          List<String> ordinalDays = new ArrayList<String>() ;
          // Builds 31 labels in which label i sits at index i − 1, matching the +1 in
          // DayOfMonthPickerDialog.
          for (int i = FIRST_DAY_OF_MONTH; i <= LAST_DAY_OF_MONTH; i++) {
            ordinalDays.add(DateUtils.withOrdinalSuffix(i));
          }
          showAlertDialog(DayOfMonthPickerDialog
              .newInstance(getString(R.string.day_of_month), ordinalDays, s));
        }
        // Returns false in every case, leaving the click unconsumed.
        return false;
      }
    });
  }

  public static RepeatFragment newInstance(Reminder reminder) {
    final Bundle args = new Bundle();
    args.putParcelable(KEY_CUSTOM_REMINDER, reminder);
    final RepeatFragment fragment = new RepeatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Shown on the child manager so the dialog's getParentFragment is this fragment.
   */
  private void showAlertDialog(DialogFragment pickerFragment) {
    pickerFragment.show(getChildFragmentManager(), "RepeatReminderPickerFragment");
  }

  private void updateDoneButton() {
    if (anyRepeatChecked()) {
      mDoneButton.setEnabled(true);
      mDoneButton.setVisibility(View.VISIBLE);
    } else {
      mDoneButton.setEnabled(false);
      mDoneButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void handleReminderSwitch(final boolean isChecked, final int groupPosition) {
    BaseListItem reminder = (BaseListItem) mAdapter.getGroup(groupPosition);
    mAdapter.updateSwitch(groupPosition, isChecked);

    anyRepeatChecked();

    //Update selected state of reminder
    int index = reminder.getTag() - 1;
      mRepeatSettings[index] = isChecked;

    if (reminder.getTag() == DAY_OF_MONTH_POSITION) {
      //Expand or collapse the day of month group after a short delay
      mExpListView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isAdded()) {
            if (isChecked) {
              mExpListView.animateExpandGroup(groupPosition);
            } else {
              mExpListView.animateCollapseGroup(groupPosition);
            }
          }
        }
      }, 300);
    }

    updateDoneButton();
  }

  @Override
  public void onBackPressed() {
    getFragmentManager().popBackStack();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_repeat_reminders, container, false);
  }

  @Override
  public void onDestroy() {
    // Dismisses any open warning so it does not outlive the fragment.
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
    super.onDestroy();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mCustomReminderFragment = (CustomReminderFragment) getParentFragment();
    final Bundle args = getArguments();
    // The arguments come from newInstance, which always puts the key, even if the reminder is
    // null.
    mCustomReminder = args.getParcelable(KEY_CUSTOM_REMINDER);
    if (mCustomReminder == null) {
      mCustomReminder = new Reminder();
    }

    boolean[] repeatSettings = mCustomReminder.getActiveDays();
    // Copied so toggles change only this array until Done writes it back.
    mRepeatSettings = Arrays.copyOf(repeatSettings, repeatSettings.length);

    // Takes over back presses; CustomReminderFragment reclaims them in onBackStackChanged once
    // this screen is popped.
    HomeActivity.setOnBackPressedListener(this);
    initializeActionBar();

    mExpListView = (AnimatedExpandableListView) view.findViewById(R.id.listview_repeat_reminders);

    mAdapter = new RepeatReminderAdapter(getActivity(), RepeatFragment.this, mCustomReminder);
    mExpListView.setAdapter(mAdapter);
    mExpListView.setGroupIndicator(null);

    initializeListeners();
    // Opens the day-of-month group at start when index 7 is already on.
    if (mCustomReminder.getActiveDays()[DAY_OF_MONTH_INDEX]) {
      mExpListView.expandGroup(DAY_OF_MONTH_POSITION);
    }
  }

  void showReminderDayOfMonthMessage() {
    // Shows at most one warning at a time; repeated picks past day 28 reuse the open dialog.
    if (mDialog == null || !mDialog.isShowing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.repeat_reminder_month_message)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

      mDialog = builder.create();
      mDialog.show();
    }
  }

  @Override
  public View.OnClickListener getItemClickListener(int position) {
    return null;
  }
}
