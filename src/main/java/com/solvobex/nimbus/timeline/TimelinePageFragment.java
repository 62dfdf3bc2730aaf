package com.solvobex.nimbus.timeline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.NimbusDatabaseHelper;
import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.card.views.CardViewActivity;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.timeline.charts.CarbsChart;
import com.solvobex.nimbus.timeline.charts.GlucoseChart;
import com.solvobex.nimbus.timeline.charts.InsulinChart;
import com.solvobex.nimbus.timeline.charts.NimbusChartView;
import com.solvobex.nimbus.timeline.charts.WeightChart;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One page of the timeline. It shows glucose, insulin, carbs and weight charts for startDate to
 * endDate in a Day, Week or Month period, and loads their data off the UI thread.
 */
public class TimelinePageFragment extends NimbusBaseFragment {
    /**
     * Timer callbacks run on a background thread, so the card is shown by posting back to the UI
     * thread. The enabled flag is read by schedulePendingCard, not by run.
     */
    public class PendingCardTask extends TimerTask
    {
        private final Datum datum;
        private final int cardType;
        /**
         * Starts true. schedulePendingCard sets it false before scheduling.
         */
        private boolean enabled = true;

        public PendingCardTask(Datum datum, int cardType)
        {
            this.datum = datum;
            this.cardType = cardType;
        }

        public final boolean isEnabled()
        {
            return enabled;
        }

        public final void setEnabled(boolean enable)
        {
            enabled = enable;
        }

