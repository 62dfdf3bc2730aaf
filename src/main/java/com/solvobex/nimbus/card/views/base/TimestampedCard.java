/*
 * Base for the add-card editors that carry a date and time: it keeps the card's timestamp in
 * cardCalendar, opens date and time pickers from the date and time labels, and takes their
 * callbacks in onDateChanged and onTimeChanged, which refuse a moment later than now. The three
 * update*MealTag methods turn the card's time of day into a tag using the profile's meal-time
 * boundaries, then check the current day's saved entries of the same kind and fall back to the
 * first tag when the chosen one is already taken. It also parses locale-formatted numbers, hides
 * the done button at start, logs add events and animates the card in once its view exists.
 */
package com.solvobex.nimbus.card.views.base;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.views.picker.DatePickerFragment;
import com.solvobex.nimbus.card.views.picker.TimePickerFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class TimestampedCard extends BaseCardEditFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public final static String CLASS_NAME = TimestampedCard.class.getName();
    /**
     * Scratch calendar reused by onTimeChanged, which resets it to the current time on each call.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Parse a locale-specific formatted float string.
     * @param number the formatted string
     * @return the float value
     */
    protected float parseLocalizedFloat(String number) {
        // Uses the device's default locale, so the decimal separator varies: "1,5" reads as 1.5
        // under a German locale but as 15 under a US one. NumberFormat.parse also stops at the
        // first character it can't use, so "12g" yields 12.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        Number numberValue = null;
        try {
            numberValue = format.parse(number);
        } catch (ParseException e) {
            Log.e("Nimbus", "Parser Exception: ", e);
        }

        // If parsing failed, numberValue is still null here and zero is returned instead.
        return numberValue == null ? 0f : numberValue.floatValue();
    }

    /**
     * Time of day in minutes is the hour argument times 60 plus the card's minute, e.g. hour 8 and
     * minute 30 give 510. Only the even boundaries mealTimes[0], [2], [4] and [6] are used here,
     * splitting the day into four ranges mapped to strMealTag[1], [2], [3] and [0], the last one
     * wrapping past midnight. If no range matches, the tag stays strMealTag[0].
     */
    protected void updateCarbsMealTag(final int timeAsHour, String[] strMealTag) {

        String hardCodedMealTag = strMealTag[0];
        int minutesOfDay =  60 * timeAsHour + cardCalendar.get(Calendar.MINUTE);
        // The query window runs from the start to the end of the current day, taken from the clock
        // rather than from the card's date.
        Calendar tempCal = Calendar.getInstance();
        DateUtils.toStartOfDay(tempCal);
        final CarbsList carbsList = CarbsList.newInstance();
        Date startOfDay = tempCal.getTime();
        DateUtils.toEndOfDay(tempCal);
        DatumList datumList = carbsList.getNonDeletedCarbsInDateRange(
                startOfDay, tempCal.getTime());
        int[] mealTimes = ProfileSettings.instance.getMealTimes();

        if (minutesOfDay >= mealTimes[0] && minutesOfDay < mealTimes[2]) {
            hardCodedMealTag = strMealTag[1];
        } else if (minutesOfDay >= mealTimes[2] && minutesOfDay < mealTimes[4]) {
            hardCodedMealTag = strMealTag[2];
        } else if (minutesOfDay >= mealTimes[4] && minutesOfDay < mealTimes[6]) {
            hardCodedMealTag = strMealTag[3];
        } else if (minutesOfDay >= mealTimes[6] || minutesOfDay < mealTimes[0]) {
            hardCodedMealTag = strMealTag[0];
        }

        boolean mealTagFound = false;
        if (datumList != null && !datumList.getEntries().isEmpty()) {

            // Each entry is cast to Carbs, so the list must hold only Carbs; the loop stops at the
            // first entry whose meal text equals the chosen tag, ignoring case.
            for (Object entry : datumList.getEntries()) {
                Carbs carbs = (Carbs) entry;
                if (carbs.getMeal().toString().equalsIgnoreCase(hardCodedMealTag)) {
                    mealTagFound = true;
                    break;
                }
            }
        }

        // a meal tag already logged today falls back to the first tag
        boolean showMealtagError = mealTagFound;

        if (showMealtagError) {
            mealTagText.setText(strMealTag[0]);

        } else {
            mealTagText.setText(hardCodedMealTag);
        }
    }

    /**
     * Unlike the carbs version, the hour comes from cardCalendar itself and all seven boundaries
     * mealTimes[0] to [6] are used, giving eight ranges mapped to strMealTag[1] through [7], so
     * strMealTag needs at least eight entries. The range from mealTimes[6] onward or before
     * mealTimes[0] takes strMealTag[7]; if no range matches, the tag stays strMealTag[0].
     */
    protected void updateGlucoseMealTag(String[] strMealTag) {
        int timeInMinutesOfDay = (cardCalendar.get(Calendar.HOUR_OF_DAY))*60  + cardCalendar.get(Calendar.MINUTE);
        String hardCodedMealtag = strMealTag[0];
        Calendar tempCal = Calendar.getInstance();
        DateUtils.toStartOfDay(tempCal);
        final GlucoseList datumCollection = GlucoseList.newInstance();
        Date startOfDay = tempCal.getTime();
        DateUtils.toEndOfDay(tempCal);
        DatumList datumList = datumCollection.getNonDeletedGlucoseInDateRange(
                startOfDay, tempCal.getTime());

        int[] mealTimes = ProfileSettings.instance.getMealTimes();

        if(timeInMinutesOfDay >= mealTimes[0] && timeInMinutesOfDay < mealTimes[1]) {
            hardCodedMealtag = strMealTag[1];
        } else if(timeInMinutesOfDay >= mealTimes[1] && timeInMinutesOfDay < mealTimes[2]) {
            hardCodedMealtag = strMealTag[2];
        } else if(timeInMinutesOfDay >= mealTimes[2] && timeInMinutesOfDay < mealTimes[3]) {
            hardCodedMealtag  = strMealTag[3];
        } else if(timeInMinutesOfDay >= mealTimes[3] && timeInMinutesOfDay < mealTimes[4]) {
            hardCodedMealtag  = strMealTag[4];
        } else if(timeInMinutesOfDay >= mealTimes[4] && timeInMinutesOfDay < mealTimes[5]) {
            hardCodedMealtag = strMealTag[5];
        } else if(timeInMinutesOfDay >= mealTimes[5] && timeInMinutesOfDay < mealTimes[6]) {
            hardCodedMealtag = strMealTag[6];
        } else if(timeInMinutesOfDay >= mealTimes[6] || timeInMinutesOfDay < mealTimes[0]) {
            hardCodedMealtag = strMealTag[7];
        }

        boolean mealTagFound = false;
        if (datumList != null && !datumList.getEntries().isEmpty()) {

            // only entries on the card's day count
            int currentDayOfYear = cardCalendar.get(Calendar.DAY_OF_YEAR);
            int currentYear = cardCalendar.get(Calendar.YEAR);

            Calendar calendarTemp = Calendar.getInstance();
            int dayOfYear;
            int year;

           // Since the query returns only entries from the current day, an entry can match here
           // only when the card's day is also the current day.
           for (Object entry : datumList.getEntries()) {

                Glucose glucose = (Glucose) entry;
                calendarTemp.setTimeInMillis(glucose.getTimestamp());

                dayOfYear = calendarTemp.get(Calendar.DAY_OF_YEAR);

                year = calendarTemp.get(Calendar.YEAR);

                if (glucose.getMealTag().toString().equalsIgnoreCase(hardCodedMealtag) && dayOfYear == currentDayOfYear && currentYear == year) {
                    mealTagFound = true;
                    break;

                }
            }
        }

        // a meal tag already logged today falls back to the first tag
        boolean showMealtagError = mealTagFound;

        if (showMealtagError) {
            mealTagText.setText(strMealTag[0]);

        } else {
            mealTagText.setText(hardCodedMealtag);
        }

    }

    /**
     * Same eight-range mapping as updateGlucoseMealTag, but with the hour passed in and without
     * the check on the card's day, so any matching Insulin entry from the current day counts.
     */
    protected void updateInsulinMealTag(final int timeAsHour, String[] strMealTag) {
        String hardCodedMealtag = strMealTag[0];
        int timeInMinutesOfDay =  (timeAsHour)*60  + cardCalendar.get(Calendar.MINUTE);
        Calendar tempCal = Calendar.getInstance();
        DateUtils.toStartOfDay(tempCal);
        final InsulinList insulinList = InsulinList.newInstance();
        Date startOfDay = tempCal.getTime();
        DateUtils.toEndOfDay(tempCal);
        DatumList datumList = insulinList.getNonDeletedInsulinInDateRange(
                startOfDay, tempCal.getTime());

        int[] mealTimes = ProfileSettings.instance.getMealTimes();

        if(timeInMinutesOfDay >= mealTimes[0] && timeInMinutesOfDay < mealTimes[1]) {
            hardCodedMealtag = strMealTag[1];
        } else if(timeInMinutesOfDay >= mealTimes[1] && timeInMinutesOfDay < mealTimes[2]) {
            hardCodedMealtag = strMealTag[2];
        } else if(timeInMinutesOfDay >= mealTimes[2] && timeInMinutesOfDay < mealTimes[3]) {
            hardCodedMealtag  = strMealTag[3];
        } else if(timeInMinutesOfDay >= mealTimes[3] && timeInMinutesOfDay < mealTimes[4]) {
            hardCodedMealtag  = strMealTag[4];
        } else if(timeInMinutesOfDay >= mealTimes[4] && timeInMinutesOfDay < mealTimes[5]) {
            hardCodedMealtag = strMealTag[5];
        } else if(timeInMinutesOfDay >= mealTimes[5] && timeInMinutesOfDay < mealTimes[6]) {
            hardCodedMealtag = strMealTag[6];
        } else if(timeInMinutesOfDay >= mealTimes[6] || timeInMinutesOfDay < mealTimes[0]) {
            hardCodedMealtag = strMealTag[7];
        }

        boolean mealTagFound = false;
        if (datumList != null && !datumList.getEntries().isEmpty()) {

            for (Object entry : datumList.getEntries()) {

                Insulin insulin = (Insulin) entry;

                if (insulin.getMealTag().toString().equalsIgnoreCase(hardCodedMealtag)) {
                    mealTagFound = true;
                    break;
                }
            }
        }

        // a meal tag already logged today falls back to the first tag
        boolean showMealtagError = mealTagFound;

        if (showMealtagError) {
                mealTagText.setText(strMealTag[0]);
        } else {

            mealTagText.setText(hardCodedMealtag);
        }
    }

    @Override
    protected void initializeUI(View fragmentView) {
        super.initializeUI(fragmentView);

        // INVISIBLE keeps the button's layout space while hiding it until a subclass makes it
        // visible.
        doneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Logs an add-card event when the card is added from the timeline.
     * @param type the card type
     */
    protected void trackAddCard(String type) {
        // The event is logged only when the creation listener is a HomeActivity; cards created for
        // any other listener are not tracked.
        if (cardCreatedListener instanceof HomeActivity) {
            Analytics.logEvent("Add Card", "Timeline", type);
        }
    }

    @Override
    protected void initializeListeners() {
        super.initializeListeners();

        dateText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Moving focus to the timestamp row takes it away from the text fields before the
                // picker opens.
                timestampRow.requestFocus();
                // The picker starts at the card's current date and reports back through
                // onDateChanged on this fragment.
                DatePickerFragment dateFragment = DatePickerFragment.newInstance(
                        cardCalendar.get(Calendar.YEAR), cardCalendar.get(Calendar.MONTH),
                        cardCalendar.get(Calendar.DAY_OF_MONTH), TimestampedCard.this);

                showSubFragment(dateFragment, v, DatePickerFragment.class.getName());
            }
        });

        timeText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {

                timestampRow.requestFocus();

                int hour = cardCalendar.get(Calendar.HOUR_OF_DAY);

                // newInstance takes the minute before the hour; the picker reports back through
                // onTimeChanged on this fragment.
                final TimePickerFragment timeFragment = TimePickerFragment.newInstance(cardCalendar.get(Calendar.MINUTE),
                        hour, TimestampedCard.this);

                showSubFragment(timeFragment, v, TimePickerFragment.class.getName());
            }
        });
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The chosen date is applied to a copy of cardCalendar, so the comparison keeps the card's
        // time of day and the card stays untouched if the date is refused.
        Calendar selectionCal = Calendar.getInstance();
        selectionCal.setTimeInMillis(cardCalendar.getTimeInMillis());
        selectionCal.set(Calendar.YEAR, year);
        selectionCal.set(Calendar.MONTH, monthOfYear);
        selectionCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Calendar todayCal = Calendar.getInstance();

        // Returns without any message unless the selected year is earlier than this year, or it is
        // this year and the day of year is on or before today's.
        if (!(selectionCal.get(Calendar.YEAR) < todayCal.get(Calendar.YEAR) ||
                ((selectionCal.get(Calendar.DAY_OF_YEAR) <= todayCal.get(Calendar.DAY_OF_YEAR)) &&
                         (selectionCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR))))) {
            return;
        }

        // A date that passes the day check can still be later than now when it is today and the
        // card's time of day is past the current time; that case shows a toast and leaves the card
        // unchanged.
        if (selectionCal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
           Toast.makeText(getActivity(), R.string.toast_date_in_future_message, Toast.LENGTH_LONG).show();
        } else {
            cardCalendar.set(Calendar.YEAR, year);
            cardCalendar.set(Calendar.MONTH, monthOfYear);
            cardCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateDateDisplay();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        showKeyboardFor(mainValueEdit);

    }
    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        boolean isToday;

        calendar.setTimeInMillis(System.currentTimeMillis());
        int systemTime = calendar.get(Calendar.HOUR_OF_DAY);
        int systemTimeMins = calendar.get(Calendar.MINUTE);

        // isToday holds the negation of DateUtils.isToday, so it is true when the card's day is
        // not the current day, and then any hour and minute are accepted.
        isToday = !(DateUtils.isToday(cardCalendar));

        // On the card's current day, an hour later than now resets the picker to the current hour
        // and leaves the card's hour as it was.
        if (hourOfDay > systemTime && !isToday) {
            timePicker.setCurrentHour(systemTime);
        } else {
            cardCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }

        // The minute is kept only when the chosen hour is before the current hour, or the same
        // hour with the minute at or before the current minute, or the card is on another day;
        // otherwise the picker snaps to the current minute. For example, at 14:20 on the current
        // day, choosing 14:35 sets the hour to 14 but puts the picker's minute back to 20.
        if ((hourOfDay < systemTime || (hourOfDay == systemTime && minute <= systemTimeMins )) || isToday){

            cardCalendar.set(Calendar.MINUTE, minute);
        } else {
            timePicker.setCurrentMinute(systemTimeMins);
        }
        updateTimeDisplay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view's background must be a TransitionDrawable, otherwise this cast throws.
        final TransitionDrawable drawable = (TransitionDrawable) view.getBackground();

        // After 650 ms the background fades over 350 ms and the value field takes focus; the check
        // skips both if the fragment was detached or is being removed in the meantime.
        view.postDelayed(() -> {
                    if (isAdded() && !isDetached() && !isRemoving()) {
                        drawable.startTransition(350);
                        mainValueEdit.requestFocusFromTouch();
                    }
                }
                , 650);
    }
}
