/*
 * Runs each sync the Android sync framework requests. It pushes local glucose, carb, insulin and
 * weight changes to the backend, pulls changes newer than a stored change sequence, and merges
 * them into the local database. It then syncs the profile, sharing and connected partners.
 * onPerformSync picks a single-datum push, a user-profile sync or a full sync from the request
 * extras, records failures in syncError, and calls finishSync to report the result. Pushes run as
 * tasks on ThreadedSyncManager, so syncError is shared across threads and finishing waits for that
 * queue, while PendingChangeTracker keeps a stale response from clearing a newer local edit.
 */
package com.solvobex.nimbus.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.authentication.models.UserBody;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.connectedpartners.ConnectedPartner;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sharing.SharingManager;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.NimbusLog;

import com.solvobex.nimbus.card.models.DatumList;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Holds the last error code seen in this run and is reset to NONE at the start of
	 * onPerformSync. It is an AtomicReference because push tasks on ThreadedSyncManager threads
	 * also write it.
	 */
	private AtomicReference<StratusErrorCode> syncError = new AtomicReference<StratusErrorCode>(StratusErrorCode.NONE);
	/**
	 * Highest change sequence seen while merging. performFullSync and pullAllDatumTypes seed it
	 * from ProfileSettings and write it back once the lists are done.
	 */
	private long latestChangeSeq = 0;
	/**
	 * initLists fills this in the same type order as localLists, and index i of one pairs with
	 * index i of the other.
	 */
	private final List<DatumList> cloudLists = new ArrayList<DatumList>();
	private final List<DatumList> localLists = new ArrayList<DatumList>();

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);

	}

	/**
	 * Applies a cloud record to its local row, or deletes the row when the cloud marks it deleted,
	 * then raises latestChangeSeq to that record's sequence. SQL failures are only logged, so the
	 * sequence is not advanced for that record.
	 */
	private void updateLocalDatum(Datum localDatum, Datum stratusDatum) {
		try {
			if (!stratusDatum.isDeleted()) {
				localDatum.updateFromStratus(stratusDatum);
			} else {
				localDatum.delete();
			}
			updateLatestChangeSeq(stratusDatum.getChangeSeq());
		} catch (SQLException sqle) {
			Log.e("Nimbus", "SQL Exception caught updating local datum: ", sqle);
		}
	}

	/**
	 * Used when the local list is empty; deleted cloud records are skipped because there is
	 * nothing local to delete.
	 */
	private void addNewFromStratus(DatumList stratusData) {
		for (Datum stratusDatum : (List<Datum>) stratusData.getEntries()) {
			if (!stratusDatum.isDeleted()) {
				addDatumToLocal(stratusDatum);
			}
		}
	}

	/**
	 * A return of 0 from updateFromStratus is taken to mean no existing row was updated. The
	 * record is then committed as new, flagged added and unmodified so it is not pushed back.
	 */
	private void addDatumToLocal(Datum stratusDatum) {
		try {
			long id = stratusDatum.updateFromStratus(stratusDatum);
			if (id == 0 && !stratusDatum.isDeleted()) {
				stratusDatum.setDeleted(false);
				stratusDatum.setAdded(true);
				stratusDatum.setModified(false);
				stratusDatum.commitToDatabase();
			}
			updateLatestChangeSeq(stratusDatum.getChangeSeq());
		} catch (SQLException sqle) {
			Log.e("Nimbus", "SQL Exception caught adding datum to local: ", sqle);
		}
	}

	/**
	 * POSTs a datum that was never synced. If its GUID was marked pending during the request, the
	 * local flags stay unchanged so a later sync pushes the newer edit; otherwise it is marked
	 * added and unmodified. Errors that handleAddConflict resolves are swallowed, and all others
	 * propagate.
	 */
	private void pushAddedDatum(final Datum datum) throws StratusException {
		try {
			getApi(true).createDatum(datum.createDatumBody());
			if (PendingChangeTracker.getInstance().containsGuid(datum.getGuid())) {
				Log.w("Nimbus", "Datum has been changed locally while waiting for response");
			} else {
				datum.setAdded(true);
				datum.setModified(false);
				datum.commitToDatabase();
			}
		} catch (StratusException se) {
			Log.e("Nimbus", "Error Syncing Added datum " + datum.getGuid(), se);
			if (!handleAddConflict(datum, se.getStratusErrorCode(), se.getConflictObject())) {
				throw se;
			}
		}
	}

	/**
	 * Announces the end of a run by broadcast and SyncMessage. With no recorded error it clears
	 * the unsynced flags and stamps the sync time; otherwise it sends the error code under ERR_MSG
	 * together with the request extras. Runs that targeted a data type, or had FULL_SYNC set, ask
	 * SyncManager to restart syncing.
	 */
	private void finishSync(Bundle myExtras, boolean isAllSync) {
		getContext().sendBroadcast(new Intent("com.solvobex.nimbus.synccomplete"));
		SyncMessage.SyncComplete.send(null);
		if (!syncError.get().equals(StratusErrorCode.NONE)) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable("ERR_MSG", syncError.get());
			bundle.putAll(myExtras);
			ProfileSettings.instance.setSyncError(true);
			SyncMessage.SyncError.send(bundle);
		} else {
			ProfileSettings.instance.setSyncError(false);
			ProfileSettings.instance.setUnsyncedDatumChanges(false);
			ProfileSettings.instance.setUnsyncedProfileChanges(false);
			ProfileSettings.instance.setLastDateSynced(System.currentTimeMillis());
			SyncMessage.SyncSuccess.send(null);
		}
		if (isAllSync) {
			SyncManager.getInstance().restartSync();
		}
	}

	/**
	 * DELETEs the datum on the server, then removes it locally. A 404 means the server no longer
	 * has it, so the local row is removed anyway. Statuses 400, 403 and 404 are then swallowed,
	 * while any other, for example 500, propagates and leaves the row for a later retry.
	 */
	private void pushDeletedDatum(final Datum datum) throws StratusException {
		try {
			getApi(true).deleteDatum(datum.getGuid());
			datum.delete();
		} catch (StratusException se) {
			Log.e("Nimbus", "Error Syncing deleted datum " + datum.getGuid(), se);
			if (se.getHttpStatusCode() == 404) {
				datum.delete();
			}
			if (!isIgnorableDeleteError(se)) {
				throw se;
			}
		}

	}

	/**
	 * Datum calls pass true to refresh credentials, and profile calls pass false.
	 */
	private API getApi(boolean refreshCredentials) {
		return ApiClients.createApiForContext(getContext(), refreshCredentials);
	}

	/**
	 * Resolves a failed POST and returns true when it handled the error. A BGM id already in use
	 * adopts the server record's guid and PUTs over it. A GUID used by a record of the same
	 * cardType becomes a PUT, while a clash with another type retries the POST under a new random
	 * UUID. Each error is logged to analytics first.
	 */
	private boolean handleAddConflict(final Datum datum, final StratusErrorCode code,
			final JsonObject conflictObject) throws StratusException {
		boolean result = true;
		Analytics.logEvent("Network Error", "/health_resources", "POST", Integer.toString(code.getHttpCode()), code.name());
		switch (code) {
		case HEALTH_RESOURCE_BGM_ID_IN_USE:
			datum.updateGuid(conflictObject.get("guid").getAsString());
			pushUpdatedDatum(datum);
			break;
		case HEALTH_RESOURCE_GUID_IN_USE:
			if (conflictObject.get("cardType").getAsString().equalsIgnoreCase(datum.getSyncDataType().getDataType())) {
				pushUpdatedDatum(datum);
			} else {
				datum.updateGuid(UUID.randomUUID().toString());
				pushAddedDatum(datum);
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	private boolean isIgnorableDeleteError(final StratusException stratusException) {
		Analytics.logEvent("Network Error", "/health_resources", "DELETE",
				Integer.toString(stratusException.getHttpStatusCode()), stratusException.getStratusErrorCode().name());
		int httpStatusCode = stratusException.getHttpStatusCode();
		return httpStatusCode == 400 || httpStatusCode == 403 || httpStatusCode == 404;
	}

	/**
	 * A PUT for a record the server lacks is retried as a POST under a fresh UUID. Other codes
	 * return false, so the caller rethrows.
	 */
	private boolean handleUpdateError(final Datum datum, final StratusErrorCode code) throws StratusException {
		boolean result = true;
		Analytics.logEvent("Network Error", "/health_resources", "PUT", Integer.toString(code.getHttpCode()), code.name());
		switch (code) {
		case HEALTH_RESOURCE_NOT_FOUND:
			datum.updateGuid(UUID.randomUUID().toString());
			pushAddedDatum(datum);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Creates fresh list instances each run. The type order must match in both lists because
	 * syncing pairs them by index.
	 */
	private void initLists() {
		localLists.clear();
		localLists.add(GlucoseList.newInstance());
		localLists.add(CarbsList.newInstance());
		localLists.add(InsulinList.newInstance());
		localLists.add(WeightList.newInstance());
		cloudLists.clear();
		cloudLists.add(GlucoseList.newInstance());
		cloudLists.add(CarbsList.newInstance());
		cloudLists.add(InsulinList.newInstance());
		cloudLists.add(WeightList.newInstance());
	}

	/**
	 * The request extras choose the work. A DATA_TYPE of USER pushes the profile and pulls all
	 * types, any other data type pushes the single datum named by DATUM_ID, and no DATA_TYPE runs
	 * a full sync.
	 */
	@Override
	public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProvider,
			SyncResult syncResult) {
		if (Nimbus.getInstance().isSyncPaused()) {
			return;
		}
		initLists();
		syncError.set(StratusErrorCode.NONE);
		boolean isAllSync = false;
		// A missing DATA_TYPE defaults to NONE, and an unrecognized one throws from fromString.
		SyncDataType dataType = SyncDataType.fromString(bundle.getString("DATA_TYPE", SyncDataType.NONE.toString()));

		try {
			if (!dataType.equals(SyncDataType.NONE)) {
				isAllSync = true;
				if (dataType.equals(SyncDataType.USER)) {
					updateUserProfile();
					pullAllDatumTypes();
				} else {
					int id = bundle.getInt("DATUM_ID", 0);
					syncSingleDatum(dataType, id);
				}
			} else {
				isAllSync = bundle.getBoolean("FULL_SYNC", false);
				// With no FULL_SYNC extra, isAllSync is false, but performFullSync still gets true
				// and fetches from change sequence 0.
				performFullSync(bundle.getBoolean("FULL_SYNC", true));
			}
			// A StratusException from any step jumps past sharing and partner sync but still
			// reaches finishSync. It is reported as a failure only if the failing step stored its
			// code in syncError.
			syncSharing();
			syncConnectedPartners();
		} catch (StratusException ex) {
			// don't let networking issues during push or refresh stop the
			// rest of the sync.
		} catch (IllegalStateException e) {
			Log.e("Nimbus", "Database has been closed, exiting...", e);
			return;
		}
		// Pending marks only matter while this run's requests are in flight.
		PendingChangeTracker.getInstance().clearGuids();

		// Push tasks may still be running, so finishing is queued behind them. The queued task
		// finishes the run only if it is the last in the queue: a count of 0, or 1 with itself
		// still queued.
		if (ThreadedSyncManager.INSTANCE.isBusy()) {
			final boolean anAllSync = isAllSync;
			ThreadedSyncManager.INSTANCE.execute(new Runnable() {
				@Override
				public void run() {
					int count = ThreadedSyncManager.INSTANCE.getQueueSize();
					if (count == 0
							|| (count == 1 && ThreadedSyncManager.INSTANCE.isQueued(this))) {
						finishSync(bundle, anAllSync);
					}
				}
			});
		} else {
			finishSync(bundle, isAllSync);
			// A full sync requested while this one ran is started now with FULL_SYNC set.
			if (SyncManager.getInstance().isFullSyncPending()) {
				Bundle pendingSyncBundle = new Bundle();
				pendingSyncBundle.putBoolean("FULL_SYNC", true);
				SyncManager.getInstance().startSync(pendingSyncBundle);
			}
		}
	}

	/**
	 * Looks up the datum by row id in the list for its type; types without a case leave it null
	 * and end at the null check. Its pending mark is removed first so a successful push can clear
	 * its flags. After the push all types are pulled, and a failure is recorded in syncError and
	 * rethrown.
	 */
	private void syncSingleDatum(SyncDataType dataType, int id) throws StratusException {

		Datum updatedDatum = null;

		switch (dataType) {
		case GLUCOSE:
			updatedDatum = GlucoseList.newInstance().getGlucoseById(id);
			break;
		case CARB:
			updatedDatum = CarbsList.newInstance().getCarbById(id);
			break;
		case INSULIN:
			updatedDatum = InsulinList.newInstance().getInsulinById(id);
			break;
		case WEIGHT:
			updatedDatum = WeightList.newInstance().getWeightById(id);
			break;
		}

		if (updatedDatum == null) {
			Log.e("Nimbus", "Datum with id " + id + " failed lookup");
			return;
		}

		PendingChangeTracker.getInstance().removeGuid(updatedDatum.getGuid());

		try {
			if (updatedDatum.isDeleted()) {
				pushDeletedDatum(updatedDatum);
			} else if (!updatedDatum.isAdded()) {
				pushAddedDatum(updatedDatum);
			} else {
				pushUpdatedDatum(updatedDatum);
			}
			pullAllDatumTypes();
		} catch (StratusException stratusError) {
			Log.e("Nimbus", "Network Error Updating Datum: " + updatedDatum.getGuid(), stratusError);
			syncError.set(stratusError.getStratusErrorCode());
			throw stratusError;
		}

	}

	/**
	 * Merges cloud records into one type's local rows. Cloud records with an unknown GUID are
	 * inserted. For a known GUID, the local row is deleted or updated only when isIdentical
	 * returns true and the row has no unsynced edits or its GUID is pending, so unpushed local
	 * edits are not overwritten.
	 */
	private void mergeFromCloud(DatumList localDatums, DatumList cloudDatums) {
		List<Datum> cloudList = cloudDatums.getEntries();
		if (localDatums.getEntries().isEmpty()) {
			NimbusLog.log("Nimbus", "No local datums, adding all from stratus");
			addNewFromStratus(cloudDatums);
		} else {
			for (Datum cloudDatum : cloudList) {
				if (localDatums.getGuids().contains(cloudDatum.getGuid())) {
					// The index found in getGuids is used on getEntries, so both must share one
					// order.
					int index = localDatums.getGuids().indexOf(cloudDatum.getGuid());
					Datum localDatum = (Datum) localDatums.getEntries().get(index);
					if (cloudDatum.isIdentical(localDatum)) {
						if (cloudDatum.isDeleted() && (!localDatum.isModified() || PendingChangeTracker.getInstance().containsGuid(localDatum.getGuid()))) {
							NimbusLog.log("Nimbus", "Deleting stratus datum: " + cloudDatum.getGuid());
							localDatum.delete();
						} else if (!localDatum.isModified() || PendingChangeTracker.getInstance().containsGuid(localDatum.getGuid())){
							if (!Nimbus.isAnalyticsDisabled()) {
								NimbusLog.log("Nimbus", "Updating stratus datum: " + cloudDatum.getGuid());
							}
							updateLocalDatum(localDatum, cloudDatum);
						}
					}
				} else {
					NimbusLog.log("Nimbus", "Adding stratus datum: " + cloudDatum.getGuid());
					addDatumToLocal(cloudDatum);
				}
			}
		}
	}

	/**
	 * Queues one task per datum and returns without waiting; syncOneList polls ThreadedSyncManager
	 * until the tasks finish. Deleted, never-added and modified datums become a DELETE, a POST and
	 * a PUT. An error is stored in syncError while the other tasks keep running.
	 */
	private void pushUnsynced(DatumList localDatums) throws StratusException {
		for (final Datum datum : (List<Datum>) localDatums.getEntries()) {
			ThreadedSyncManager.INSTANCE.execute(new SyncRunnable() {

				@Override
				public void run() {
					Thread.currentThread();
					try {
						if (datum.isDeleted()) {
							pushDeletedDatum(datum);
						} else if (!datum.isAdded()) {
							pushAddedDatum(datum);
						} else if (datum.isModified()) {
							pushUpdatedDatum(datum);
						}
					} catch (StratusException e) {
						syncError.set(e.getStratusErrorCode());
						Log.e("Nimbus", "Unhandled Networking Error during Push: ", e);
					}
				}
			});
		}
	}

	/**
	 * PUTs the stored profile and returns the server's user JSON. Failures are logged, stored in
	 * syncError and rethrown.
	 */
	private JsonObject updateUserProfile() throws StratusException {
		try {
			return getApi(false).updateUser(ProfileSettings.instance.toUserBody());
		} catch (StratusException se) {
			Analytics.logEvent("Network Error", "/user", "PUT", Integer.toString(se.getHttpStatusCode()), se.getStratusErrorCode().name());
			Log.e("Nimbus", "Error Updating User Profile", se);
			syncError.set(se.getStratusErrorCode());
			throw se;
		}
	}

	/**
	 * Pulls each type from the stored change sequence, rereading it before every list, and saves
	 * latestChangeSeq at the end. An error stops the loop before the sequence is saved.
	 */
	private void pullAllDatumTypes() throws StratusException {
		int i = 0;
		for (DatumList localDatums : localLists) {
			try {
				latestChangeSeq = ProfileSettings.instance.getChangeSeq();
				mergeFromCloud(localDatums.allUnmodified(), cloudLists.get(i).fromCloud(getContext(), latestChangeSeq));
			} catch (StratusException e) {
				Log.e("Nimbus", "Error During Sync", e);
				throw e;
			}
			i++;
		}
		ProfileSettings.instance.setChangeSeq(latestChangeSeq);
	}

	/**
	 * Pushes and then pulls each type, saves the new change sequence, then syncs the profile.
	 * Unsynced local profile changes are PUT; otherwise the server copy is fetched, and either
	 * response overwrites ProfileSettings. For example, with a stored sequence of 120 and
	 * isFirstTimeSync true, records are fetched from 0 and a highest seen sequence of 150 is
	 * saved; if none exceeds 120, 120 is saved again.
	 */
	private void performFullSync(boolean isFirstTimeSync) throws StratusException {
		JsonObject userJson = null;
		int i;
		try {
			PendingChangeTracker.getInstance().clearGuids();

			// a first-time sync fetches from the start, the stored sequence stays the baseline
			long sinceChangeSeq = ProfileSettings.instance.getChangeSeq();
			latestChangeSeq = sinceChangeSeq;
			if (isFirstTimeSync) {
				sinceChangeSeq = 0;
			}
			i = 0;
			for (DatumList localDatums : localLists) {
				syncOneList(localDatums, i, sinceChangeSeq);
				i++;
			}
			ProfileSettings.instance.setChangeSeq(latestChangeSeq);

			if (ProfileSettings.instance.hasUnsyncedProfileChanges()) {
				userJson = updateUserProfile();
			} else {
				userJson = getApi(false).getUser();
			}

			UserBody userBody = new Gson().fromJson(userJson, UserBody.class);
			ProfileSettings.instance.updateFromBody(userBody);
		} catch (StratusException e) {
			Log.e("Nimbus", "Error During Sync", e);
			syncError.set(e.getStratusErrorCode());
			throw e;
		}
	}

	private void syncConnectedPartners() throws StratusException {
		ConnectedPartner.syncConnectedPartners(getContext());
	}

	/**
	 * The parameter shadows the field and serves only as the fetch start point; merges still raise
	 * the field.
	 */
	private void syncOneList(DatumList localDatums, int i, long latestChangeSeq) throws StratusException {
		try {
			pushUnsynced(localDatums.allUnsynced());
			long count = 0;
			// Waits for the push tasks before fetching so the pull reflects them. It gives up
			// after 1001 polls of 300 ms, about five minutes.
			while (ThreadedSyncManager.INSTANCE.isBusy() && count <= 1000) {
				count++;
				Thread.sleep(300);
			}
			DatumList cloudDatums = cloudLists.get(i).fromCloud(getContext(), latestChangeSeq);
			mergeFromCloud(localDatums.allUnmodified(), cloudDatums);
		} catch (StratusException e) {
			Log.e("Nimbus", "Error During Sync", e);
			throw e;
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the share bindings, then the shared glucose records, then checks for unread
	 * notifications.
	 */
	private void syncSharing() throws StratusException {
		SharingManager.getInstance().updateShareBindingsFromCloud(getContext());
		SharedGlucose.syncAllSharedDatums(getContext());
		Nimbus.getInstance().checkUnreadNotifications(true);
	}

	/**
	 * Keeps the maximum: with 150 stored, 140 is ignored and 170 replaces it.
	 */
	private void updateLatestChangeSeq(long changeSeq) {
		if (changeSeq > latestChangeSeq) {
			latestChangeSeq = changeSeq;
		}
	}

	/**
	 * PUTs the datum's current body. The pending check mirrors pushAddedDatum, and
	 * handleUpdateError decides which errors are absorbed.
	 */
	private void pushUpdatedDatum(final Datum datum) throws StratusException {
		try {
			getApi(true).updateDatum(datum.getGuid(), datum.createDatumBody());
			if (PendingChangeTracker.getInstance().containsGuid(datum.getGuid())) {
				Log.w("Nimbus", "Datum has been changed locally while waiting for response");
			} else {
				datum.setAdded(true);
				datum.setModified(false);
				datum.commitToDatabase();
			}
		} catch (StratusException se) {
			Log.e("Nimbus", "Error Syncing Updated datum " + datum.getGuid(), se);
			if (!handleUpdateError(datum, se.getStratusErrorCode())) {
				throw se;
			}
		}
	}
}
