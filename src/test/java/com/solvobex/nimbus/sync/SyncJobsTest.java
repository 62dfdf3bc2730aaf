/*
 * Syncs glucose entries between the phone and the server that AndroidHost starts. Sign-in performs
 * the requested first sync and builds a second API client from the same auth token, which reads
 * and writes the server directly as another phone would. Each test changes entries on one side,
 * runs the sync adapter through AndroidHost's performSync or performRequestedSync, then compares
 * GlucoseList on the phone with what the server holds. The server is stopped after every test.
 */
package com.solvobex.nimbus.sync;

import static com.solvobex.nimbus.authentication.AndroidHost.*;
import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvobex.nimbus.authentication.AndroidHost;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.ShadowSyncHost;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.host.StratusServer;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.timeline.SyncMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/** Cloud sync of entries, run by the declared sync adapter against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncHost.class)
public class SyncJobsTest {

    private Account account;
    private API otherPhone;

    @Before
    public void signIn() throws Exception {
        AndroidHost.start();
        account = AndroidHost.signIn("sy@example.com", "syncpass1");
        // Runs the sync requested by signing in, so each test starts from a synced account.
        performRequestedSync(account);
        otherPhone = ApiClients.createApi(AccountManager.get(Nimbus.getInstance()).peekAuthToken(account, "AuthToken"), true);
    }

    @After
    public void stopServer() {
        StratusServer.stop();
    }

    private static Glucose glucose(float value, long minutesAgo) {
        // 60000 ms per minute; minutesAgo 3000 puts the reading 50 hours back.
        return new Glucose(value, System.currentTimeMillis() - minutesAgo * 60000, TimeZone.getDefault().getID(),
                MealPeriod.NO_TAG, "", "", false);
    }

    private JsonObject held(String guid) throws Exception {
        // Scans the first 1000 glucose records on the server; the result is null when the guid
        // isn't among them.
        for (Object record : otherPhone.getDatum("glucose", 0, 1000)) {
            if (((JsonObject) record).get("guid").getAsString().equals(guid)) {
                return (JsonObject) record;
            }
        }
        return null;
    }

    private static List<Glucose> onPhone() {
        // Deleted entries are left out.
        return GlucoseList.newInstance().nonDeleted().getEntries();
    }

    private static Bundle syncExtras(boolean full) {
        Bundle bundle = new Bundle();
        // Read by the sync to choose a full sync over an incremental one.
        bundle.putBoolean("FULL_SYNC", full);
        return bundle;
    }

    @Test
    public void entriesMadeOnThePhoneReachTheServer() throws Exception {
        Glucose entry = glucose(123, 5);
        entry.saveNewAndSyncChanges();
        performRequestedSync(account);
        assertEquals(123, held(entry.getGuid()).get("value").getAsFloat(), 0.01);

        // Reloaded from the phone so the edit starts from the stored entry.
        entry = onPhone().get(0);
        entry.setValue(150);
        entry.updateAndSyncChanges();
        performRequestedSync(account);
        assertEquals(150, held(entry.getGuid()).get("value").getAsFloat(), 0.01);

        entry.markForDeletion();
        performRequestedSync(account);
        // The server keeps the record flagged as deleted, while the phone's non-deleted list
        // becomes empty.
        assertTrue(held(entry.getGuid()).get("deleted").getAsBoolean());
        assertTrue(onPhone().isEmpty());
    }

    @Test
    public void entriesTheServerHoldsComeDownPageByPage() throws Exception {
        for (int i = 0; i < 120; i++) {
            // Written straight to the server, so the phone only gets them by syncing; reading i
            // has value 100 + i and is i minutes old.
            otherPhone.createDatum(glucose(100 + i, i).createDatumBody());
        }
        AtomicInteger completions = new AtomicInteger();
        // A full sync finishes asynchronously, so completions are counted on the main looper and
        // waited for.
        SyncMessage.SyncComplete.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message message) {
                completions.incrementAndGet();
            }
        });
        performSync(account, syncExtras(true));
        waitFor(() -> completions.get() > 0);
        assertEquals(120, onPhone().size());

        Glucose edited = onPhone().get(0);
        Glucose gone = onPhone().get(1);
        // moved two days back, so its day index changes too
        Glucose changed = glucose(222, 3000);
        // Same guid, so the server updates the existing record instead of adding one.
        changed.setGuid(edited.getGuid());
        otherPhone.updateDatum(edited.getGuid(), changed.createDatumBody());
        otherPhone.deleteDatum(gone.getGuid());
        performSync(account, syncExtras(false));

        // 120 entries minus the one deleted on the server.
        assertEquals(119, onPhone().size());
        // Looked up by local ID to show the existing row was updated, not replaced.
        Glucose stored = GlucoseList.newInstance().getGlucoseById(edited.getID());
        assertEquals(222, stored.getValue(), 0.01);
        // The day index must be recomputed from the new timestamp.
        assertEquals(Glucose.calculateDaysSinceRefDate(changed.getTimestamp()), stored.getDaysSinceRefDate());
    }

    @Test
    public void aFullSyncAskedForWhileOneRunsIsKeptForLater() throws Exception {
        SyncManager.getInstance().startSync(syncExtras(false));
        // Robolectric counts a requested sync as running until the host performs it
        waitFor(() -> requestedSync(account) != null);
        // Asked for while the first sync still counts as running, so it must be marked pending
        // instead of starting.
        SyncManager.getInstance().startSync(syncExtras(true));
        waitFor(() -> SyncManager.getInstance().isFullSyncPending());

        performRequestedSync(account);
        // Once the running sync is performed, the pending full sync must be requested and the
        // pending flag cleared.
        waitFor(() -> fullSync(requestedSync(account)) && !SyncManager.getInstance().isFullSyncPending());
    }
}
