/*
 * Hosts the shared editor card for entering a datum. It binds the card's rows from one layout,
 * tracks the soft keyboard, and swaps picker sub fragments in and out of the card's content frame.
 * onViewCreated runs a fixed sequence: find views, get the input method service, then
 * initializeCalendar, initializeUI and initializeListeners, so overriding hooks can rely on views
 * and cardCalendar being set. Focus on a row highlights it and removes the current sub fragment,
 * and keyboard state decides whether the next landscape sub fragment waits. Cancel and taps on the
 * root view leave through finish, and saved results reach listeners through handleCardCreated.
 */
package com.solvobex.nimbus.card.views.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logbook.LogbookFragment;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.text.DecimalFormat;
import java.util.Calendar;

public abstract class BaseCardEditFragment extends NimbusBaseFragment {

    private Button cancelButton;
    protected Button doneButton;
    protected TextView dateText;
    protected TextView timeText;
    protected EditText mainValueEdit;
    protected EditText lockedValueEdit;
    protected TextView insulinTypeText;
    protected EditText noteEdit;
    protected TextView mealTagText;
    protected TextView unitsText;

    protected RelativeLayout mainValueRow;
    protected RelativeLayout mealTagRow;
    private RelativeLayout noteRow;
    protected LinearLayout timestampRow;

    protected View backgroundView;
    protected ImageView iconView;

    protected View topLeftView;
    protected View topRightView;

    protected boolean isLocked = false;
    protected boolean isSubmitting = false;

    protected Calendar cardCalendar;

    /**
     * Assigned only in onCreateView; showSubFragment compares it with landscape to decide whether
     * a commit may need delaying.
     */
    private int orientation;
    /**
     * True while the next landscape sub fragment must wait for the keyboard to close. It starts
     * true, is cleared once a delayed commit is scheduled, and is set again by hideKeyboard.
     */
    private boolean pendingDelay = true;
    /**
     * Set to true only by showKeyboardFor, together with focusedView, so hideKeyboard can always
     * read a window token from focusedView when this flag is true.
     */
    private boolean inputShown = false;
    private View focusedView;
    /**
     * Read from the reenable_sensor argument; onDetach switches the activity back to sensor
     * orientation only when it is true.
     */
    private boolean restoreOrientation = false;

    private InputMethodManager inputMethodManager;

    /**
     * Drops trailing zeros and keeps at most two decimals: 5.0 formats as "5" and 5.678 as "5.68".
     */
    protected DecimalFormat decimalFormat = new DecimalFormat("###0.##");

    public interface CardCreatedListener {
        /**
         * Callback for when the edit card view finishes its edit
         */
        void onCardCreated(Intent data);
    }

    public interface CardChangeListener {

        void onCardAdded(Datum datum);

        void onCardEdited(Datum datum);
    }

    /**
     * Set in onAttach from the host activity; it stays null when the activity does not implement
     * CardCreatedListener.
     */
    protected CardCreatedListener cardCreatedListener;
    protected CardChangeListener  changeListener;

    /**
     * Notifies both listeners with the same result intent. The activity listener first gets the
     * AnimateData flag copied from the fragment arguments, defaulting to false when there are
     * none.
     */
    protected void handleCardCreated(Intent data) {
        if (cardCreatedListener != null) {
            Bundle args = getArguments();
            data.putExtra("com.solvobex.nimbus.AnimateData", args != null ? args.getBoolean("com.solvobex.nimbus.AnimateData", false) : false);
            cardCreatedListener.onCardCreated(data);
        }
        if (changeListener != null) {
            // The intent must carry extras with a Datum under card_datum whenever a change
            // listener is set.
            Datum datum = (Datum) data.getExtras().get("card_datum");
            changeListener.onCardAdded(datum);
        }
    }

