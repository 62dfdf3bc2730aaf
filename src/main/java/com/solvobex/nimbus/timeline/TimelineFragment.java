/*
 * Hosts the timeline as a ViewPager of period pages (day, week or month), where the last position
 * is the current period and each lower position is one period further back. The shared calendar
 * and currentPosition together anchor the pager: the adapter builds each page by offsetting a
 * clone of the calendar by its distance from currentPosition, so the two must always be changed
 * together. The period spinner, jump widget, date bookmarks, broadcasts and sync messages all go
 * through jumpTo, changePeriod or the adapter's refresh and card-update methods. onViewCreated
 * binds views, builds the action bar and pager and registers receivers; onStop timestamps the
 * stop, onResume rebuilds when stale or flagged, and onDestroy releases the listeners.
 */
package com.solvobex.nimbus.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.dialog.CardPickerDialog;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.NimbusUpdater;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.JumpWidget;
import com.solvobex.nimbus.shared.widgets.StatusBar;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.charts.NimbusChartView;
import com.solvobex.nimbus.timeline.charts.NimbusChartView.TimePeriod;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.ReportExporter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Timeline fragment that hosts the timeline page pager
 */
public class TimelineFragment extends NimbusBaseFragment implements AdapterView.OnItemSelectedListener, FragmentManager.OnBackStackChangedListener, NimbusUpdater
{
    public static final String TAG = TimelineFragment.class.getName();

    /**
     * isStale compares the time since onStop against this; a stop lasting ten minutes or more
     * makes onResume rebuild the pager around today.
     */
    private static final long STALE_MS = TimeUnit.MINUTES.toMillis(10);

    private Spinner periodSpinner;
    private ViewPager pager;
    private TimelinePagerAdapter pagerAdapter;
    private SyncHandler syncHandler;
    private JumpWidget jumpWidget;
    private CardPickerDialog periodDialog;
    private ImageView backgroundImage;
    /**
     * Set by the date-change receiver when the midnight tick arrives while the fragment is not
     * resumed; onResume consumes it with getAndSet(false), so one flag causes at most one rebuild.
     */
    private final AtomicBoolean reloadPending = new AtomicBoolean(false);
    private StatusBar statusBar;

    /**
     * The spinner is selected by this value's ordinal while onItemSelected maps positions 0, 1 and
     * 2 to Day, Week and Month, so the enum order and the spinner array order must agree.
     */
    private TimePeriod timePeriod = TimePeriod.Day;

    /**
     * Anchor date of the displayed period, normally its start. Several methods change it in place,
     * so code that needs another date from it must work on a clone, as getItem and getDateBookmark
     * do.
     */
    private Calendar calendar;
    /**
     * Pager index that the calendar belongs to; getItem offsets every new page from this index,
     * and onPageSelected updates it after each page change.
     */
    private int currentPosition;
    /**
     * Placeholder until onCreateView calls updatePageCount; getCount returns this, so it must be
     * set before an adapter is attached.
     */
    private int pageCount;
    /**
     * Zero means no stop is waiting to be checked; isStale resets it to zero after reading it.
     */
    private long stoppedAt;