        @Override
        public void run()
        {
            // A fragment that is no longer resumed or attached drops the card silently, and
            // getActivity could be null here.
            if (isResumed() && isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls showCard a second time. pendingCard is still set at this point, so
                        // this call takes the animating branch.
                        showCard(datum, cardType);
                    }
                });
            }
        }
    }

    /**
     * Results are keyed by list class name, and applyData reads them back by the same keys.
     */
    private class DataLoadTask extends AsyncTask<Void, Void, Map<String, DatumList<?>>> {
        @Override
        protected Map<String, DatumList<?>> doInBackground(Void... params) {
            try {
                boolean isOpen = NimbusDatabaseHelper.getInstance().isOpen();
                // Bails out before querying when the activity is finishing, the fragment is
                // leaving or the database is closed. The null result makes onPostExecute do
                // nothing.
                if (getActivity().isFinishing() || isRemoving() || isDetached() || (!isOpen))
                {
                    // After cancel, AsyncTask calls onCancelled rather than onPostExecute. loading
                    // stays true either way.
                    cancel(true);
                    return null;
                }

                // All four lists are read for the same startDate to endDate range on the
                // background thread.
                GlucoseList glucoses = GlucoseList.newInstance().getNonDeletedGlucoseInDateRange(startDate, endDate);
                InsulinList insulins = InsulinList.newInstance().getNonDeletedInsulinInDateRange(startDate, endDate);
                CarbsList carbs = CarbsList.newInstance().getNonDeletedCarbsInDateRange(startDate, endDate);
                WeightList weights = WeightList.newInstance().getNonDeletedWeightInDateRange(startDate, endDate);
                Map<String, DatumList<?>> result = new HashMap<String, DatumList<?>>();
                result.put(GlucoseList.class.getName(), glucoses);
                result.put(InsulinList.class.getName(), insulins);
                result.put(CarbsList.class.getName(), carbs);
                result.put(WeightList.class.getName(), weights);
                return result;
            }
            catch (RuntimeException ex)
            {
                // Any runtime failure is logged and becomes a null result, just like the early
                // bail.
                Log.e("Nimbus", "Runtime exception while updating", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Map<String, DatumList<?>> result) {
            // A null result comes from an early bail or a caught exception. loading is left true
            // in that case, so the next loadData cancels and restarts the task.
            if (result == null) {
                return;
            }

            super.onPostExecute(result);

            // Cleared only after a non-null result.
            loading = false;

            //If this gets called after fragment detached, just bail
            if (getView() == null || !isAdded())
                return;

            // Hides the spinner only when data is about to be applied.
            getView().findViewById(R.id.loadingProgressView).setVisibility(View.GONE);
            applyData(result);
            // The now marker needs chart pixel positions, so it is only placed after the data has
            // been applied.
            scheduleNowMarkerUpdate();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
        }
    }

    /**
     * The chart x value is a field index counted from the current start date. For example, x 14.7
     * in Day period gives hour 14 of that day, with minutes and seconds kept from the start date.
     */
    private long toTimeMillis(double xValue) {
        Calendar newCal = Calendar.getInstance();
        // Works on a copy, so the page's own calendar is left as it is. In Week period, x is
        // DAY_OF_WEEK, where Calendar counts Sunday as 1. In Month period, x is the 1-based day of
        // the month.
        newCal.setTimeInMillis(calendar.getTimeInMillis());

        switch (period) {
            case Day:
                newCal.set(Calendar.HOUR_OF_DAY, (int) xValue);
                break;
            case Week:
                newCal.set(Calendar.DAY_OF_WEEK, (int) xValue);
                break;
            case Month:
                newCal.set(Calendar.DAY_OF_MONTH, (int) xValue);
                break;
        }

        return newCal.getTimeInMillis();
    }

    private void openCardView(int cardType, Bundle extras) {
        Intent intent = new Intent(getActivity(), CardViewActivity.class);
        // The card type is the chart tag, from 1 to 4.
        intent.putExtra("card_type", cardType);

        if (extras != null) {
            // A tap on empty chart space carries no datum, so the tapped x position is converted
            // to a time for the card screen.
            if (extras.get("card_datum") == null) {
                double xValue = extras.getDouble("touch_event_x_axis_value");
                long timeValue = toTimeMillis(xValue);
                // Only a tap with no datum gets the converted time.
                extras.putLong("com.solvobex.nimbus.timeClicked", timeValue);
            }
            intent.putExtras(extras);
        }

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);
    }

    /**
     * Each instance keeps its own period, which is also stored in the arguments so it survives
     * recreation of the fragment.
     */
    public static TimelinePageFragment newInstance(NimbusChartView.TimePeriod timePeriod) {

        TimelinePageFragment fragment = new TimelinePageFragment();
        // Also set on the field, so the period is right before onViewCreated reads it back from
        // the arguments.
        fragment.period = timePeriod;
        Bundle args = new Bundle();
        args.putSerializable("time_period", timePeriod);
        fragment.setArguments(args);
        return fragment;
    }

    private void scheduleNowMarkerUpdate() {
        // Waits 750 ms so the charts can lay out first. updateNowMarker still retries if they have
        // not.
        glucoseChart.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateNowMarker();
            }
        }, 750);
    }

    /**
     * The task is disabled before scheduling because a TimerTask can be scheduled only once.
     * Rescheduling would throw IllegalStateException.
     */
    private void schedulePendingCard() {
        if (pendingCard != null && pendingCard.isEnabled()) {
            //Prevents the pending card from executing more than once
            pendingCard.setEnabled(false);
            // Each card gets a new Timer. run fires 500 ms later on the timer's thread.
            new Timer().schedule(pendingCard, 500);
        }
    }

    private void addLayoutListener(int cardType) {
        // The cases follow the chart tags set in onViewCreated. Any other value is logged, and no
        // listener is added.
        switch (cardType) {
            case 1:
                glucoseChart.addOnLayoutChangeListener(layoutListener);
                break;
            case 2:
                insulinChart.addOnLayoutChangeListener(layoutListener);
                break;
            case 3:
                carbsChart.addOnLayoutChangeListener(layoutListener);
                break;
            case 4:
                weightChart.addOnLayoutChangeListener(layoutListener);
                break;
            default:
                Log.e("Nimbus", "Invalid card type: " + cardType);
        }
    }

    /**
     * Retry counter for updateNowMarker. It is shared across calls and reset only after a
     * successful placement.
     */
    private int retryCount = 0;
    /**
     * A pixel x below 2 means the chart has not laid out yet. It retries every 150 ms, at most 11
     * times, while the fragment is resumed.
     */
    private void updateNowMarker() {
        if (!isAdded() || isDetached() || !isResumed()) {
            return;
        }

        boolean inRange = false;
        // Week and Month show the today label. Day replaces it with the current time in short
        // form, upper-cased.
        String text = getString(R.string.today);
        switch (period) {
            case Day:
                inRange = DateUtils.isToday(calendar);
                text = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()).toUpperCase();
                break;
            case Week:
                inRange = DateUtils.isInCurrentWeek(calendar);
                break;
            case Month:
                inRange = DateUtils.isSameMonth(calendar);
                break;
            default:
                // An unknown period places no marker.
                Log.e("Nimbus", "Unknown Time period - " + period.name());
                return;
        }

        if (inRange)
        {
            // An earlier marker is removed first so repeated updates never stack markers.
            View existingMarker = getView().findViewById(R.id.now_marker_root);
            if (existingMarker != null) {
                timelineParent.removeView(existingMarker);
            }

            // Inflated without a parent, so the root's XML layout params are not applied here.
            View inflated = getActivity().getLayoutInflater().inflate(R.layout.now_marker_widget, null);
            // Kept hidden until an x position is known. A failed attempt leaves it hidden, and the
            // next attempt removes it.
            inflated.setVisibility(View.GONE);
            timelineParent.addView(inflated);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            inflated.setAnimation(animation);

            TextView markerText = (TextView) inflated.findViewById(R.id.marker_text);
            markerText.setText(text);

            long currentTime = System.currentTimeMillis();
            // Uses the glucose chart's scale for the marker's position over the whole timeline.
            float xValue = glucoseChart.getXPixelForTime(currentTime);
            if (xValue < 2)
            {
                glucoseChart.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // retryCount is reset to 0 only after a successful placement. If every
                        // retry fails, it stays at 11, and later placements are not retried until
                        // one succeeds.
                        if (isResumed() && retryCount <= 10)
                        {
                            retryCount++;
                            updateNowMarker();
                        }
                    }
                }, 150);
            }
            else
            {
                retryCount = 0;

                // setX puts the marker's left edge at the current time's pixel.
                inflated.setX(xValue);
                inflated.startAnimation(animation);
                inflated.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyData(Map<String, DatumList<?>> data) {
        // All charts and the x axis share one range array built from the current dates.
        Date[] dateRange = new Date[]{startDate, endDate};

        // Each list is read back under the class-name key DataLoadTask stored it with.
        glucoseChart.setData(
                (GlucoseList) data.get(GlucoseList.class.getName()),
                period,
                dateRange);

        insulinChart.setData(
                (InsulinList) data.get(InsulinList.class.getName()),
                period,
                dateRange);

        carbsChart.setData(
                (CarbsList) data.get(CarbsList.class.getName()),
                period,
                dateRange);

        weightChart.setData(
                (WeightList) data.get(WeightList.class.getName()),
                period,
                dateRange);

        xAxisChart.setTimePeriod(period,
                dateRange);

        // With zero view height the charts are not measured yet, so the card waits for the layout
        // listener.
        if (isResumed() && (getView().getHeight() != 0)) {
            schedulePendingCard();
        }

        // Labels follow the current profile units, so they are set again on every apply.
        updateUnitLabels();
    }

    private void updateUnitLabels() {
        ((TextView) timelineParent.findViewById(R.id.weight_chart_units)).setText(
                ProfileSettings.instance.getWeightUnitLabel());

        ((TextView) timelineParent.findViewById(R.id.bg_chart_units)).setText(
                GlucoseUnits.getUnitsLabel());
    }

    private void initializeListeners() {
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
                // Taps while the fragment is not resumed are ignored.
                if (isResumed()) {
                    Bundle args = ((NimbusChartView) view).getTouchEventInfo();
                    // The tapped chart's tag is its card type.
                    openCardView((Integer) view.getTag(), args);
                }
            }
        };

        glucoseChart.setOnClickListener(listener);
        insulinChart.setOnClickListener(listener);
        carbsChart.setOnClickListener(listener);
        weightChart.setOnClickListener(listener);
    }

    /**
     * Both ends are inclusive.
     */
    public final boolean isInRange(long timeMillis)
    {
        return (timeMillis >= startDate.getTime()) && (endDate.getTime() >= timeMillis);
    }

    private PendingCardTask pendingCard;

    /**
     * This is a two-phase call. The first call only stores the pending card and reloads data. Once
     * layout or resume triggers the timer, run calls this again with pendingCard set, and that
     * call animates the point and clears the pending card.
     */
    public final void showCard(Datum datum, int cardType) {

        // A set pendingCard means this is the timer's second call.
        if (pendingCard != null) {

            View view = null;
            switch (cardType) {
                case 1:
                    view = glucoseChart.createAnimatedPointView(datum);
                    break;
                case 2:
                    view = insulinChart.createAnimatedPointView(datum);
                    break;
                case 3:
                    view = carbsChart.createAnimatedPointView(datum);
                    break;
                case 4:
                    view = weightChart.createAnimatedPointView(datum);
                    break;
                default:
                    Log.e("Nimbus", "Invalid card type: " + cardType);
                    break;
            }

            if (view != null) {
                ((RelativeLayout) getView().findViewById(R.id.timeline_parent)).addView(view);
                view.getAnimation().start();
            }

            // Cleared after animating, so the next showCard starts a new request.
            pendingCard = null;
        } else {
            // Data is reloaded before the card is stored. The card only appears once layout,
            // applyData or onResume schedules it.
            loadData();
            pendingCard = new PendingCardTask(datum, cardType);
            // With zero height the charts are not laid out yet. In that case the layout listener
            // on the card's own chart schedules it.
            if (isAdded() && (getView().getHeight() == 0)) {
                //wait for the layout, which will schedule the pending card on layout change
                addLayoutListener(cardType);
            }
        }
    }

    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Unregisters after the first layout with a real height, so the card is scheduled
            // once.
            if (v.getHeight() > 0) {
                //View has a real size, so apply the card
                schedulePendingCard();
                v.removeOnLayoutChangeListener(layoutListener);
            }
        }
    };

    /**
     * Copies the dates so later changes to the caller's array do not shift this range. Element 0
     * is the start and element 1 is the end.
     */
    public final void setDateRange(Date[] dateRange) {
        startDate = (Date) dateRange[0].clone();
        endDate = (Date) dateRange[1].clone();
        // calendar follows the start date. toTimeMillis and the now-marker range checks read it.
        calendar.setTime(startDate);
    }

    public final void refreshCharts() {
        if (!isResumed()) {
            return;
        }

        // Posted to the UI thread so callers on any thread can use it. The checks are repeated
        // inside because the view may be gone by the time it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // glucoseChart is null after onDestroy, which marks a destroyed page.
                if (glucoseChart != null && getView() != null && isAdded() && !isRemoving()) {
                    glucoseChart.refresh();
                    insulinChart.refresh();
                    carbsChart.refresh();
                    weightChart.refresh();
                    updateUnitLabels();
                }
            }
        });

    }

    /**
     * A load already in flight is cancelled and replaced, so only the newest range gets applied.
     */
    public final void loadData() {
        if (!isResumed()) {
            return;
        }
        if (!loading) {
            dataLoadTask = new DataLoadTask();
            dataLoadTask.execute();
        }
        else
        {
            // cancel(true) may interrupt the running query, and its result never reaches
            // onPostExecute. The new task's onPreExecute sets loading again.
            dataLoadTask.cancel(true);
            dataLoadTask = new DataLoadTask();
            dataLoadTask.execute();
        }
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(android.os.Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listeners go on charts found in onViewCreated, which runs earlier.
        initializeListeners();
        // This first load is not gated on isResumed, unlike loadData.
        dataLoadTask = new DataLoadTask();
        dataLoadTask.execute();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(android.os.Bundle)} and {@link #onActivityCreated(android.os.Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Charts are released and nulled here. refreshCharts checks glucoseChart for null so it
        // skips a destroyed page.
        carbsChart.release();
        carbsChart = null;

        glucoseChart.release();
        glucoseChart = null;

        insulinChart.release();
        insulinChart = null;

        weightChart.release();
        weightChart = null;
        dataLoadTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, since loads started while paused are skipped.
        loadData();
        // The pending card is scheduled here as well because a card requested while paused was
        // never scheduled. The disabled flag keeps it from running twice.
        schedulePendingCard();
        // The marker time shown in Day period is refreshed on every resume.
        scheduleNowMarkerUpdate();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A load still running when the page stops is cancelled, and its result is never applied.
        // The next resume starts a new one.
        if (dataLoadTask != null)
            dataLoadTask.cancel(true);
    }

    /**
     * Called immediately after {@link #onCreateView}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *  @param view               The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored argument replaces the field's default, so a recreated fragment gets its
        // period back.
        if (getArguments() != null && getArguments().getSerializable("time_period") != null) {
            period = (NimbusChartView.TimePeriod) getArguments().getSerializable("time_period");
        }

        timelineParent = (RelativeLayout) view.findViewById(R.id.timeline_parent);
        glucoseChart = (GlucoseChart) view.findViewById(R.id.bg_chart);
        insulinChart = (InsulinChart) view.findViewById(R.id.insulin_chart);
        carbsChart = (CarbsChart) view.findViewById(R.id.carb_chart);
        weightChart = (WeightChart) view.findViewById(R.id.weight_chart);

        // The x axis gets no tag and no click listener, so it opens no card.
        xAxisChart = (NimbusChartView) view.findViewById(R.id.timeline_x_axis_chart);

        // Tags carry the card type: 1 glucose, 2 insulin, 3 carbs, 4 weight
        glucoseChart.setTag(1);
        insulinChart.setTag(2);
        carbsChart.setTag(3);
        weightChart.setTag(4);
    }

    private ViewGroup timelineParent;
    private GlucoseChart glucoseChart;
    private InsulinChart insulinChart;
    private CarbsChart carbsChart;
    private NimbusChartView xAxisChart;
    private WeightChart weightChart;
    private DataLoadTask dataLoadTask;
    /**
     * True from onPreExecute until a non-null result is applied.
     */
    private boolean loading;

    private final Calendar calendar = Calendar.getInstance();

    /**
     * Both start at the creation time until setDateRange is called.
     */
    private Date startDate = new Date();
    private Date endDate = new Date();

    /**
     * Stays Day unless newInstance or the arguments set another period.
     */
    private NimbusChartView.TimePeriod period = NimbusChartView.TimePeriod.Day;
}