    public void setChangeListener(CardChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    protected void setInputFilters(InputFilter[] filters) {
        mainValueEdit.setFilters(filters);
    }

    /**
     * Show a sub fragment in the card's editor frame.
     * In landscape the first transaction after the keyboard was hidden is delayed.
     *
     * @param fragment the sub fragment to show
     * @param focusView the view that was clicked
     * @param tag the fragment tag
     */
    protected void showSubFragment(Fragment fragment, View focusView, final String tag) {
        Nimbus nimbus = Nimbus.getInstance();
        final FragmentTransaction transaction = nimbus.beginTransaction(
                getChildFragmentManager(), R.animator.pull_in_from_bottom, R.animator.push_out_to_bottom);
        transaction.replace(R.id.content_frame_editable_card, fragment, tag);
        
        // Only the first sub fragment after the keyboard was hidden waits 300 ms, and only in
        // landscape. Later calls commit at once until hideKeyboard sets pendingDelay again.
        if (pendingDelay && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            focusView.postDelayed(() -> {
                // The commit runs later than the call, so it is skipped if the fragment has been
                // detached in the meantime.
                if (isAdded()) {
                    transaction.commit();
                }
            }, 300);
            pendingDelay = false;
        }
        else transaction.commit();
    }
    
    /**
     * Falls back to mFragmentManager when the fragment is no longer attached to a manager, then
     * fades itself out.
     */
    private void removeSelf() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager = fragmentManager == null ? mFragmentManager : fragmentManager;
        
        Nimbus nimbus = Nimbus.getInstance();
        FragmentTransaction transaction = nimbus.beginAnimatedTransaction(
                fragmentManager, 0, R.animator.fade_out, 0, 0);
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Derives the analytics category from the units label: the insulin and carbs labels come from
     * string resources, and the weight label comes from the profile settings.
     */
    private void logCancelEvent() {
        String category = unitsText.getText().toString();

        if (category.equals(getString(R.string.insulin_card_units))) {
            category = "Insulin";
        } else if (category.equals(getString(R.string.carbs_card_units))) {
            category = "Carbs";
        } else {
            if (category.equals(ProfileSettings.instance.getWeightUnitLabel())) {
                category = "Weight";
            } else {
                category = "Glucose";
            }
        }

        String section = "Details";

        // The section is Timeline only when the host activity is HomeActivity. Under a parent
        // tagged as the logbook, an extra Edit Card event is logged first.
        if (cardCreatedListener instanceof HomeActivity) {
            section = "Timeline";
            if (getParentFragment() != null && LogbookFragment.TAG.equalsIgnoreCase(getParentFragment().getTag())) {
                Analytics.c("Edit Card", "Logbook", "Glucose");
            }
        }

        Analytics.c("Cancel Card", section, category);
    }
    
    /**
     * Called by sub fragments to simulate a back navigation
     */
    protected final void finish() {
        // Tries a back-stack pop on the fragment's own manager, then on mFragmentManager, then on
        // the activity's manager. removeSelf runs when neither of the first two pops succeeded.
        FragmentManager fragmentManager = getFragmentManager();
        boolean backNavigated = getFragmentManager() != null && fragmentManager.popBackStackImmediate();
        if (!backNavigated) {
            backNavigated = mFragmentManager.popBackStackImmediate();
        }
        if (!backNavigated && getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
       
        if (!backNavigated) {
            removeSelf();
        }
    }

    /**
     * A locked card gets no listeners on the main value or timestamp rows, so those fields cannot
     * be focused for editing. The meal tag, note and buttons stay active.
     */
    void initializeListeners() {
        if (!isLocked) {
            mainValueRow.setOnClickListener(v -> mainValueEdit.requestFocus());

            mainValueEdit.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    mainValueRow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.datacard_highlight_top, null));
                    // Any open picker sub fragment is removed before the keyboard opens for the
                    // main value.
                    dismissEditor();
                    // Places the caret after the last character so typing appends to the current
                    // value.
                    mainValueEdit.setSelection(mainValueEdit.getText().length());
                    showKeyboardFor(mainValueEdit);
                } else {
                    mainValueRow.setBackground(null);
                }
            });

            // Posted so the caret moves to the end after the click's own cursor placement has run.
            mainValueEdit.setOnClickListener(view -> mainValueEdit.post(() -> mainValueEdit.setSelection(mainValueEdit.getText().length())));

            // Focus on the timestamp row hides the keyboard and closes any picker, leaving room
            // for the date or time picker that a click then opens.
            timestampRow.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    hideKeyboard();
                    timestampRow.setBackground(getResources().getDrawable(R.drawable.datacard_highlight_middle, null));
                    dismissEditor();
                } else {
                    timestampRow.setBackground(null);
                }
            });
        }

        // Only moves focus to the insulin type text; overriding initializeListeners can replace
        // this listener.
        topRightView.setOnClickListener(view -> insulinTypeText.requestFocus());

        mealTagRow.setOnFocusChangeListener((view, b) -> {
            if (b) {
                hideKeyboard();
                mealTagRow.setBackground(getResources().getDrawable(R.drawable.datacard_highlight_middle, null));
                // performClick lets a click listener attached to the row react to focus as well as
                // to taps.
                mealTagRow.performClick();
                dismissEditor();
            } else {
                mealTagRow.setBackground(null);
            }
        });

        noteEdit.setOnFocusChangeListener((view, b) -> {
            if (b) {
                noteRow.setBackground(getResources().getDrawable(R.drawable.datacard_highlight_middle, null));
                dismissEditor();
                showKeyboardFor(noteEdit);
            } else {
                noteRow.setBackground(null);
            }
        });


        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Logging runs first, while the fragment and its views are still in place, because
                // finish may pop it immediately.
                logCancelEvent();
                finish();
            }
        });

        doneButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // While isSubmitting is true, further taps on Done are ignored.
                if (isSubmitting){
                    return;
                }
                // The card is saved before the keyboard is hidden; saveCard closes the editor.
                saveCard();
                hideKeyboard();
            }
        });
    }

    /**
     * Runs after initializeCalendar in onViewCreated, because both displays read cardCalendar.
     */
    protected void initializeUI(View v) {
        updateDateDisplay();
        updateTimeDisplay();
        setupSelectionCallback();
    }

    /**
     * Show the date of {@link #cardCalendar} in the date text widget
     */
    void updateDateDisplay() {
        CharSequence date = DateFormat.format(DateUtils.shortDayFormat, cardCalendar);
        dateText.setText(date);
    }

    /**
     * The base starts from the current moment. The method is protected so a subclass can start
     * from another time before initializeUI shows it.
     */
    protected void initializeCalendar() {
        cardCalendar = Calendar.getInstance();
    }

    /**
     * Show the time of {@link #cardCalendar} in the time text widget
     */
    void updateTimeDisplay() {
        CharSequence date = DateFormat.format(DateUtils.getTimePattern(), cardCalendar);
        timeText.setText(date);
    }

    /**
     * Does nothing unless showKeyboardFor opened the keyboard. Closing it re-arms pendingDelay, so
     * the next landscape sub fragment waits for the keyboard animation.
     */
    protected void hideKeyboard() {
        if (inputShown){
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            inputShown = false;
            pendingDelay = true;
        }
    }

    /**
     * Records the view so hideKeyboard can later close the keyboard through the same window token.
     */
    protected void showKeyboardFor(View view){
        focusedView = view;
        inputShown = true;
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Disable the text selection action mode and the selection highlight
     * on mainValueEdit
     */
    private void setupSelectionCallback() {
        mainValueEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        mainValueEdit.setHighlightColor(0);
    }

    /**
     * Removes whatever sub fragment occupies the card's content frame with a slide-out animation,
     * and does nothing when the frame is empty.
     */
    protected void dismissEditor(){
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment currentSubfragment = fragmentManager.findFragmentById(R.id.content_frame_editable_card);

        if (currentSubfragment != null){
            Nimbus nimbus = Nimbus.getInstance();
            FragmentTransaction transaction = nimbus.beginTransaction(fragmentManager, 0, R.animator.push_out_to_bottom);
            transaction.remove(currentSubfragment);
            transaction.commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface is only logged, so attach still succeeds
        // with a null listener.
        try {
            cardCreatedListener = (CardCreatedListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("Nimbus", "Activity " + getActivity().toString() + " Does not implement mOnCardChangedListener.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_card, container, false);
        orientation = getResources().getConfiguration().orientation;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Orientation is restored only when Nimbus.isAnalyticsDisabled() returns false and the
        // reenable_sensor argument was true.
        if (!Nimbus.isAnalyticsDisabled() && restoreOrientation){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment closes the keyboard and re-arms the landscape delay.
        hideKeyboard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton = (Button) view.findViewById(R.id.button_card_edit_cancel);
        doneButton = (Button) view.findViewById(R.id.button_card_edit_done);
        dateText = (TextView) view.findViewById(R.id.text_edit_card_date);
        timeText = (TextView) view.findViewById(R.id.text_edit_card_time);
        mainValueEdit = (EditText) view.findViewById(R.id.text_card_edit_main_value);
        insulinTypeText = (TextView) view.findViewById(R.id.text_card_edit_insulin_type);
        noteEdit = (EditText) view.findViewById(R.id.text_card_edit_note);
        mealTagText = (TextView) view.findViewById(R.id.text_card_edit_mealtag);
        unitsText = (TextView) view.findViewById(R.id.text_card_edit_main_value_units);

        mainValueRow = (RelativeLayout) view.findViewById(R.id.row_card_edit_main_value);
        mealTagRow = (RelativeLayout) view.findViewById(R.id.row_card_edit_mealtag);
        noteRow = (RelativeLayout) view.findViewById(R.id.row_card_edit_note);
        timestampRow = (LinearLayout) view.findViewById(R.id.row_card_edit_timestamp);

        backgroundView = view.findViewById(R.id.background_card_edit);
        iconView = (ImageView) view.findViewById(R.id.image_card_edit_icon);

        topLeftView = view.findViewById(R.id.view_card_edit_top_left_main_value);
        topRightView = view.findViewById(R.id.view_card_edit_top_right_main_value);

        lockedValueEdit = (EditText) view.findViewById(R.id.text_card_edit_main_value_locked);

        // Get a reference to InputMethodManager for use later
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Order matters: initializeUI reads cardCalendar and the views bound above, and
        // initializeListeners attaches to those same views.
        initializeCalendar();
        initializeUI(view);
        initializeListeners();

        Bundle args = getArguments();

        if (args != null) {
            Bundle bundle = getArguments();
            // A true orientation_sensor_setting requests NOSENSOR for the activity; false or
            // missing requests SENSOR.
            boolean enableSensor = bundle.getBoolean("orientation_sensor_setting");
            if (!Nimbus.isAnalyticsDisabled()){
                getActivity().setRequestedOrientation(enableSensor ? ActivityInfo.SCREEN_ORIENTATION_NOSENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            restoreOrientation = bundle.getBoolean("reenable_sensor", false);
        }

        // A tap on the root view outside the card leaves like cancel, but without logging a cancel
        // event.
        view.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {

                finish();
            }
        });
    }

    /**
     * Called by the Done button. Per the comment there, the implementation closes the editor
     * itself.
     */
    protected abstract void saveCard();
}
