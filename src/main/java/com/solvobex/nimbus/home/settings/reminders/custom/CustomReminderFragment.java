/*
 * Edits one reminder. When the arguments carry no reminder it starts a new one; otherwise it edits
 * the given one and also shows a delete row. The description field, time picker and repeat screen
 * all write straight into the shared mCustomReminder. Saving or deleting hands that reminder to
 * ReminderManager, refreshes the parent BaseReminderFragment's list and pops this fragment. The
 * repeat screen is pushed onto this fragment's child back stack, and when that stack empties,
 * onBackStackChanged takes back the back-press listener and rebuilds the action bar. Every other
 * method reads the reminder and views that onViewCreated sets, so onViewCreated must run first.
 */
package com.solvobex.nimbus.home.settings.reminders.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.settings.reminders.BaseReminderFragment;
import com.solvobex.nimbus.notifications.Reminder;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.TimePickerFragment;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.KeyboardHideFocusListener;

/**
 * Implements the text, back-press, back-stack and time-set callbacks itself, so all of them land
 * on this one instance.
 */
public class CustomReminderFragment extends NimbusBaseFragment implements TextWatcher, ActionBarHost,
    HomeActivity.OnBackPressedListener, FragmentManager.OnBackStackChangedListener,
    TimePickerDialog.OnTimeSetListener {

  public static final String TAG = CustomReminderFragment.class.getName();
  /**
   * The reminder being edited. Every change on this screen mutates it in place, and it is only
   * handed to ReminderManager by saveCustomReminder or deleteCustomReminder.
   */
  private Reminder mCustomReminder;
  private TextView mSaveView;
  private EditText mDescriptionText;
  /**
   * Comes from getParentFragment, so this fragment must be hosted as a child of a
   * BaseReminderFragment or the cast in onViewCreated fails.
   */
  private BaseReminderFragment mParentFragment;
  private TextView mTvTime;
  private View mDeleteRemindersView;
  private TextView mRepeatText;
  /**
   * The open repeat screen, set when it is pushed and cleared once the child back stack empties
   * again.
   */
  private RepeatFragment mRepeatFragment;
  /**
   * True when a reminder arrived in the arguments. It selects the edit title and makes the delete
   * row visible.
   */
  private boolean mIsEditReminderScreen;

  public CustomReminderFragment() {
  }

  /**
   * Reached from the delete dialog's positive button. It removes the reminder, refreshes the
   * parent's list and then leaves through onBackPressed.
   */
  private void deleteCustomReminder() {
    ReminderManager.getInstance().deleteReminder(mCustomReminder);
    mParentFragment.updateTimeBasedAdapter();
    onBackPressed();
  }

  /**
   * Replaces the support action bar's content with the shared custom layout, so the cancel, title
   * and save views must be looked up and wired again each time. That is why onBackStackChanged
   * calls this again after the repeat screen, which installs its own bar, is popped.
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
    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    TextView headerTextView = (TextView) getView(R.id.text_actionbar_title);

    if (mIsEditReminderScreen) {
      headerTextView.setText(R.string.edit_reminder);
    } else {
      headerTextView.setText(R.string.add_a_reminder);
    }
    mSaveView = (TextView) getView(R.id.text_actionbar_save);
    mSaveView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebounceClick(View v) {
        saveCustomReminder();
      }
    });
    // Sets the save button's state for the current description text, which must already be bound
    // by initializeUI.
    updateSaveButton();
  }

  /**
   * Fills the time, repeat, description and, when editing, delete rows from the current reminder
   * and wires their clicks.
   */
  private void initializeUI(View view) {
    View repeatView = view.findViewById(R.id.custom_reminders_repeat);
    TextView title = (TextView) repeatView.findViewById(R.id.text_item_left);
    title.setText(getString(R.string.repeat));
    ImageView arrow = (ImageView) repeatView.findViewById(R.id.view_image_item);
    arrow.setVisibility(View.INVISIBLE);

    View timeView = view.findViewById(R.id.custom_reminders_time);
    TextView timeTitle = (TextView) timeView.findViewById(R.id.text_item_left);
    timeTitle.setText(getString(R.string.time));
    timeView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebounceClick(View v) {
        // Opens the picker at the reminder's stored minute of day; the chosen time comes back
        // through onTimeSet.
        TimePickerFragment frag = TimePickerFragment
            .newInstance(mCustomReminder.getMinutesOfDay(), getString(R.string.time));
        frag.setOnTimeSetListener(CustomReminderFragment.this);
        frag.show(getChildFragmentManager(), TimePickerFragment.TAG);
      }
    });

    mDescriptionText = (EditText) view.findViewById(R.id.custom_reminders_description);
    mDescriptionText.setText(mCustomReminder.getLabel());
    mDescriptionText.setOnFocusChangeListener(new KeyboardHideFocusListener());
    // The watcher is added after setText, so filling in the stored label fires no callback.
    mDescriptionText.addTextChangedListener(this);

    mTvTime = (TextView) timeView.findViewById(R.id.text_item_right);
    String time = DateUtils.formatMinuteOfDay(mCustomReminder.getMinutesOfDay());
    mTvTime.setText(time);

    mRepeatText = (TextView) repeatView.findViewById(R.id.text_item_right);
    mRepeatText.setText(ReminderManager.getInstance().describeSchedule(mCustomReminder));
    repeatView.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onDebounceClick(View v) {
        //Hide the keyboard
        InputMethodManager imm = (InputMethodManager) Nimbus.getInstance()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDescriptionText.getWindowToken(), 0);

        final FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(
            getChildFragmentManager(),
            R.animator.slide_in_from_right, R.animator.slide_out_to_left,
            R.animator.slide_in_from_left, R.animator.slide_out_to_right
        );

        // RepeatFragment receives the reminder through its arguments, and its Done button calls
        // back into setRepeatingReminderSettings.
        mRepeatFragment = RepeatFragment.newInstance(mCustomReminder);
        transaction.add(R.id.custom_reminders_root, mRepeatFragment, RepeatFragment.TAG);
        // Pushing onto the child back stack is what lets onBackStackChanged see a count of zero
        // once the repeat screen is popped.
        transaction.addToBackStack(null); //so we can pop the back stack
        transaction.commit();
      }
    });

    if (mIsEditReminderScreen) {
      //Make delete reminder button visible
      mDeleteRemindersView = view.findViewById(R.id.custom_reminders_delete);
      mDeleteRemindersView.setVisibility(View.VISIBLE);
      // The dialog is shown on the child fragment manager, so its getParentFragment returns this
      // fragment and its delete button can call deleteCustomReminder.
      mDeleteRemindersView.setOnClickListener(new DebouncedClickListener() {
        @Override
        public void onDebounceClick(View v) {
          // Show alert dialog to confirm deletion
          DeleteDialogFragment.newInstance().show(getChildFragmentManager(), null);
        }
      });

      TextView deleteRemindersTitle = (TextView) mDeleteRemindersView
          .findViewById(R.id.text_item_centered);
      deleteRemindersTitle.setText(getString(R.string.delete_reminder));
      deleteRemindersTitle.setTextColor(getColor(R.color.red));
    }
  }

  public static CustomReminderFragment newInstance() {
    return new CustomReminderFragment();
  }

  /**
   * Persists the reminder, refreshes the parent's list and leaves the same way deleting does.
   */
  private void saveCustomReminder() {
    ReminderManager.getInstance().saveReminder(mCustomReminder);
    mParentFragment.updateTimeBasedAdapter();
    onBackPressed();
  }

  /**
   * A blank or whitespace-only description hides and disables save. Otherwise the untrimmed text
   * is copied into the label, so the label follows each edit. For example, "   " hides the button,
   * while " Walk " enables it and sets the label to " Walk ".
   */
  private void updateSaveButton() {
    if (mDescriptionText.getText().toString().trim().isEmpty()) {
      mSaveView.setVisibility(View.INVISIBLE);
      mSaveView.setEnabled(false);
    } else {
      mCustomReminder.setLabel(mDescriptionText.getText().toString());
      mSaveView.setEnabled(true);
      mSaveView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    updateSaveButton();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /**
   * Cancel also lands here. It syncs the label once more, then detaches the child back-stack
   * listener before popping this fragment off its parent's back stack.
   */
  @Override
  public void onBackPressed() {
    updateSaveButton();
    getChildFragmentManager().removeOnBackStackChangedListener(this);
    getFragmentManager().popBackStack();
  }

  /**
   * Acts only when the child stack is empty and this fragment is still added and not being
   * removed, which is the moment the repeat screen has been popped. It then reclaims the
   * back-press listener and action bar that RepeatFragment took over.
   */
  @Override
  public void onBackStackChanged() {
    if (getChildFragmentManager().getBackStackEntryCount() == 0
        && !isRemoving() && isAdded()) {
      //Back on this screen after the child back stack was emptied
      HomeActivity.setOnBackPressedListener(this);
      initializeActionBar();
      updateSaveButton();
      this.mRepeatFragment = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_custom_reminders, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reclaims back presses from whichever screen last registered with HomeActivity.
    HomeActivity.setOnBackPressedListener(this);
    updateSaveButton();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /**
   * Stores the time as minutes since midnight. For example, 7:30 PM arrives as hourOfDay 19 and
   * minute 30, giving 19 * 60 + 30 = 1170.
   */
  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    int minuteOfDay = hourOfDay * 60 + minute;
    mCustomReminder.setMinutesOfDay(minuteOfDay);
    mTvTime.setText(DateUtils.formatMinuteOfDay(minuteOfDay));
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    mParentFragment = (BaseReminderFragment) getParentFragment();
    final Bundle args = getArguments();
    if (args != null) {
      mCustomReminder = args.getParcelable("com.solvobex.nimbus.CUSTOM_REMINDER");
    }

    // With no reminder passed in, a fresh Reminder is created and the screen acts as "add" instead
    // of "edit".
    if (mCustomReminder == null) {
      mCustomReminder = new Reminder();
      mIsEditReminderScreen = false;
    } else {
      mIsEditReminderScreen = true;
    }

    // Registered here and removed in onBackPressed.
    getChildFragmentManager().addOnBackStackChangedListener(this);
    // Hidden first; initializeUI makes it visible again only on the edit screen.
    mDeleteRemindersView = view.findViewById(R.id.custom_reminders_delete);
    mDeleteRemindersView.setVisibility(View.GONE);

    initializeUI(view);
    // Runs after initializeUI because updateSaveButton reads mDescriptionText, which initializeUI
    // assigns.
    initializeActionBar();
  }

  @Override
  public final void setActionBarContent() {
    initializeActionBar();
  }

  /**
   * Confirms deletion. It must be shown from a CustomReminderFragment's child manager, because
   * onClick casts getParentFragment to that type.
   */
  @SuppressWarnings("WeakerAccess")
  public static class DeleteDialogFragment extends androidx.fragment.app.DialogFragment
      implements DialogInterface.OnClickListener {

    /**
     * Equals the value of DialogInterface.BUTTON_POSITIVE, so only the Delete button deletes.
     */
    final int OK_BUTTON_INDEX = -1;

    public static DeleteDialogFragment newInstance() {
      return new DeleteDialogFragment();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == OK_BUTTON_INDEX) {
        ((CustomReminderFragment) getParentFragment()).deleteCustomReminder();
      } else {
        dialog.dismiss();
      }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.are_you_sure);
      // Both buttons route to this object's onClick, which tells them apart by the which argument.
      builder.setPositiveButton(R.string.delete, this);
      builder.setNegativeButton(R.string.cancel, this);
      return builder.create();
    }
  }

  /**
   * Called by RepeatFragment's Done button with the reminder it edited. Only the active days and
   * frequency are copied across, and then the repeat summary is redescribed.
   */
  public void setRepeatingReminderSettings(Reminder reminderSettings) {
    mCustomReminder.setActiveDays(reminderSettings.getActiveDays());
    mCustomReminder.setFrequency(reminderSettings.getFrequency());
    mRepeatText.setText(ReminderManager.getInstance().describeSchedule(mCustomReminder));
  }
}
