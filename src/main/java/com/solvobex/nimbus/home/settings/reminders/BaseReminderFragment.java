/*
 * Shows the reminder settings screen: a two-tab ViewPager whose first page is a
 * TimeBasedReminderFragment and whose second is an EventBasedReminderFragment, both held in the
 * child fragment manager. onViewCreated must create the adapter before initializeListeners fills
 * it and assigns mViewPager, and initializeListeners must run before initializeActionBar, which
 * makes the pager visible. Back handling goes through HomeActivity's static back listener. It is
 * set in onResume and again whenever the child back stack empties, and cleared in onDestroy. A
 * back press, from the device or the custom action bar button, pops this fragment off the parent
 * fragment manager.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class BaseReminderFragment extends NimbusBaseFragment implements HomeActivity.OnBackPressedListener,
        FragmentManager.OnBackStackChangedListener {

    public static final String TAG = BaseReminderFragment.class.getName();

    /**
     * Assigned in initializeListeners and read by initializeActionBar and the delayed task in
     * onResume, so both need onViewCreated to have run first.
     */
    ViewPager mViewPager;
    private BaseReminderAdapter mAdapter;
    /**
     * Kept so updateTimeBasedAdapter can forward to the time-based page without looking it up in
     * the adapter.
     */
    private TimeBasedReminderFragment mTimeBasedFragment;

    /**
     * Replaces the support action bar's title, icon and up arrow with the actionbar_sync custom
     * view, then looks up its controls by id, which only works after setCustomView has put that
     * view in place.
     */
    private void initializeActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);

        //Cancel button not needed here
        TextView textViewCancelButton = (TextView) getView(R.id.ab_text_cancel);
        textViewCancelButton.setVisibility(View.GONE);

        TextView textViewBackButton = (TextView) getView(R.id.ab_text_back_button);
        textViewBackButton.setVisibility(View.VISIBLE);
        // Routed through onBackPressed so the on-screen button and the device back key take the
        // same path.
        textViewBackButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Go back to the previous fragment
                onBackPressed();
            }
        });

        TextView textViewTitle = (TextView) getView(R.id.text_actionbar_title);
        textViewTitle.setText(R.string.reminders);

        mViewPager.setVisibility(View.VISIBLE);
    }

    private void initializeListeners(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.base_reminder_pager);

        //Listen for changes of the child back stack
        getChildFragmentManager().addOnBackStackChangedListener(this);

        //Create the fragments to be contained
        mTimeBasedFragment = TimeBasedReminderFragment.newInstance();

        //Add fragments to the adapter (each with a title for the tabs)
        mAdapter.addFragment(mTimeBasedFragment, Nimbus.getResourceString(R.string.time_based));
        mAdapter.addFragment(new EventBasedReminderFragment(), Nimbus.getResourceString(R.string.event_based));

        mViewPager.setAdapter(mAdapter);
        // Page 1 is the event-based tab; onResume later moves the pager to page 0.
        mViewPager.setCurrentItem(1);
    }

    public static BaseReminderFragment newInstance() {
        return new BaseReminderFragment();
    }

    @Override
    public void onBackPressed() {
        // Stops listening first, so child stack changes while this fragment is being popped no
        // longer reach onBackStackChanged and re-register it.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged() {
        //Only return to contents on back press if fragment has backstack size 0
        if (getChildFragmentManager().getBackStackEntryCount() == 0 && !isRemoving() && isAdded()) {
            // Only when no child entry remains and the fragment is still attached and not leaving
            // is it made the back listener again and its action bar redrawn.
            HomeActivity.setOnBackPressedListener(this);
            initializeActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_reminders, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        // HomeActivity holds the listener statically, so it is cleared here to keep back presses
        // from reaching this destroyed fragment.
        HomeActivity.setOnBackPressedListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Opens fragment on state 2, so put it back at zero
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(0);
            }
        }, 10);
        // Set on every resume because HomeActivity holds a single listener, which another screen
        // may have replaced while this one was paused.
        HomeActivity.setOnBackPressedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.trackScreen("Reminders");

        // Built on the child fragment manager so the pages become children of this fragment; it
        // must exist before initializeListeners adds pages to it.
        mAdapter = new BaseReminderAdapter(getChildFragmentManager());

        initializeListeners(view);
        initializeActionBar();

        PagerTabStrip pagerTabStrip = (PagerTabStrip) view.findViewById(R.id.reminders_pager_tab_strip);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        pagerTabStrip.setTabIndicatorColorResource(R.color.action_bar_blue);
    }

    /**
     * Forwards to the time-based page; mTimeBasedFragment is only set once onViewCreated has run.
     */
    public void updateTimeBasedAdapter() {
        mTimeBasedFragment.updateAdapter();
    }

}
