/*
 * Feeds the sharing inbox list with one mixed, sorted list of sharing events and shared glucose
 * readings, plus the share bindings that name who each reading came from. The constructor loads
 * the stored events, readings and bindings and builds the rows at once. refreshGlucoseData then
 * runs a background task that updates bindings through SharingManager, syncs the readings and
 * reloads the events, and rebuilds the rows on the main thread. Each sharing guid's highest change
 * sequence is kept as a bookmark, which updateNewItemBookmarks writes back so rows seen now are
 * not marked new later. stopRefresh sets a flag the task checks before its work and before
 * touching the rows.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.StratusErrorDialog;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharingInboxAdapter extends BaseAdapter {
    /**
     * View type codes, derived in getItemType from each item's class rather than stored.
     */
    private static final int TYPE_SHARED_GLUCOSE = 0;
    private static final int TYPE_SHARING_EVENT = 1;

    /**
     * Broadcast action sent after a fetch completes, under the condition checked in onPostExecute.
     */
    public static final String REFRESH_ACTION_COMPLETED = "pull_refresh_completed";

    private final SharingInboxFragment mInboxFrag;
    private final Context mContext;
    private DatumFetchTask mDatumFetcher;
    private String mDateFormat = DateUtils.inboxTimeFormat;
    private List<SharedGlucose> mDatums = new ArrayList<>();
    private List<ShareBinding> mBindings = new ArrayList<>();

    /**
     * Rows in display order, SharingEvent and SharedGlucose objects mixed, rebuilt by
     * populateAdapter.
     */
    private final List<Object> mItems = new ArrayList<>();
    /**
     * Per sharing guid, the highest change sequence among non-deleted readings seen so far; values
     * only grow while this adapter lives.
     */
    private final Map<String, Long> bookmarks = new HashMap<>();
    private List<SharingEvent> mSharingEvents = new ArrayList<>();
    /**
     * Bindings by guid, used by getView to find the sharer of a reading; entries are added or
     * replaced on each rebuild but never removed.
     */
    private final Map<String, ShareBinding> shareBindingMap = new HashMap<>();
    /**
     * Set by stopRefresh and never cleared, so any later fetch in this adapter skips its work and
     * leaves the rows as they are; the fragment builds a new adapter on each resume.
     */
    private final AtomicBoolean cancelUpdate = new AtomicBoolean(false);

    public SharingInboxAdapter(SharingInboxFragment inboxFrag) {
        mInboxFrag = inboxFrag;
        mContext = mInboxFrag.getActivity();
        mBindings = ShareBinding.getShareBindings();
        mDatums = SharedGlucose.getSharedGlucose();
        mSharingEvents = SharingEvent.getSharingEvents();

        // dateAtTimeFormat is used when the device is set to 24-hour time, otherwise
        // inboxTimeFormat; events and readings both use it.
        mDateFormat = DateFormat.is24HourFormat(mContext) ? DateUtils.dateAtTimeFormat : DateUtils.inboxTimeFormat;

        // Rows are built from locally stored data right away, before any fetch runs.
        populateAdapter();
    }

    private String getDateTimeText(Datum glucoseDatum) {
        Calendar datumCal = Calendar.getInstance();
        datumCal.setTimeInMillis(glucoseDatum.getTimestamp());
        // Setting the zone after the instant keeps the same moment and shows it in the reading's
        // own zone rather than the device zone.
        datumCal.setTimeZone(TimeZone.getTimeZone(glucoseDatum.getTimezone()));
        return DateFormat.format(mDateFormat, datumCal).toString();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Anything that is not a SharedGlucose is treated as a sharing event.
     */
    private int getItemType(int position) {
        if (mItems.get(position) instanceof SharedGlucose) {
            return TYPE_SHARED_GLUCOSE;
        } else {
            return TYPE_SHARING_EVENT;
        }
    }

    /**
     * Only a no-connectivity error gets a dialog; other codes end here after the fetch has logged
     * them.
     */
    private void handleStratusError(StratusErrorCode err) {
        if (err == StratusErrorCode.NO_CONNECTIVITY) {
            new StratusErrorDialog(mInboxFrag.getActivity(), err).show();
        }
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemType(position);

        // Recycled rows are reused, but every child view is looked up again and every field is set
        // below, so no value carries over from a previous row.
        View targetView = convertView;

        if (targetView == null) {
            targetView = LayoutInflater.from(mContext).inflate(R.layout.inbox_item, parent, false);
        }

        ImageView bgIndicatorImg = (ImageView) targetView.findViewById(R.id.imgBGIndicator);
        ImageView newItemImg = (ImageView) targetView.findViewById(R.id.img_icon_new_item);
        TextView contactNameTxt = (TextView) targetView.findViewById(R.id.txtContactName);
        TextView detailsTxt = (TextView) targetView.findViewById(R.id.txtDetails);

        int bgIndicatorId = R.drawable.transparent;
        String name = "--";
        String details = "--";
        // These defaults stay when no binding or event is found: placeholder texts, a transparent
        // icon and a visible new-item marker.
        boolean newItem = true;

        switch (type) {
            case TYPE_SHARED_GLUCOSE:
                SharedGlucose datum = (SharedGlucose) getItem(position);
                ShareBinding binding = shareBindingMap.get(datum.getSharingGuid());

                if (binding != null) {
                    bgIndicatorId = getSharedGlucoseIcon(binding.getGlucoseClassification(datum.getValue()));
                    name = binding.getSharerFullName();
                    // A reading counts as new when its change sequence is past the bookmark saved
                    // on its binding; a bookmark of 40 and a reading at 42 gives true.
                    newItem = binding.getNewDatumBookmark() < datum.getChangeSeq();
                    String glucoseUnit = GlucoseUnits.getUnitLabel();
                    String dateTimeText = getDateTimeText(datum);
                    details = mContext.getString(R.string.shared_glucose_details_string_format, datum.getDisplayValue(), glucoseUnit, dateTimeText);
                }

                break;
            case TYPE_SHARING_EVENT:
                SharingEvent event = (SharingEvent) getItem(position);
                bgIndicatorId = R.drawable.icon_user;

                if (event != null) {
                    name = event.getFullName();
                    newItem = event.isNew();
                    // Event times go through the millisecond overload of DateFormat.format, so
                    // they show in the device's zone, unlike readings.
                    String timestamp = String.valueOf(DateFormat.format(mDateFormat, (event.getTimestamp())));
                    String eventContext = mContext.getString(event.getEvent().getTitleResource());
                    details = mContext.getString(R.string.sharing_event_details_string_format, eventContext, timestamp);
                }
                break;
            default:
                break;
        }

        if (bgIndicatorImg != null) {
            bgIndicatorImg.setImageResource(bgIndicatorId);
        }

        if (contactNameTxt != null) {
            contactNameTxt.setText(name);
        }

        if (detailsTxt != null) {
            detailsTxt.setText(details);
        }

        if (newItemImg != null) {
            newItemImg.setVisibility(newItem ? View.VISIBLE : View.INVISIBLE);
        }

        return targetView;
    }

    private class DatumFetchTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            // A stopped adapter skips all work and returns null, which onPostExecute then ignores
            // because it checks the same flag.
            if (!cancelUpdate.get()) {
                try {
                    // The reading list is cleared before any network step, so if a later step
                    // throws, it stays empty until the next successful fetch.
                    mDatums.clear();
                    SharingManager.getInstance().updateShareBindingsFromCloud(mContext.getApplicationContext());
                    mBindings = ShareBinding.getShareBindings();
                    List<SharedGlucose> datums = SharedGlucose.syncAllSharedDatums(mContext);
                    mDatums.addAll(datums);
                    mSharingEvents.clear();
                    mSharingEvents = SharingEvent.getSharingEvents();
                    Nimbus.getInstance().checkUnreadNotifications(false);
                } catch (StratusException e) {
                    NimbusLog.log("Nimbus", "Stratus Error for Shared Glucose request: " + e.getStratusErrorCode().name());
                    Bundle result = new Bundle();
                    result.putSerializable("ERR_MSG", e.getStratusErrorCode());
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);

            // Skips the update when the fragment is no longer added or a stop was requested;
            // otherwise it rebuilds on success or handles the error, and in both cases
            // updateInboxViews turns the spinner off.
            if (mInboxFrag.isAdded() && !cancelUpdate.get()) {
                if (result != null && result.containsKey("ERR_MSG")) {
                    StratusErrorCode err = (StratusErrorCode) result.getSerializable("ERR_MSG");
                    handleStratusError(err);
                } else {
                    populateAdapter();
                }

                mInboxFrag.updateInboxViews();
            }

            // The completion broadcast goes out only when Nimbus reports analytics as disabled and
            // no stop was requested.
            if (Nimbus.isAnalyticsDisabled() && !cancelUpdate.get()) {
                Intent intent = new Intent(REFRESH_ACTION_COMPLETED);
                mInboxFrag.getActivity().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is started only on a resumed fragment that is not being removed.
            if (mInboxFrag.isResumed() && !mInboxFrag.isRemoving()) {
                mInboxFrag.onRefreshStarted();
            }
        }
    }

    /**
     * Maps classifications 0, 1 and 2 to yellow, blue and pink drop icons; any other value gets
     * the transparent drawable.
     */
    private int getSharedGlucoseIcon(int classification) {
        switch (classification) {
            case 2:
                return R.drawable.icon_drop_pink;
            case 1:
                return R.drawable.icon_drop_blue;
            case 0:
                return R.drawable.icon_drop_yellow;
            default:
                return R.drawable.transparent;
        }
    }

    private void populateAdapter() {
        mItems.clear();

        for (SharingEvent e : mSharingEvents) {
            // Expired events are deleted from the database during the rebuild, so each rebuild
            // also prunes storage.
            if (e.hasExpired()) {
                e.deleteFromDatabase();
            } else {
                mItems.add(e);
            }
        }

        for (SharedGlucose d : mDatums) {
            if (!d.isDeleted()) {
                mItems.add(d);
                String guid = d.getSharingGuid();

                // Keeps the larger change sequence per guid; for readings at 5 and 9 on one guid
                // the bookmark ends at 9.
                if (bookmarks.get(guid) == null || d.getChangeSeq() > bookmarks.get(guid)) {
                    bookmarks.put(guid, d.getChangeSeq());
                }
            }
        }

        for (ShareBinding b : mBindings) {
            shareBindingMap.put(b.getGuid(), b);
        }

        // Sorting runs after both kinds are added, so one comparator orders events and readings
        // together.
        Collections.sort(mItems, new TimestampDescendingComparator());

        notifyDataSetChanged();
    }

    public void refreshGlucoseData() {
        mDatumFetcher = new DatumFetchTask();
        mDatumFetcher.execute();
    }

    /**
     * Empties only the rows; bindings, bookmarks and loaded data stay in place.
     */
    public void reset() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The flag is set before cancelling, so a task already running still sees it; cancel(false)
     * does not interrupt the background step but keeps onPostExecute from running.
     */
    public void stopRefresh() {
        cancelUpdate.set(true);
        if (mDatumFetcher != null && !mDatumFetcher.isCancelled()) {
            mDatumFetcher.cancel(false);
        }
    }

    public final void updateNewItemBookmarks() {
        int numBindings = shareBindingMap.size();
        // Keys are copied into an array first, and only bindings with a recorded bookmark are
        // updated; a guid with no non-deleted reading keeps its old bookmark.
        String[] keys = new String[numBindings];
        shareBindingMap.keySet().toArray(keys);

        for (int i = 0; i < numBindings; i++) {
            String guid = keys[i];
            if (bookmarks.containsKey(guid)) {
                shareBindingMap.get(guid).setNewDatumBookmark(bookmarks.get(guid));
            }
        }

        // Every event still marked new is marked as seen at the same time.
        for (SharingEvent e : mSharingEvents) {
            if (e.isNew()) {
                e.markAsSeen();
            }
        }
    }
}
