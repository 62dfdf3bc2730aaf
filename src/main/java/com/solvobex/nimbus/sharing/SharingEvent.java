package com.solvobex.nimbus.sharing;

import android.util.Log;

import app.database.NimbusDatabaseHelper;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.util.DateUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SharingEvent
{
	// Number of days after which an event expires
	private static final int DAYS_UNTIL_OLD = 6;

	// Schema columns
	private static final String COL_ID = "_id";
	/**
	 * Column names are used in queries below; renaming one changes the schema of existing
	 * databases.
	 */
	private static final String COL_SHARE_BINDING_GUID = "sharing_guid";
	private static final String COL_EVENT = "event";
	private static final String COL_FIRST_NAME = "first_name";
	private static final String COL_LAST_NAME = "last_name";
	private static final String COL_NEW_EVENT = "new_event";
	private static final String COL_TIMESTAMP = "timestamp";  // in epoch time

	public enum Event {
		/**
		 * The first argument is the id matched by getEventFromString; the second is the title
		 * shown for the event.
		 */
		STOPPED_WATCHING ("Stopped Watching", R.string.stopped_watching),
		STOPPED_SHARING ("Stopped Sharing", R.string.stopped_sharing),
		ACCEPTED_INVITE ("Accepted Invite", R.string.accepted_invite);

		final String mEventId;
		final int mTitleResId;
		Event(String eventId, int titleResId) {
			mEventId = eventId;
			mTitleResId = titleResId;
		}

		String getId() { return mEventId; }
		int getTitleResource() { return mTitleResId; }

		/**
		 * Converts an event id string into its Event. Unknown ids map to ACCEPTED_INVITE.
		 *
		 * @param event The event id to convert
		 * @return The Event matching this id
		 */
		static Event getEventFromString(String event) {
			if (STOPPED_SHARING.getId().equals(event)) {
				return STOPPED_SHARING;
			} else if (STOPPED_WATCHING.getId().equals(event)) {
				return STOPPED_WATCHING;
			}
			// Any unknown or null id falls back to ACCEPTED_INVITE rather than failing.
			return ACCEPTED_INVITE;
		}
	}

	@DatabaseField(columnName = COL_ID, generatedId = true)
	private int mOrmId;

	/**
	 * The sharing contact that initiated the event.
	 */
	@DatabaseField(columnName = COL_SHARE_BINDING_GUID)
	private String mSharingGuid;

	@DatabaseField(columnName = COL_EVENT)
	private Event mEventType;

	@DatabaseField(columnName = COL_NEW_EVENT)
	private boolean mIsNewEvent;

	@DatabaseField(columnName = COL_FIRST_NAME)
	private String mFirstName;

	@DatabaseField(columnName = COL_LAST_NAME)
	private String mLastName;

	@DatabaseField(columnName = COL_TIMESTAMP)
	private long mTimestamp;

	// Do not allow the creation of any SharingEvent by external classes.
	@SuppressWarnings("unused")
	private SharingEvent() {};

	/**
	 * Deletes all events in the local database.
	 */
	public static void deleteAllEvents() {
		List<SharingEvent> events = getSharingEvents();
		// Deletes one row at a time; an SQL failure part-way leaves the earlier rows already
		// deleted.
		if (events != null && !events.isEmpty()) {
			for (SharingEvent event : events) {
				try {
					NimbusDatabaseHelper.getInstance().getDao(SharingEvent.class).delete(event);
				}
				catch (SQLException exception) {
					throw new RuntimeException(exception);
				}
			}
		}
	}

	/**
	 * Gets all sharing events currently in the local databse.
	 *
	 * @return A list of all events that have happened
	 */
	public static List<SharingEvent> getSharingEvents() {
		List<SharingEvent> events;
		try {
			Dao<SharingEvent, Integer> sharingDao = NimbusDatabaseHelper.getInstance().getDao(SharingEvent.class);
			QueryBuilder<SharingEvent, Integer> bindingQueryBuilder = sharingDao.queryBuilder();
			bindingQueryBuilder.reset();
			// Sorted by first name ascending, not by time; callers needing time order use
			// TimestampDescendingComparator.
			bindingQueryBuilder.orderBy(SharingEvent.COL_FIRST_NAME, true);
			PreparedQuery<SharingEvent> pQuery;
			pQuery = bindingQueryBuilder.prepare();
			events = sharingDao.query(pQuery);
			// Never returns null: a null query result or an SQL error both yield an empty list.
			if (events == null) {
				events = new ArrayList<SharingEvent>();
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			Log.e(SharingEvent.class.getName(), " SQL Exception initializing Dao instance", e);
			// Return an empty list on failure
			events = new ArrayList<SharingEvent>();
		}
		return events;
	}

	/**
	 * Determines if there are any accepted invitations that have not yet been shown to the user
	 * in a notification.
	 *
	 * @return True if there is at least one event to show to the user
	 */
	public static boolean hasNewEventsForNotification() {
		try {
			Dao<SharingEvent, Integer> sharingDao = NimbusDatabaseHelper.getInstance().getDao(SharingEvent.class);
			QueryBuilder<SharingEvent, Integer> builder = sharingDao.queryBuilder();
			builder.reset();
			// Only events that are both unseen and of type ACCEPTED_INVITE count; other unseen
			// events never trigger this.
			builder.where().eq(COL_NEW_EVENT, Boolean.TRUE).and().eq(COL_EVENT, Event.ACCEPTED_INVITE);
			PreparedQuery<SharingEvent> pQuery = builder.prepare();
			List<SharingEvent> events = sharingDao.query(pQuery);

			return !events.isEmpty();
		}
		catch (SQLException e) {
			e.printStackTrace();
			Log.e(SharingEvent.class.getName(), " SQL Exception getting events from DB", e);
			// A database error is reported as "nothing new", so no notification is shown.
			return false;
		}
	}

	/**
	 * A convenience constructor that allows other classes to instantiate new events with none of the
	 * DB bindings.
	 */
	public SharingEvent(String sharingGuid, Event event, boolean newEvent, String firstName,
	                    String lastName, long timestamp) {
		mSharingGuid = sharingGuid;
		mEventType = event;
		mIsNewEvent = newEvent;
		mFirstName = firstName;
		mLastName = lastName;
		mTimestamp = timestamp;
	}

	/**
	 * Writes these event values to the local database.
	 */
	public void commitToDatabase() {
		try {
			Dao<SharingEvent, Integer> sharingEventDao = NimbusDatabaseHelper.getInstance().getDao(SharingEvent.class);
			// createOrUpdate inserts when the generated id is still 0 and updates the existing row
			// otherwise.
			sharingEventDao.createOrUpdate(this);
		}
		catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Deletes this object from the database.
	 */
	public void deleteFromDatabase() {
		try {
			Dao<SharingEvent, Integer> sharingEventDao = NimbusDatabaseHelper.getInstance().getDao(SharingEvent.class);
			sharingEventDao.delete(this);
		}
		catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * @return The type of event that occurred.
	 */
	public Event getEvent() { return mEventType; }

	/**
	 * @return The first or given name of the "actor"
	 */
	public String getFirstName()
	{
		return mFirstName;
	}

	/**
	 * @return The passed in first name and last name combined with a single whitespace
	 */
	public String getFullName()
	{
		// Null parts are written as "null", e.g. first "Ann" with no last name gives "Ann null".
		return mFirstName + " " + mLastName;
	}

	/**
	 * @return The GUID of the associated sharing contact
	 */
	public String getGuid() {
		return mSharingGuid;
	}

	/**
	 * @return The last name or surname of the "actor"
	 */
	public String getLastName()
	{
		return mLastName;
	}

	/**
	 * @return A timestamp at which the event was created
	 */
	public long getTimestamp()
	{
		return mTimestamp;
	}

	/**
	 * Determines if this event is old enough that it should no longer be shown in the inbox.
	 *
	 * @return True if the event is older than the expiry date
	 */
	public boolean hasExpired()
	{
		Calendar cal = Calendar.getInstance();
		DateUtils.toStartOfDay(cal);
		// Six days is 518,400,000 ms, which fits in an int; the cutoff is midnight six days before
		// today, e.g. on the 10th any event before the 4th at 00:00 has expired.
		cal.add(Calendar.MILLISECOND, -(int) TimeUnit.DAYS.toMillis(DAYS_UNTIL_OLD));

		return mTimestamp < cal.getTimeInMillis();
	}

	/**
	 * @return If this event is new and hasn't been read
	 */
	public boolean isNew()
	{
		return mIsNewEvent;
	}

	/**
	 * Prevents the notification of showing this event twice.
	 */
	public void markAsSeen() {
		mIsNewEvent = false;
		// Persists straight away so a later notification check does not see this event as new.
		commitToDatabase();
	}
}
