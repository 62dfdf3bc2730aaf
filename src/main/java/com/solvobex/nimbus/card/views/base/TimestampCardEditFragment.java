/*
 * Adds timestamp editing and note tracking to the base editor card. Taps on the date or time open
 * picker sub fragments, and this fragment receives their changes through the DatePicker and
 * TimePicker listener interfaces. Future dates are refused, and times later than now on today's
 * card are clamped back to now. Each accepted change updates the display and selectedTimestamp,
 * then calls onValueChanged. On resume the field named in the arguments gets focus, and the card
 * background runs a short transition once the view is laid out.
 */
package com.solvobex.nimbus.card.views.base;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.MKEditCard;
import com.solvobex.nimbus.card.views.picker.DatePickerFragment;
import com.solvobex.nimbus.card.views.picker.TimePickerFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.util.Calendar;

/**
 * Base fragment for displaying an editable datum card with a timestamp.
 * Deriving classes set up the cardCalendar value as needed and set isLocked
 * to true if their timestamp should not be editable.
 */
public abstract class TimestampCardEditFragment extends BaseCardEditFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    /**
     * The tag ScrollingCardViewFragment.isEditorOpen looks up to know this editor is showing.
     */
    public static final String FRAGMENT_TAG = TimestampCardEditFragment.class.getName();

    protected long originalTimestamp;
    protected long selectedTimestamp;

    protected String noteValue;

    protected float startX, startY;

    protected String noteText;

    /**
     * Reused by onTimeChanged, which resets it to the current time on every call.
     */
    private final Calendar now = Calendar.getInstance();

    /**
     * Logs the edit only when the host activity is HomeActivity, under the Timeline section.
     */
    protected void logEditEvent(String category) {
        if (cardCreatedListener instanceof HomeActivity) {
            Analytics.c("Edit Card", "Timeline", category);
        }
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        // Replaces the base listener on topRightView with one that does nothing.
        topRightView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
            }
        });

        if (!isLocked) {
            dateText.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebounceClick(View view) {
                    // Focusing the timestamp row first hides the keyboard and removes any open
                    // picker. Its delay flag then makes showSubFragment wait in landscape.
                    timestampRow.requestFocus();
                    DatePickerFragment dateDialog = DatePickerFragment.newInstance(
                            cardCalendar.get(Calendar.YEAR),
                            cardCalendar.get(Calendar.MONTH),
                            cardCalendar.get(Calendar.DAY_OF_MONTH),
                            TimestampCardEditFragment.this
                    );
                    showSubFragment(dateDialog, view, DatePickerFragment.class.getName());
                }
            });

            timeText.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebounceClick(View view) {
                    timestampRow.requestFocus();
                    int hourofday = cardCalendar.get(Calendar.HOUR_OF_DAY);
                    TimePickerFragment dateDialog = TimePickerFragment.newInstance(
                            cardCalendar.get(Calendar.MINUTE),
                            hourofday,
                            TimestampCardEditFragment.this);
                    showSubFragment(dateDialog, view, TimePickerFragment.class.getName());
                }
            });
        }

        // An empty note is stored as "", otherwise as the full text. Every edit, including a
        // deletion, calls onValueChanged.
        noteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    noteValue = "";
                } else {
                    noteValue = s.toString();
                }
                onValueChanged();
            }
        });
    }
    
    protected abstract void onValueChanged();

    @Override
    protected void initializeUI(View v) {
        super.initializeUI(v);
        mainValueEdit.setBackground(null);

        // Notes up to 175 characters are shown whole; longer notes are cut to their first 174
        // characters.
        if (noteText.length() <= 175) {
            noteEdit.setText(noteText);
        } else {
            noteEdit.setText(noteText.substring(0, 174));
        }
    }

    /**
     * Two checks run. A date after today, by year and then day of year, is ignored without a
     * message. A date up to today is kept only if, with the card's time of day, it is not after
     * now; otherwise a toast is shown.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(cardCalendar.getTimeInMillis());
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        Calendar currentDate = Calendar.getInstance();

        if (!(selectedDate.get(Calendar.YEAR) < currentDate.get(Calendar.YEAR)  ||
                selectedDate.get(Calendar.DAY_OF_YEAR) <= currentDate.get(Calendar.DAY_OF_YEAR)  &&
                        selectedDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR))){
            return;
        }

        // Example: it is 14:00 and the card's time is 18:00. Picking today passes the first check,
        // but 18:00 today is after now, so the toast is shown and cardCalendar is unchanged.
        if (selectedDate.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
            cardCalendar.set(Calendar.YEAR, year);
            cardCalendar.set(Calendar.MONTH, month);
            cardCalendar.set(Calendar.DAY_OF_MONTH, day);
            updateDateDisplay();
            selectedTimestamp = cardCalendar.getTimeInMillis();

            onValueChanged();
        } else {
            Toast.makeText(getActivity(), R.string.toast_date_in_future_message,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arguments must exist here. Their field value picks which row to focus or click, and
        // a missing value leaves focus as it is.
        String value = getArguments().getString(MKEditCard.Field.value);

        if (value == null) return;

        if (value.equals(MKEditCard.MainValue.value)) {
            mainValueEdit.requestFocus();
            showKeyboardFor(mainValueEdit);
        } else if (value.equals(MKEditCard.InsulinOrFasting.value)) {
            topRightView.performClick();
        } else if (value.equals(MKEditCard.Timestamp.value)) {
            timeText.performClick();
        } else if (value.equals(MKEditCard.MealTag.value)) {
            mealTagRow.requestFocus();
        } else if (value.equals(MKEditCard.Note.value)) {
            noteEdit.requestFocus();
            showKeyboardFor(noteEdit);
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Clamping only happens when the card's date is today. todaySelected holds the negation of
        // isToday, so it is true for any other day.
        now.setTimeInMillis(System.currentTimeMillis());
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        boolean todaySelected = !DateUtils.isToday(cardCalendar);

        // Example on today's card at 14:30: picking 16:10 resets the picker to hour 14 and leaves
        // cardCalendar's hour unchanged.
        if (hourOfDay > currentHour && !todaySelected) {
            view.setCurrentHour(currentHour);
        } else {
            cardCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }

        // A minute is taken when the hour is earlier than now, in the current hour up to the
        // current minute, or on another day. Otherwise the picker goes back to the current minute.
        if (hourOfDay < currentHour || hourOfDay == currentHour && minute <= currentMinute || todaySelected) {
            cardCalendar.set(Calendar.MINUTE, minute);
        } else {
            view.setCurrentMinute(currentMinute);
        }
        updateTimeDisplay();
        selectedTimestamp = cardCalendar.getTimeInMillis();

        onValueChanged();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View layout = view.findViewById(R.id.editable_card_fragment_root);

        // The root layout's background must be a TransitionDrawable. The transition is posted so
        // it starts after the view is attached, and it runs for 350 ms.
        final TransitionDrawable background = (TransitionDrawable) layout.getBackground();
        view.post(new Runnable() {
            @Override
            public void run() {
                background.startTransition(350);
            }
        });

    }


}