    /**
     * Receives ProfileSettings changes. A "ChartMinMax" change only redraws the charts of pages
     * already created; any other property, or an event without a name, reloads their data. The
     * null check covers changes arriving before setupPager has built the adapter.
     */
    private PropertyChangeListener propertyListener  = new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(pagerAdapter == null)
            {
                return;
            }
            if(evt != null && evt.getPropertyName() != null && evt.getPropertyName().equalsIgnoreCase("ChartMinMax"))
            {
                pagerAdapter.refreshPages();
            }
            else
            {
                pagerAdapter.refreshAll();
            }
        }
    };

    /**
     * Starts at the beginning of today on page 0 with a placeholder count of 48 pages;
     * onCreateView and setupPager replace the count and position.
     */
    public TimelineFragment()
    {
        Calendar cal = Calendar.getInstance();
        DateUtils.toStartOfDay(cal);
        calendar = cal;
        currentPosition = 0;
        pageCount = 48;
        stoppedAt = 0;
    }

    /**
     * Registered for ACTION_TIME_TICK, which the system sends every minute, but acts only on the
     * tick at 00:00. If the fragment is not resumed the rebuild is deferred through reloadPending;
     * otherwise the calendar moves to today and changePeriod rebuilds the adapter for the current
     * period.
     */
    private final BroadcastReceiver dateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Calendar now = Calendar.getInstance();
            //if time is midnight, refresh anyways since we know the date changed
            if(now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0)
            {
                if(!isResumed())
                {
                    reloadPending.set(true);
                }
                else
                {
                    NimbusLog.logInfo("Date Changed, Refreshing timeline");
                    Calendar today = Calendar.getInstance();
                    DateUtils.toStartOfDay(today);
                    calendar = today;
                    changePeriod(timePeriod);
                }
            }
        }
    };

    /**
     * Refreshes the status bar's meter button and records how many meters are bonded whenever the
     * app broadcasts a meter count change.
     */
    private final BroadcastReceiver meterCountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            statusBar.updateMeterButton();
            Analytics.logCount("KronosCount", String.valueOf(Meter.getAllBondedMeters().size()));
        }
    };

    /**
     * Picks the title format for the active period; the month branch shows month and year only.
     */
    private String buildTitle()
    {
        if(timePeriod == TimePeriod.Day)
        {
            return buildDayTitle();
        }
        else if(timePeriod == TimePeriod.Week)
        {
            return buildWeekTitle();
        }
        else
        {
            Calendar cal = this.calendar;
            DateUtils.toStartOfMonth(cal);
            return DateUtils.formatMonthYear(cal);
        }
    }

    /**
     * Today and yesterday get a prefix followed by the short date; any other day shows only the
     * weekday text from DateUtils.
     */
    private String buildDayTitle()
    {
        String prefix;
        if (DateUtils.isToday(this.calendar))
        {
            prefix = getString(R.string.today_);
        }
        else if(DateUtils.isYesterday(this.calendar))
        {
            prefix = getString(R.string.Yesterday_);
        }
        else
        {
            return DateUtils.formatWeekday(this.calendar);
        }

        return prefix + DateUtils.formatShortDate(this.calendar);
    }

    /**
     * Shows the "week of" prefix followed by the short date of the week's first day.
     */
    private String buildWeekTitle()
    {
        String prefix = getString(R.string.week_of_);
        Calendar cal = this.calendar;
        DateUtils.toStartOfWeek(cal);
        return prefix + DateUtils.formatShortDate(cal);
    }

    /**
     * Must run after the pager, jump widget and status bar have been looked up in onViewCreated.
     * setCurrentItem is given getCount(), one past the last index; ViewPager clamps that to the
     * last page, which is the current period.
     */
    private void setupPager()
    {
        initializeListeners();
        // Two pages on each side of the shown page stay created, so the adapter's pages map
        // usually holds up to five entries.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin(0);
        pagerAdapter = new TimelinePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        //set initial page
        pager.setCurrentItem(pagerAdapter.getCount());

        // The handler is bound to this adapter; changePeriod swaps it whenever the adapter is
        // replaced so sync completions refresh the live one.
        syncHandler = new SyncHandler(pagerAdapter);
        SyncMessage.SyncComplete.addHandler(syncHandler);

        jumpWidget.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Jumps to the period containing now with animation; jumpTo does nothing if that
                // period is already shown.
                jumpTo(System.currentTimeMillis(), true);
                Analytics.logAction("Jump to Now");
            }
        });
        jumpWidget.setLongClickable(false);

        statusBar.setShareButtonClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                ShareDialogFragment.newInstance().show(getFragmentManager(), getString(R.string.share));
            }
        });
    }

    /**
     * True when a card fragment or a card edit fragment is in the fragment manager; the add button
     * uses it so a second picker is not stacked on top.
     */
    private boolean isDialogShowing()
    {
        boolean isRestart = getFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME) != null;
        return isRestart || getFragmentManager().findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null;
    }

    /**
     * Reading the flag consumes it, so only the first resume after a stop can report stale.
     * Example: stopped at T and resumed at T plus 12 minutes gives 12 ≥ 10, so true; a second call
     * right after returns false.
     */
    private boolean isStale()
    {
        boolean stale = false;
        if(stoppedAt > 0)
        {
            stale = (System.currentTimeMillis() - stoppedAt) >= STALE_MS;
            stoppedAt = 0;
        }
        return stale;
    }

    /**
     * Normalizes the target to the start of its period under the active mode and compares it with
     * the calendar; when they match, the pager already shows that period and nothing changes.
     * Otherwise the page is count − 1 − periods ago; with 48 pages and a target two weeks back in
     * Week mode that is 48 − 1 − 2 = 45. pendingScroll tells the page listener that the next
     * scroll-state change comes from this jump, so it is not counted as user scrolling and the
     * calendar is not shifted a second time.
     */
    private void jumpTo(long targetMillis, boolean animate)
    {
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(targetMillis);
        switch(this.timePeriod) {
            case Day:
                DateUtils.toStartOfDay(min);
                break;
            case Week:
                DateUtils.toStartOfWeek(min);
                break;
            case Month:
                DateUtils.toStartOfMonth(min);
                break;
            default:
                Log.e("Nimbus", "Invalid TimePeriod: " + this.timePeriod.toString());
                break;
        }
        boolean withinRange = min.getTimeInMillis() == calendar.getTimeInMillis();

        if(!withinRange)
        {
            //change the calendar to the start of the target's period, which the check above relies on
            calendar.setTimeInMillis(min.getTimeInMillis());
            if(jumpWidget != null)
            {
                jumpWidget.reset();
            }
            currentPosition = pagerAdapter.getCount() - 1 - pagerAdapter.positionForTime(targetMillis);
            pagerAdapter.setPendingScroll(animate);
            //change the position in the viewPager
            pager.setCurrentItem(currentPosition, animate);
            updateTitle();
        }

    }

    /**
     * This method controls the changing of a specified TimePeriod.
     * The needs to be an index jump to support varying TimePeriod handling.
     * @param timePeriod
     */
    private void changePeriod(TimePeriod timePeriod)
    {
        // The key is counted under the new period before anything else changes, so the pager lands
        // on the period containing the calendar. A new adapter is needed because existing page
        // fragments were built for the old period; the old map is cleared and the sync handler is
        // swapped to follow the new adapter. pageCount is recomputed before getCount is used.
        // Example: 100 pages and the calendar three periods back give position 96, set without
        // animation.
        this.timePeriod = timePeriod;
        int oldPageKey = DateUtils.countPeriodsAgo(calendar, timePeriod);
        updateTitle();
        updatePageCount();
        pagerAdapter.pages.clear();
        pagerAdapter = new TimelinePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        SyncMessage.SyncComplete.removeHandler(syncHandler);
        syncHandler = new SyncHandler(pagerAdapter);
        SyncMessage.SyncComplete.addHandler(syncHandler);
        currentPosition = pagerAdapter.getCount() - 1 - oldPageKey;
        pager.setCurrentItem(currentPosition, false);
    }

    /**
     * Takes no arguments; a display_date argument, when present, is read in onViewCreated.
     */
    public static TimelineFragment newInstance()
    {
        TimelineFragment fragment = new TimelineFragment();
        return fragment;
    }

    /**
     * Determines if the current calendar TimePeriod is equal to the same period for the current date.
     * @return boolean based on if calendar is within the same period as the current date.
     */
    private boolean isCurrentPeriod()
    {
        // Week mode compares year and week of year with now; any other mode compares year and
        // month.
        boolean isSamePeriod = false;
        Calendar now = Calendar.getInstance();
        if(this.timePeriod == TimePeriod.Week)
        {
            if(now.get(Calendar.YEAR) == this.calendar.get(Calendar.YEAR) && now.get(Calendar.WEEK_OF_YEAR) == this.calendar.get(Calendar.WEEK_OF_YEAR))
            {
                isSamePeriod = true;
            }
        }
        else
        {
            if(now.get(Calendar.YEAR) == this.calendar.get(Calendar.YEAR) && now.get(Calendar.MONTH) == this.calendar.get(Calendar.MONTH))
            {
                isSamePeriod = true;
            }
        }

        return isSamePeriod;
    }

    /**
     * Updates the current page count with the period passed in.
     * The page count is the number of periods from the start of records up to today for the period selected.
     * @return int value of pages (corresponds to the time period) currently available for user view
     */
    private int updatePageCount()
    {
        // Counts the periods from a fixed start-of-records instant up to now under the active
        // period; getCount returns the result, so the last page is the current period.
        Calendar startOfRecords = Calendar.getInstance();
        startOfRecords.setTimeInMillis(1262304000000L);
        pageCount = DateUtils.countPeriodsAgo(startOfRecords, this.timePeriod);
        return pageCount;
    }

    private void updateTitle()
    {
        // The title lives in the spinner's own text view; TimePeriodAdapter.getView writes the
        // same text when the spinner rebuilds its view.
        TextView textView = (TextView) periodSpinner.findViewById(R.id.spinner_textview);
        textView.setText(buildTitle());
    }

    private void updateStatusBar()
    {
        int state = 0;
        // State 0 is used unless there is a single account. Otherwise the state comes from
        // the sync error flag and the sync activity.
        if(ProfileSettings.instance.hasSingleAccount(getActivity()))
        {
            if (ProfileSettings.instance.hasSyncError())
            {
                state = 3;
            }
            else
            {
                state = SyncManager.isSyncActive() ? 2 : 1;
            }
        }

        statusBar.setSyncStateAndRefresh(state);
    }

    private void updateFromBundle(Bundle extras, boolean animate)
    {
        // Without a bundle there is no datum to place, and without an adapter there are no pages
        // yet, so the update is dropped with a log entry.
        if(extras == null || pagerAdapter == null)
        {
            Log.e("Nimbus", "Bundle is null OR TimelinePagerAdapter is null - Ignoring request to update timeline.");
            return;
        }
        // scrollTo is true here, so a card added by the user moves the pager to its page; meter
        // readings go through newReadingReceiver with scrollTo false.
        pagerAdapter.applyCardUpdate(extras, animate, true);
    }

    private void initializeActionBar()
    {
        // The action bar shows a centered custom title layout, with its icon and up indicator made
        // transparent; the buttons and spinner looked up below belong to that layout.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
        actionBar.setHomeAsUpIndicator(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_centered_title);

        getView(R.id.btn_nav_menu).setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebounceClick(View source)
            {
                // An open card fragment is removed and the transaction run at once with
                // executePendingTransactions, so the card is gone before the menu toggles.
                if(mFragmentManager.findFragmentByTag(TimestampedCard.CLASS_NAME) != null)
                {
                    //clear an open card fragment before toggling the menu
                    Fragment cardFragment = mFragmentManager.findFragmentByTag(TimestampedCard.CLASS_NAME);
                    FragmentTransaction ft = mFragmentManager.beginTransaction();
                    ft.remove(cardFragment);
                    ft.commit();
                    mFragmentManager.executePendingTransactions();
                }

                ((HomeActivity) getActivity()).toggle();
            }
        });

        ImageView addRecord = (ImageView) getView(R.id.add_datum_button);
        addRecord.setVisibility(View.VISIBLE);
        addRecord.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebounceClick(View v)
            {
                // make sure dialog only is displayed once
                if (!isDialogShowing())
                {
                    // The dialog is kept in periodDialog so dismissPeriodDialog can close it
                    // later; it is shown in the home root container.
                    periodDialog = CardPickerDialog.createForRoot(R.id.home_root_container);
                    periodDialog.setRestoreOrientation(true);
                    periodDialog.show(mFragmentManager, null);
                }
            }
        });

        // The adapter's selected view always shows the current title, while the dropdown uses the
        // centered dropdown layout with the period labels.
        ArrayAdapter adapter = new TimePeriodAdapter(getActivity(), getResources().getTextArray(R.array.timeline_time_periods));
        adapter.setDropDownViewResource(R.layout.centered_spinner_dropdown_textview);
        periodSpinner = (Spinner) getView(R.id.spinner_time_period);
        periodSpinner.setVisibility(View.VISIBLE);
        periodSpinner.setAdapter(adapter);
        // Passing false selects without animation; the listener is attached only afterwards.
        periodSpinner.setSelection(timePeriod.ordinal(), false);
        periodSpinner.setOnItemSelectedListener(this);
        updateTitle();
    }

    private void initializeListeners()
    {
        // The listener compares each selected page with this stored position to work out how many
        // periods the user moved.
        currentPosition = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // True while a drag or its settle is in progress; onPageSelected shifts the calendar
            // only when this is set.
            private boolean userScrolling = false;

            /**
             * Called whenever page scrolling is started/finished. For User triggered changes, the state will go from (SCROLL_STATE_IDLE AND SCROLL_STATE_DRAGGING TO SCROLL_STATE_SETTLING)
             * For internal Jump_To changes, the state will only switch to SCROLL_STATE_SETTLING
             * @param state the new scroll state
             */
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // A jump marks pendingScroll before moving the pager; the next state change clears
                // the mark and leaves userScrolling as it was, so the jump's movement is not
                // treated as a drag.
                if(pagerAdapter.isPendingScroll())
                {
                    pagerAdapter.setPendingScroll(false);
                }
                else
                {
                    //not part of a scroll process since the state changed to DRAGGING
                    userScrolling = state != ViewPager.SCROLL_STATE_IDLE;
                }

                if ( state == ViewPager.SCROLL_STATE_DRAGGING )
                {
                    Analytics.logEvent("Timeline scroll", "mode", timePeriod.name());
                }
            }

            @Override
            public void onPageScrolled(int arg0, float fOffset, int iOffset) {
            }

            /**
             * Called when a page selection has completed. If the scroll process was a user triggered one, the page change will
             * modify the calendar and the current period view that the user can see. We need this to get the calendars and text
             * updated for the user.
             * @param position the position of the page which has become selected
             */
            @Override
            public void onPageSelected(int position)
            {
                // User scrolls move the calendar by the number of pages crossed. Example: Week
                // mode, from page 47 to 45 adds −2 weeks.
                if(userScrolling)
                {
                    calendar.add(timePeriod.getCalendarField(), position - currentPosition);
                }
                //moving back or reaching the latest page resets the jump widget
                if (position >= currentPosition && position != pagerAdapter.getCount() - 1)
                {
                    if(position > currentPosition)
                    {
                        jumpWidget.advance();
                    }
                }
                else
                {
                    jumpWidget.reset();
                }

                // Updated even when not resumed so later offsets stay right; the title waits until
                // the fragment is resumed.
                currentPosition = position;
                if (isResumed())
                {
                    updateTitle();
                }
            }
        });
    }

    /**
     * Skipped once the activity is destroyed; the reference is cleared so the next add press
     * builds a new dialog.
     */
    public void dismissPeriodDialog()
    {
        if(periodDialog != null && !getActivity().isDestroyed())
        {
            periodDialog.dismiss();
            periodDialog = null;
        }
    }

    /**
     * Each update call stands to the left of || so every one of the four runs, even after an
     * earlier one reported a change. Returns true when any of them changed a value.
     */
    public boolean updateGlobalMinMaxAll()
    {
        boolean isChanged =  Glucose.updateGlobalMinMax(false);
        isChanged = Carbs.updateGlobalMax(false) || isChanged;
        isChanged = Insulin.updateGlobalMinMax(false) || isChanged;
        isChanged = Weight.updateGlobalMinMax(false) || isChanged;
        return  isChanged;
    }

    /**
     * Reads the wallpaper URI through the content resolver; if the file is missing the error is
     * logged and the current background stays.
     */
    public void loadWallpaper()
    {
        try
        {
            InputStream inputstream = getActivity().getContentResolver().openInputStream(ProfileSettings.instance.getWallpaperUri());
            Drawable drawable = Drawable.createFromStream(inputstream, ProfileSettings.instance.getWallpaperUri().toString());
            if(backgroundImage != null) backgroundImage.setImageDrawable(drawable);
        }
        catch(FileNotFoundException e)
        {
            Log.e("Nimbus", "Error loading the selected image for wallpaper", e);
        }
    }

    /**
     * Day mode returns the calendar as it is, the start of the shown day.
     */
    @Override
    public long getDateBookmark() {
        //for month and week periods, the bookmark is the end of the displayed period
        long time;
        if(this.timePeriod == TimePeriod.Month) {
            Calendar endOfMonth = (Calendar) calendar.clone();
            DateUtils.toEndOfMonth(endOfMonth);
            time = endOfMonth.getTimeInMillis();
        } else if (this.timePeriod == TimePeriod.Week) {
            Calendar endOfMonth = (Calendar) calendar.clone();
            DateUtils.toEndOfWeek(endOfMonth);
            time = endOfMonth.getTimeInMillis();
        } else {
            time = calendar.getTimeInMillis();
        }
        return time;
    }

    @Override
    public void setDateBookmark(long dateInMillis) {
        // Before setupPager there is no adapter to position, so the bookmark is ignored; otherwise
        // the pager moves without animation.
        if(pagerAdapter != null)
        {
            jumpTo(dateInMillis, false);
        }
    }

    @Override
    public void updateData(Intent i)
    {
        // Pages refresh only while resumed; otherwise onResume or onBackStackChanged refreshes
        // them later.
        if(isResumed())
        {
            pagerAdapter.refreshAll();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Despite its name, this ends up holding the newly selected period, which is compared with
        // the active one at the end.
        TimePeriod previousMode = TimePeriod.Day;
        if(!isResumed())
        {
            return;
        }
        switch(position)
        {
            // Day: inside the current period the view goes to today. Leaving a past week or month
            // lands on its last day, because the calendar is moved to the end of that period
            // before being cut back to the start of the day.
            case 0:
                Analytics.logEvent("Timeline mode", "mode", NimbusChartView.TimePeriod.Day.name());
                previousMode = NimbusChartView.TimePeriod.Day;
                //if coming from the week view, make date the end of the week, not beginning
                if(isCurrentPeriod())
                {
                    //if its within the current period, then relying on jump to now is better
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                else if(this.timePeriod == NimbusChartView.TimePeriod.Month)
                {
                    Calendar endOfMonth = this.calendar;
                    DateUtils.toEndOfMonth(endOfMonth);
                    this.calendar = endOfMonth;
                }
                else if(this.timePeriod == NimbusChartView.TimePeriod.Week)
                {
                    Calendar endOfWeek = this.calendar;
                    DateUtils.toEndOfWeek(endOfWeek);
                    this.calendar = endOfWeek;
                }
                Calendar clone = this.calendar;
                DateUtils.toStartOfDay(clone);
                this.calendar = clone;
                break;
            // Week: from the current month the view goes to this week; from a past month it goes
            // to that month's last week. From Day, the week containing the shown day is used.
            case 1:
                Analytics.logEvent("Timeline mode", "mode", NimbusChartView.TimePeriod.Week.name());
                previousMode = NimbusChartView.TimePeriod.Week;
                //if you are in the current month, always make it the current week
                if(this.timePeriod == NimbusChartView.TimePeriod.Month && isCurrentPeriod())
                {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                }
                else if(this.timePeriod == NimbusChartView.TimePeriod.Month)
                {
                    Calendar endOfMonth = this.calendar;
                    DateUtils.toEndOfMonth(endOfMonth);
                    this.calendar = endOfMonth;
                }
                Calendar startOfWeek = calendar;
                DateUtils.toStartOfWeek(startOfWeek);
                this.calendar = startOfWeek;
                break;
            // Month: the month containing the shown date, moved to its first day.
            case 2:
                Analytics.logEvent("Timeline mode", "mode", NimbusChartView.TimePeriod.Month.name());
                previousMode = NimbusChartView.TimePeriod.Month;
                Calendar monthCal = calendar;
                DateUtils.toStartOfMonth(monthCal);
                this.calendar = monthCal;
                break;
            default:
                NimbusLog.logWarning("Nimbus","Unknown Time Period selected");
                break;
        }
        if(this.timePeriod != previousMode)
        {
            //only change for the period selected if the previous period was different than what has been selected
            changePeriod(previousMode);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void newCardAdded(Intent resultBundle) {
        // Global min/max values are updated first so the page reloaded by updateFromBundle draws
        // with the new ranges.
        this.updateGlobalMinMaxAll();
        // Animation needs the bundle's flag, a resumed fragment, and the timeline being the
        // current drawer item.
        boolean animate = resultBundle.getBooleanExtra("com.solvobex.nimbus.AnimateData", false) && isResumed() && HomeActivity.mCurrentMenuItem == HomeActivity.DrawerItem.TIMELINE;
        this.updateFromBundle(resultBundle.getExtras(), animate);
    }


    /** BackStackChangeListener */
    @Override
    public void onBackStackChanged()
    {
        // An empty back stack means the timeline is on top again, so the action bar views it owns
        // are rebuilt, the sync state redrawn, and its pages reloaded. Nothing happens while the
        // fragment is detached or being removed.
        if (mFragmentManager != null && mFragmentManager.getBackStackEntryCount() == 0)
        {
            if(isDetached() || isRemoving())
            {
                return;
            }
            initializeActionBar();
            updateStatusBar();

            if(isResumed() && pagerAdapter != null)
            {
                pagerAdapter.refreshAll();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.scrolling_card_view_action_bar, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The page count is computed before the layout is inflated, so the pager's adapter reads a
        // real count.
        updatePageCount();
        View root = inflater.inflate(R.layout.fragment_scrolling_timeline_view, container, false);
        backgroundImage = (ImageView) root.findViewById(R.id.scrolling_timeline_root_background);
        return root;
    }

    @Override
    public void onDestroy()
    {
        // The two other receivers registered in onViewCreated, the sync handler and the settings
        // listener are released here.
        statusBar.dispose();

        SyncMessage.SyncComplete.removeHandler(syncHandler);
        ProfileSettings.setChangeListener(null);
        propertyListener = null;
        if(pagerAdapter != null) {
            // Drops the adapter's references to its page fragments.
            pagerAdapter.pages.clear();
        }
        getActivity().unregisterReceiver(meterCountReceiver);
        getActivity().unregisterReceiver(dateChangeReceiver);
        syncHandler = null;
        mFragmentManager.removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * A new reading updates the pages' charts, so its receiver goes with the view.
     */
    @Override
    public void onDestroyView()
    {
        getActivity().unregisterReceiver(newReadingReceiver);
        super.onDestroyView();
    }

    /**
     * Reloads the wallpaper and status bar, and reloads stale pages, when the timeline is brought to focus
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.loadWallpaper();
        updateStatusBar();
        //look for a one time date
        long pendingDate = ScrollingCardViewFragment.consumePendingTimestamp();
        // Saved before any rebuild so a stale rebuild, which resets the calendar to today, can
        // return to the period that was on screen.
        long backupDate = calendar.getTimeInMillis();

        // A deferred midnight change or a stop of ten minutes or more rebuilds the pager around
        // today. Without a pending date the view then jumps back to the saved date; with one, the
        // pending date wins below.
        if (reloadPending.getAndSet(false) || isStale())
        {
            NimbusLog.logInfo("Timeline is stale, reloading adapter");
            Calendar cal = Calendar.getInstance();
            DateUtils.toStartOfDay(cal);
            calendar = cal;
            changePeriod(timePeriod);
            if(pendingDate == 0)
            {
                jumpTo(backupDate, false);
            }
        }
        if(pendingDate != 0)
        {
            // A future date is replaced by now, with animation.
            if(pendingDate > System.currentTimeMillis())
            {
                //make sure we dont try to jump to the future
                jumpTo(System.currentTimeMillis(), true);
            }
            else
            {
                jumpTo(pendingDate, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(HomeActivity.mCurrentMenuItem == HomeActivity.DrawerItem.TIMELINE) {
            Analytics.logScreen("Timeline");
        }
    }

    @Override
    public void onStop()
    {
        // Read once by isStale in the next onResume.
        stoppedAt = System.currentTimeMillis();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up before initializeActionBar and setupPager, which use the status bar,
        // pager and jump widget.
        statusBar = (StatusBar) view.findViewById(R.id.status_bar);
        backgroundImage = (ImageView) view.findViewById(R.id.scrolling_timeline_root_background);
        pager = (ViewPager) view.findViewById(R.id.pager_scrolling_timeline);
        statusBar.bind((AppCompatActivity) this.getActivity(), R.id.scrolling_timeline_root, HomeActivity.DrawerItem.TIMELINE);
        mFragmentManager.addOnBackStackChangedListener(this);
        jumpWidget = (JumpWidget) view.findViewById(R.id.jump_widget);
        if(getArguments() != null)
        {
            // An optional display_date argument replaces the starting day; when the key is absent,
            // the current time is used.
            long arg = getArguments().getLong("display_date", Calendar.getInstance().getTimeInMillis());
            calendar.setTimeInMillis(arg);
        }
        initializeActionBar();
        setupPager();

        // Register for date changes
        IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        // Time ticks come from the system, so this receiver is registered without the not-exported
        // flag used for the two app broadcasts below.
        getActivity().registerReceiver(dateChangeReceiver, timeTickFilter);

        // Register for meter count changes
        IntentFilter meterCountFilter = new IntentFilter("com.solvobex.nimbus.meter_count_updated");
        getActivity().registerReceiver(meterCountReceiver, meterCountFilter, Context.RECEIVER_NOT_EXPORTED);

        // Register for meter readings
        IntentFilter newReadingFilter = new IntentFilter("com.solvobex.nimbus.new_meter_reading");
        getActivity().registerReceiver(newReadingReceiver, newReadingFilter, Context.RECEIVER_NOT_EXPORTED);

        // Set last, once the adapter exists; onDestroy clears it again.
        ProfileSettings.setChangeListener(propertyListener);
    }

    /**
     * Meter readings reload the page containing the reading. With scrollTo false, the card is
     * shown only if that page is the one on screen, and the pager never moves.
     */
    private final BroadcastReceiver newReadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle resultBundle = intent.getExtras();
            boolean animate = intent.getBooleanExtra("com.solvobex.nimbus.AnimateData", false);
            pagerAdapter.applyCardUpdate(resultBundle, animate, false);
        }
    };

    /**
     * PagerAdapter for the ScrollingCardView - This ties the FragmentPager adapter implementation with the
     * pageIndex to allow lookup of 'weeks ago', 'months ago', depending on the Period selected
     */
    public final class  TimelinePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
    {
        /**
         * Live page fragments by pager position, filled by getItem and emptied by destroyItem; the
         * refresh methods and applyCardUpdate walk only these.
         */
        private final HashMap<Integer, TimelinePageFragment> pages = new HashMap<Integer, TimelinePageFragment>(5);
        /**
         * Set by jumpTo and consumed by the page listener's next scroll-state change.
         */
        private boolean pendingScroll;

        public TimelinePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * This method allows for the dynamic creation of pages used to
         * back the ScrollingCardView. It creates a TimelinePageFragment
         * for the page's period.
         */
        @Override
        public TimelinePageFragment getItem(int position)
        {
            // Example: currentPosition 47, position 45, Day mode: the clone moves back two days
            // and the page gets that day's bounds.
            TimelinePageFragment fragment = TimelinePageFragment.newInstance(timePeriod);
            Calendar cal = (Calendar) calendar.clone();
            // The offset is relative to the page the shared calendar tracks. The clone keeps the
            // period bounds from moving the shared calendar.
            int page = position - currentPosition;
            cal.add(timePeriod.getCalendarField(), page);

            fragment.setDateRange(DateUtils.getPeriodBounds(cal, timePeriod));
            pages.put(position, fragment);
            return fragment;

        }

        /**
         * Returns how many periods ago the timestamp lies, based on the
         * period that is currently set.
         */
        public int positionForTime(long timestamp)
        {
            // Callers turn the result into a pager index as getCount() − 1 − result, since the
            // last page is the current period.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            return DateUtils.countPeriodsAgo(cal, timePeriod);
        }

        /**
         * Returns the page count for the current period.
         */
        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public Parcelable saveState()
        {
            // Returning null saves no page state, so restored pages are built again through
            // getItem from the calendar.
            return null;
        }

        /**
         * Removes old pages from objects from the view pager history, and the associated reference key value pairs
         * that maps positions to pages.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Keeps the pages map limited to fragments the pager still holds.
            pages.remove(Integer.valueOf(position));
        }

        public final void setPendingScroll(boolean status)
        {
            pendingScroll = status;
        }

        public final boolean isPendingScroll(){
            return pendingScroll;
        }

        /**
         * Reloads the page that holds the datum's timestamp. When animating, shows the card,
         * and scrolls to its page if scrollTo is set.
         */
        public final void applyCardUpdate(Bundle resultBundle, boolean animate, boolean scrollTo)
        {
            // The bundle must carry a Datum under "card_datum". The default index comes from the
            // timestamp: with 48 pages and a datum five periods back, 48 − 1 − 5 = 42.
            Datum datum = (Datum) resultBundle.get("card_datum");
            long time = datum.getTimestamp();
            //default to last since most scenarios is quick entry
            int position = getCount() - 1 - positionForTime(time);
            // Every live page whose range holds the timestamp reloads, and its key becomes the
            // position. When animating a card of type 1 the first match also handles the display
            // and the method returns: it scrolls there when scrollTo is set, otherwise it shows
            // the card only if that page is already on screen.
            for(Map.Entry<Integer,TimelinePageFragment> pageEntry : pages.entrySet())
            {
                TimelinePageFragment page = pageEntry.getValue();
                if(page.isInRange(time))
                {
                    page.loadData();
                    position = pageEntry.getKey();
                    final int type = resultBundle.getInt("card_type");
                    if(animate && type == 1)
                    {
                        if(scrollTo)
                        {
                            pager.setCurrentItem(position);
                            page.showCard(datum, type);
                        }
                        else if(currentPosition == position)
                        {
                            page.showCard(datum, type);
                        }
                        //the matching page handled the update
                        return;
                    }
                }
            }
            // Runs when no live page ended the method early. The calendar and currentPosition are
            // set before scrolling, so getItem offsets the new pages from the datum's time and the
            // title matches the target.
            if(animate && scrollTo)
            {
                calendar.setTimeInMillis(time);
                currentPosition = position;
                pager.setCurrentItem(position, true);
                TimelinePageFragment page = currentPage();
                updateTitle();
                int type = resultBundle.getInt("card_type");
                if(type == 1)
                {
                    page.showCard(datum, type);
                }

            }
        }
        /**
         * instantiateItem returns the fragment held for the current index, or creates one through
         * getItem.
         */
        public final TimelinePageFragment currentPage()
        {
            return (TimelinePageFragment) this.instantiateItem(pager, pager.getCurrentItem());
        }

        /**
         * Redraws charts only, without reloading data; used when only chart ranges change.
         */
        public final void refreshPages() {
            for(Map.Entry<Integer, TimelinePageFragment> kv : pages.entrySet()) {
                kv.getValue().refreshCharts();
            }
        }

        /**
         * Data reloads come first; charts are redrawn again only when the global min/max values
         * moved.
         */
        public final void refreshAll()
        {
            boolean minMaxChanged = updateGlobalMinMaxAll();
            for(Map.Entry<Integer, TimelinePageFragment> kv : pages.entrySet()) {
                kv.getValue().loadData();
            }

            // Go through again in case updateGlobalMinMaxAll changed the minMax values.
            // The refreshPages function does all of the heavy lifting
            if(minMaxChanged) {
                refreshPages();
            }
        }

        /**
         * Always recreates the pages when the adapter is notified of a change.
         */
        @Override
        public int getItemPosition(Object object)
        {

            return POSITION_NONE;
        }
    }

    /**
     * Static and bound to one adapter, which it refreshes when a SyncComplete message arrives;
     * changePeriod replaces it along with the adapter.
     */
    private static class SyncHandler extends Handler
    {
        private final TimelinePagerAdapter pagerAdapter;
        public SyncHandler(TimelinePagerAdapter pagerAdapter)
        {
            this.pagerAdapter = pagerAdapter;
        }

        @Override
        public void handleMessage(Message message)
        {
            if(message.what== SyncMessage.SyncComplete.code)
            {
                pagerAdapter.refreshAll();
            }
        }
    }

    /**
     * Lists report spans; the choice becomes a day count passed to ReportExporter, and the result
     * is sent as CSV and HTML attachments.
     */
    public static class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
    {
        public static ShareDialogFragment newInstance()
        {
            return new ShareDialogFragment();
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            int numDays = 0;
            // List clicks report the item index, while the cancel button reports BUTTON_NEGATIVE,
            // a negative constant that never collides with an index. Items 0 to 4 map to 7, 14,
            // 30, 90 and −1 days; any other index gets 7.
            switch (which)
            {
                case android.content.DialogInterface.BUTTON_NEGATIVE:
                    return;
                case 1:
                    numDays = 14;
                    break;
                case 2:
                    numDays = 30;
                    break;
                case 3:
                    numDays = 90;
                    break;
                case 4:
                    numDays = -1;
                    break;
                case 0:
                default:
                    numDays = 7;
                    break;
            }
            shareData(getActivity(), numDays);
            Analytics.logEvent("Share", "days", String.valueOf(numDays));
        }

        private void shareData(Context context, int numDays)
        {
            // A multi-attachment send intent carrying both report URIs, with read permission
            // granted to the receiving app.
            Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_email_subject));
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_email_body));

            Uri csvAttachment = ReportExporter.getCsvReportUri(context, numDays);
            Uri htmlAttachment = ReportExporter.getHtmlReportUri(context, numDays);

            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(csvAttachment);
            uris.add(htmlAttachment);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                // The chooser lets the user pick the target; if no activity can handle it, the
                // exception is only printed and nothing is sent.
                getActivity().startActivityForResult(Intent.createChooser(i, "Share your data with..."), -1);
            }
            catch (ActivityNotFoundException exception)
            {
                exception.printStackTrace();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Both the list items and the cancel button route to this fragment's onClick.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.share_dialog_title));
            builder.setItems(R.array.last_array, this);
            builder.setNegativeButton(R.string.cancel, this);
            builder.create();
            return builder.create();
        }
    }

    /**
     * Creates a custom spinner adapter so the selected view always shows the
     * current period title
     */
    private class TimePeriodAdapter extends ArrayAdapter<CharSequence>
    {
        /**
         * Items use the centered layout, and their text view is the one updateTitle finds inside
         * the spinner.
         */
        public TimePeriodAdapter(Context context, CharSequence[] textArray)
        {
            super(context, R.layout.centered_spinner_textview, R.id.spinner_textview, textArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(R.id.spinner_textview); //assuming textView exists in list text view
            // Every selected view shows the period title from buildTitle rather than the item's
            // label.
            textView.setText(buildTitle());
            return view;
        }
    }
}
