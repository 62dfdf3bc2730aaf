/*
 * Shows the logbook as a list of day rows, newest first, and keeps it current. Each reload
 * restarts loader 0, whose LogbookLoader builds the rows in the background through the shared
 * LogbookRows. onLoadFinished swaps the cursor into the adapter and, when the restart bundle asked
 * for it, scrolls to the bookmarked day. Reloads come from onResume, from NimbusUpdater calls
 * carrying a timestamp, and from card-deleted, card-edited and sync-complete messages routed
 * through UpdateHandler. A scroll listener records the first visible row so that getDateBookmark
 * can report its date.
 */
package app.logbook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardFragment;
import com.solvobex.nimbus.home.NimbusUpdater;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.NimbusLog;
import app.profile.settings.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogbookFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, NimbusUpdater {
	
	public static final String TAG = LogbookFragment.class.getName();
	/**
	 * buildCursor uses only static state, so one shared builder serves every loader.
	 */
	private static final LogbookRows rowBuilder = new LogbookRows();
	private CursorAdapter adapter;
	private Handler handler;
	/**
	 * Holds the timestamp of the day to scroll to after a load; 0 means the top row.
	 */
	private long bookmarkTime = 0;
	/**
	 * Written by the scroll listener and read by getDateBookmark.
	 */
	private final AtomicInteger scrollPosition = new AtomicInteger();
	/**
	 * Set from the restart bundle in onCreateLoader and read in onLoadFinished to decide whether
	 * to scroll.
	 */
	private boolean shouldSetSelection = true;
	
	/**
	 * Converts the bookmark into a list position: the rows are one per day with today at index 0,
	 * so the number of days back is the row index. A bookmark yesterday afternoon gives 1440
	 * minutes between the two midnights, which is 1.
	 */
	private int daysSinceBookmark() {
		int daysSinceLastViewed = 0;
		if (bookmarkTime != 0) {
			Calendar viewed = Calendar.getInstance();
			viewed.setTimeInMillis(bookmarkTime);
			final Calendar today = Calendar.getInstance();
			DateUtils.toStartOfDay(today);
			DateUtils.toStartOfDay(viewed);
			// Subtracting the viewed day's DST offset removes the extra hour when the span leaves
			// summer time, and the ceil below restores the hour lost when it enters summer time,
			// so both cases give whole days.
			final long difference = today.getTimeInMillis() - viewed.getTimeInMillis() - viewed.get(Calendar.DST_OFFSET);
			daysSinceLastViewed = (int) Math.ceil((double) TimeUnit.MILLISECONDS.toMinutes(difference) / TimeUnit.DAYS.toMinutes(1));
		}
		return daysSinceLastViewed;
	}
	
	private long dateAtPosition(final int position) {
		// The pattern matches the year column plus the "MMM \nd" day label that LogbookRows
		// writes, in the same default locale.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy MMM \nd", Locale.getDefault());
		if (getView() != null) {
			final Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
			if (cursor != null) {
				final String day = cursor.getString(cursor.getColumnIndex("day"));
				final String year = cursor.getString(cursor.getColumnIndex("year"));
				final Date receivedDate;
				try {
					receivedDate = format.parse(year + " " + day);
					return receivedDate.getTime();
				} catch (final ParseException e) {
					Log.e(LogbookAdapter.class.getName(), "Date Parse Error", e);
					// An unparseable row reports the current time.
					return Calendar.getInstance().getTimeInMillis();
				}
			}
		}
		// Returns 0 when there is no view or no item at that position.
		return 0L;
	}
	
	public static LogbookFragment newInstance() {
		return new LogbookFragment();
	}
	
	private void setScrollPosition(final int position) {
		scrollPosition.set(position);
	}
	
	private void reloadFromIntent(final Intent intent) {
		final long timestamp = intent.getLongExtra("com.solvobex.nimbus.logbooktimeframe", 0);
		setDateBookmark(timestamp);
		final Bundle bundle = new Bundle();
		bundle.putBoolean("shouldSetSelection", true);
		// restartLoader calls onCreateLoader with this bundle before loading, so
		// shouldSetSelection is set before onLoadFinished reads it.
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	@Override
	public long getDateBookmark() {
		return dateAtPosition(scrollPosition.get());
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
		if (bundle != null) {
			if (bundle.containsKey("shouldSetSelection")) {
				shouldSetSelection = bundle.getBoolean("shouldSetSelection");
			}
		}
		return new LogbookLoader(getActivity());
	}
	
	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		NimbusLog.log(LogbookFragment.class.getSimpleName(), "Logbook Loader Reset");
		// changeCursor also closes the old cursor, so the adapter keeps no reference to the reset
		// data.
		if (adapter != null) adapter.changeCursor(null);
	}
	
	@Override
	public void newCardAdded(final Intent intent) {
		reloadFromIntent(intent);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_logbook_list, container, false);
		adapter = new LogbookAdapter(getActivity(), this);
		setListAdapter(adapter);
		// Unregisters a handler left from an earlier view of this same fragment, so that messages
		// are not handled twice.
		if (handler != null) {
			CardMessage.CARD_DELETED.removeHandler(handler);
			CardMessage.CARD_EDITED.removeHandler(handler);
			SyncMessage.SyncComplete.removeHandler(handler);
		}
		handler = new UpdateHandler(this);
		CardMessage.CARD_DELETED.addHandler(handler);
		CardMessage.CARD_EDITED.addHandler(handler);
		SyncMessage.SyncComplete.addHandler(handler);
		Analytics.trackScreen("Logbook");
		return v;
	}
	
	@Override
	public void onDestroy() {
		setListAdapter(null);
		adapter = null;
		CardMessage.CARD_DELETED.removeHandler(handler);
		CardMessage.CARD_EDITED.removeHandler(handler);
		SyncMessage.SyncComplete.removeHandler(handler);
		handler = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		NimbusLog.log(LogbookFragment.class.getSimpleName(), "onResume()");
 		final Bundle bundle = new Bundle();
		bundle.putBoolean("shouldSetSelection", true);
		// Every return to the screen rebuilds the rows and scrolls back to the bookmark.
		getLoaderManager().restartLoader(0, bundle, this);
	}
	
	@Override
	public void setDateBookmark(final long timestamp) {
		bookmarkTime = timestamp;
	}
	
	@Override
	public void updateData(final Intent intent) {
		reloadFromIntent(intent);
	}
	

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		NimbusLog.log(LogbookFragment.class.getSimpleName(), "Logbook Task complete, setting cursor");
		adapter.changeCursor(data);
		final ListView listview = getListView();
		// Only restarts that set shouldSetSelection to true move the list; sync and delete reloads
		// keep the current position.
		if (shouldSetSelection) listview.setSelection(daysSinceBookmark());
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					Analytics.trackAction("Logbook Scroll");
				}
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				setScrollPosition(firstVisibleItem);
			}
		});
	}
	
	private static class LogbookLoader extends CursorLoader {
		
		public LogbookLoader(final Context context) {
			super(context);
		}
		
		@Override
		public Cursor loadInBackground() {
			// Runs off the main thread; a null from buildCursor reaches onLoadFinished as is.
			return rowBuilder.buildCursor();
		}
	}
	
	private static class UpdateHandler extends Handler {
		final LogbookFragment fragment;
		public UpdateHandler(final LogbookFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void handleMessage(final Message msg) {
			final Bundle bundle = new Bundle();
			// Drops messages while the fragment is detached or not added.
			if (fragment == null || fragment.isDetached() || !fragment.isAdded()) return;
			if (msg.what == CardMessage.CARD_DELETED.code) {
				Analytics.trackEvent("Delete Card", "Logbook", "Glucose");
				bundle.putBoolean("shouldSetSelection", false);
				NimbusLog.log("Nimbus", "Glucose Card deleted, updating..");
				final FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
				// Removes the glucose card only if one is showing when a delete arrives.
				final Fragment glucoseCard = fragment.getChildFragmentManager().findFragmentByTag(GlucoseCardFragment.CLASS_NAME);
				if (glucoseCard != null) {
					fragmentTransaction.remove(glucoseCard);
					fragmentTransaction.commit();
				}
				fragment.setDateBookmark(msg.getData().getLong("com.solvobex.nimbus.logbooktimeframe", 0));
				LoaderManager.getInstance(fragment).restartLoader(0, bundle, fragment);
			} else if (msg.what == CardMessage.CARD_EDITED.code) {
				NimbusLog.log("Nimbus", "Glucose Card edited, updating..");
				bundle.putBoolean("shouldSetSelection", true);
				// An edited reading scrolls the list to the timestamp carried in the message, or
				// to the top row when the message has none.
				fragment.setDateBookmark(msg.getData().getLong("com.solvobex.nimbus.logbooktimeframe", 0));
				LoaderManager.getInstance(fragment).restartLoader(0, bundle, fragment);
			} else if (msg.what == SyncMessage.SyncComplete.code) {
				bundle.putBoolean("shouldSetSelection", false);
				NimbusLog.log("Nimbus", "Glucose sync update, updating..");
				// Sync reloads leave the bookmark unchanged.
				LoaderManager.getInstance(fragment).restartLoader(0, bundle, fragment);
			}
		}
	}
}
