/*
 * Hosts the sharing inbox screen: a pull-to-refresh list backed by SharingInboxAdapter, an
 * empty-state text and a time-period label. On each resume it drops the old adapter, builds a new
 * one from stored data and, 100 ms later, asks it to fetch fresh data; the adapter calls back into
 * onRefreshStarted and updateInboxViews to drive the spinner and empty state. Between start and
 * stop a handler listens for sync-complete messages and rebuilds the list. On detach the fetch is
 * stopped and the rows now shown are recorded as seen.
 */
package com.solvobex.nimbus.sharing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class SharingInboxFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = SharingInboxFragment.class.getName();

    /**
     * Static, so one handler is shared by all instances; each onStart replaces it with one bound
     * to the starting fragment, and onStop unregisters whichever is current.
     */
    private static SyncMessageHandler mBackgroundSyncHandler;
    private SwipeRefreshLayout mRefresher;
    private ListView mListView;
    private TextView mEmptyText;
    private TextView mTimePeriod;
    private SharingInboxAdapter mListAdapter;

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, and a HomeActivity
     * for the menu button, since both are cast without checks; the stock title and home icons are
     * hidden in favour of a custom centered title.
     */
    private void initializeActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_centered_title);

        ImageView menu = (ImageView) getActivity().findViewById(R.id.btn_nav_menu);
        menu.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                ((HomeActivity) getActivity()).toggle();
            }
        });

        TextView titleText = (TextView) getActivity().findViewById(R.id.text_actionbar_title);
        titleText.setText(R.string.inbox);
    }

    public static SharingInboxFragment newInstance() {
        SharingInboxFragment inboxFragment = new SharingInboxFragment();
        Bundle bundle = new Bundle();
        inboxFragment.setArguments(bundle);
        return inboxFragment;
    }

    /**
     * The old adapter is emptied and detached before the new one is built, so the list never shows
     * rows from the previous instance.
     */
    private void resetAdapter() {
        if (mListAdapter != null) {
            mListAdapter.reset();
        }
        mListView.setAdapter(null);
        mListAdapter = new SharingInboxAdapter(this);
        mListView.setAdapter(mListAdapter);
        updateInboxViews();
    }

    private void stopRefresh() {
        if (mListAdapter != null) {
            mListAdapter.stopRefresh();
        }
    }

    public boolean checkForNewItems(boolean refreshSharingEvents) {
        // Because of the && below, the unread-notification check runs only when new events or
        // unread readings were found, and the result is true only when it also reports true.
        boolean hasNewEvents = (SharingEvent.hasNewEventsForNotification() || SharedGlucose.checkForUnreadDatums(refreshSharingEvents));
        return hasNewEvents && Nimbus.getInstance().checkUnreadNotifications(refreshSharingEvents);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Action bar setup reads the menu button and title from the activity's own views, not this
        // fragment's layout.
        initializeActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Stopping first keeps a late fetch result from rebuilding the rows after their bookmarks
        // are saved.
        stopRefresh();
        // mListAdapter is created only in onResume, so it is null if the fragment was never resumed.
        if (mListAdapter != null) {
            // Saves the newest change sequence per sharer and marks events seen, so what was shown
            // here is not flagged new next time.
            mListAdapter.updateNewItemBookmarks();
        }
        super.onDetach();
    }

    @Override
    public void onRefresh() {
        Analytics.logEvent("Sharing", "action", "PullRefresh");

        // A refresh before the first resume does nothing, since no adapter exists yet.
        if (mListAdapter != null) {
            mListAdapter.refreshGlucoseData();
        }
    }

    public void onRefreshStarted() {
        // Avoids setting the spinner again when a pull gesture has already started it.
        if (!mRefresher.isRefreshing()) {
            mRefresher.setRefreshing(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume gets a fresh adapter, whose stop flag starts cleared.
        resetAdapter();
        // The fetch is posted 100 ms later on the refresh layout rather than started inline, and
        // goes through onRefresh, so it is logged like a pull.
        mRefresher.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharingInboxFragment.this.onRefresh();
            }
        }, 100);
    }

    @Override
    public void onStart() {
        super.onStart();
        mBackgroundSyncHandler = new SyncMessageHandler(this);
        // Registered only between onStart and onStop, so sync messages that arrive while stopped
        // are not handled here.
        SyncMessage.SyncComplete.addHandler(mBackgroundSyncHandler);
    }

    @Override
    public void onStop() {
        super.onStop();
        SyncMessage.SyncComplete.removeHandler(mBackgroundSyncHandler);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("Inbox");

        // findViewById
        mRefresher = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mListView = (ListView) view.findViewById(R.id.inbox_listview);
        mEmptyText = (TextView) view.findViewById(R.id.txt_inbox_empty);
        mTimePeriod = (TextView) view.findViewById(R.id.txt_data_time_period);

        // setup
        mRefresher.setOnRefreshListener(this);
        mRefresher.setColorSchemeResources(R.color.glucose_hypo, R.color.glucose_normal,
                R.color.insulin_premix);
    }

    public void updateInboxViews() {
        // Ignored unless added and resumed, since the adapter's task can finish after the fragment
        // has left the screen.
        if (isAdded() && isResumed()) {
            mRefresher.setRefreshing(false);
            // An empty adapter shows the empty text and hides the time period; a missing adapter
            // counts as not empty.
            if (mListAdapter != null && mListAdapter.isEmpty()) {
                mListView.setBackground(null);
                mEmptyText.setVisibility(View.VISIBLE);
                mTimePeriod.setVisibility(View.INVISIBLE);
            } else {
                mTimePeriod.setVisibility(View.VISIBLE);
                mEmptyText.setVisibility(View.GONE);
                mListView.setBackgroundResource(R.color.white);
            }
        }
    }

    /**
     * Created in onStart on the main thread, so its messages are handled on the main looper.
     */
    private static class SyncMessageHandler extends Handler {
        private final SharingInboxFragment mInboxFrag;

        public SyncMessageHandler(SharingInboxFragment inboxFrag) {
            mInboxFrag = inboxFrag;
        }

        @Override
        public void handleMessage(Message msg) {
            // A sync completion rebuilds the list only for an added, resumed fragment; the result
            // of checkForNewItems is not used here.
            if (mInboxFrag.isAdded() && mInboxFrag.isResumed()) {
                if (msg.what == SyncMessage.SyncComplete.code) {
                    mInboxFrag.resetAdapter();
                    mInboxFrag.checkForNewItems(false);
                }
            }
        }
    }
}
