/*
 * Runs the meter flows of the Home meter screen under Robolectric against StandInMeter, which the
 * SDK reaches as a paired glucose meter with a serial, a PIN and stored readings. setUp grants the
 * Bluetooth and location permissions, installs the meter, registers a receiver that collects the
 * sync-complete and new-reading broadcasts, pins the time zone and seeds two readings; tearDown
 * shuts clients, devices and the meter down and releases the database. Each test opens the screen,
 * pairs through addMeter, then lets fake time pass with run and runUntil before checking stored
 * readings, bond state and the collected broadcasts. Waits compare syncs() against a count read
 * before the meter is turned on, so an earlier sync cannot satisfy them.
 */
package com.solvobex.nimbus.home.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.database.NimbusDatabaseHelper;

import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.StandInMeter;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.comms.KronosSyncService;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.kronos.KronosSyncManager;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.kronos.MeterSyncAlert;
import com.solvobex.nimbus.kronos.WelcomeFragment;
import com.solvobex.nimbus.shared.Nimbus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The meter jobs from the meter screen, against the stand-in meter: add with the PIN, sync now,
 * auto-sync, forget, welcome screen and sync alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterScreenTest {

    /**
     * readings() and getMeterBySerialNumber look up by this serial, so they do not cover a meter
     * installed with a different one.
     */
    private static final String SERIAL = "DA1234567";
    /**
     * Typed into the pairing dialog by addMeter; wrongPinIsRefused types a different PIN.
     */
    private static final String PIN = "246810";

    private StandInMeter meter;
    private HomeActivity home;
    private MeterFragment screen;
    /**
     * 16:00 yesterday in the pinned zone, in milliseconds; every seeded reading time is an offset
     * from it.
     */
    private long now;
    /**
     * The sync broadcasts, as delivered on the main looper: the app sends them from the SDK's
     * thread, so the test doesn't walk Robolectric's list of sent broadcasts while it grows.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Registered in setUp; syncCompleteReceiverIsRegisteredNotExported skips this receiver by
     * identity to find the app's own registration.
     */
    private final BroadcastReceiver counter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Granted before any activity is built, so the permissions are already held when the
        // screen starts scanning and connecting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Replaced in welcomeScreenFollowsThePairingSync by a meter with a different serial, while
        // the readings seeded below stay on this one.
        meter = StandInMeter.install(SERIAL, PIN);
        IntentFilter filter = new IntentFilter(KronosSyncManager.ACTION_KRONOS_SYNC_COMPLETE);
        filter.addAction(KronosSyncManager.ACTION_NEW_METER_READING);
        // Registered not exported, as the app's own sync actions only need in-app delivery.
        RuntimeEnvironment.getApplication().registerReceiver(counter, filter, Context.RECEIVER_NOT_EXPORTED);
        // five hours east of UTC, where a meter's clock and readings show whether their times
        // are kept
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-5"));
        // 16:00 yesterday: the readings fall after lunch, away from the pre-breakfast period, in
        // which a reading without a meal context is taken as fasting
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Keeps the date and sets the time to 16:00:00, then zeroes the milliseconds; for example
        // if today is the 10th, now becomes 16:00:00.000 on the 9th, and the readings below fall
        // at 13:00 and 15:00.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 16, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        now = day.getTimeInMillis();
        // Reading ids 1 and 2, values 112 and 168; the ids let tests check the highest id the app
        // recorded.
        meter.addReading(1, now - TimeUnit.HOURS.toMillis(3), 112, 1);
        meter.addReading(2, now - TimeUnit.HOURS.toMillis(1), 168, 2);
    }

    @After
    public void tearDown() {
        // Clients and devices are shut before the meter is reset, and the main looper gets 100 ms
        // to run what the shutdown queued before the database is released.
        Nimbus.getInstance().shutdownClients();
        SolvoBexDevice.shutdownAll();
        StandInMeter.reset();
        run(100);
        NimbusDatabaseHelper.releaseInstance();
        // A null default makes TimeZone fall back to the system zone for the next test.
        TimeZone.setDefault(null);
    }

    @Test
    public void addsMeterWithItsPinAndBringsItsReadingsIn() {
        openMeterScreen();
        addMeter(PIN);

        assertEquals(BluetoothDevice.BOND_BONDED, meter.getBondState());
        assertEquals(1, Meter.getAllBondedMeters().size());
        // The list's adapter counts its footer, so footers are subtracted to count only meter
        // rows.
        assertEquals(1, meterList().getAdapter().getCount() - meterList().getFooterViewsCount());
        List<Glucose> readings = readings();
        assertEquals(2, readings.size());
        assertTrue(values(readings).contains(112f) && values(readings).contains(168f));
        for (Glucose glucose : readings) {
            // Exact timestamps show the +5 zone did not shift reading times on the way from meter
            // to store.
            assertEquals("stored at the time it was taken", glucose.getDisplayValue() == 112f ? now - TimeUnit.HOURS.toMillis(3)
                    : now - TimeUnit.HOURS.toMillis(1), glucose.getTimestamp());
        }
        assertEquals(87, readings.get(0).getMeterBatteryLevel());
        assertEquals(2, broadcasts(KronosSyncManager.ACTION_NEW_METER_READING).size());
        // Ids 1 and 2 were synced, so the highest id kept is 2; syncNowBringsOnlyTheNewReadings
        // relies on it rising to 3 and no further.
        assertEquals(2, Meter.getMeterBySerialNumber(SERIAL).getHighestMeterReadingId());
        assertNotNull("the meter's clock was set", meter.clock());
        assertEquals("1.04", Meter.getMeterBySerialNumber(SERIAL).getMeterFirmware());
    }

    @Test
    public void wrongPinIsRefused() {
        openMeterScreen();
        // A wrong PIN leaves the bond at BOND_NONE; addMeter's waits end on that state instead of
        // timing out.
        addMeter("111111");

        assertEquals(BluetoothDevice.BOND_NONE, meter.getBondState());
        assertTrue(Meter.getAllBondedMeters().isEmpty());
        assertTrue(readings().isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.bonding_failed), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void syncNowBringsOnlyTheNewReadings() {
        openMeterScreen();
        addMeter(PIN);
        // Reading 3 is added after the pairing sync, so only it is new at the next sync.
        meter.addReading(3, now, 140, 0);

        run(300);
        ListView list = meterList();
        // Tapping the meter row starts sync now; the count is read before the meter is turned on
        // so the wait needs a new completion.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(500);
        int before = syncs();
        meter.turnOn();
        runUntil(() -> syncs() > before);

        List<Glucose> readings = readings();
        assertEquals(3, readings.size());
        assertTrue(values(readings).contains(140f));
        // Two broadcasts from the pairing sync plus one for reading 3 make 3, showing readings 1
        // and 2 were not sent again.
        assertEquals(3, broadcasts(KronosSyncManager.ACTION_NEW_METER_READING).size());
        assertEquals(3, Meter.getMeterBySerialNumber(SERIAL).getHighestMeterReadingId());
    }

    @Test
    public void autoSyncRunsAgainAfterEachDisconnect() {
        openMeterScreen();
        addMeter(PIN);
        // as after a restart: no clients until the sync service that Home starts comes up
        Nimbus.getInstance().shutdownClients();
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(KronosSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KronosSyncService.class, started).create();
        assertTrue(Nimbus.getInstance().hasClient(meter.address));

        // Reading 3, one minute before now.
        meter.addReading(3, now - 60000, 140, 0);
        int first = syncs();
        meter.turnOn();
        runUntil(() -> syncs() > first);
        assertEquals(3, readings().size());
        // The meter drops the connection after its session, so the second sync below needs
        // auto-sync to reconnect on its own.
        assertFalse("the meter ended the session", meter.isConnected());

        meter.addReading(4, now, 95, 3);
        // Waits for the client to come back before turning the meter on a second time.
        runUntil(() -> Nimbus.getInstance().hasClient(meter.address));
        int second = syncs();
        meter.turnOn();
        runUntil(() -> syncs() > second);
        List<Glucose> readings = readings();
        assertEquals(4, readings.size());
        for (Glucose glucose : readings) {
            // All four readings fall at or after 13:00, outside the pre-breakfast period, so only
            // reading 4 with value 95 comes out fasting.
            assertEquals("only the reading sent as fasting is", glucose.getDisplayValue() == 95f, glucose.isFasting());
        }
    }

    @Test
    public void forgottenMeterLeavesTheListAndStopsSyncing() {
        openMeterScreen();
        addMeter(PIN);
        run(300);

        ListView list = meterList();
        View row = list.getChildAt(0);
        // The left swipe reveals the row's menu; its second item is clicked, then the confirmation
        // dialog's positive button.
        swipeLeft(list, row);
        ((LinearLayout) ((com.solvobex.nimbus.shared.widgets.swipemenulistview.SwipeMenuLayout) row)
                .getMenuView()).getChildAt(1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second of fake time for the unbond and the list refresh to finish.
        run(1000);

        assertTrue(Meter.getAllBondedMeters().isEmpty());
        assertEquals(0, meterList().getAdapter().getCount() - meterList().getFooterViewsCount());
        assertEquals(BluetoothDevice.BOND_NONE, meter.getBondState());
        assertFalse(Nimbus.getInstance().hasClient(meter.address));

        meter.addReading(3, now, 140, 0);
        meter.turnOn();
        // Fifteen seconds with the meter on and readable; the count staying at 2 and no connection
        // show no client picked the forgotten meter up.
        run(15000);
        assertEquals(2, readings().size());
        assertFalse(meter.isConnected());
    }

    @Test
    public void welcomeScreenFollowsThePairingSync() {
        // The serial decides which branding the welcome screen uses, checked by the message, title
        // colour and image below.
        meter = StandInMeter.install("PR8823461", PIN); // its serial makes it a Riverstore meter
        openMeterScreen();
        addMeter(PIN);

        AlertDialog success = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.success), shadowOf(success).getTitle().toString());
        // The welcome screen is only looked for after the success dialog is confirmed.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);

        WelcomeFragment welcome = (WelcomeFragment) screen.getChildFragmentManager()
                .findFragmentByTag(WelcomeFragment.class.getName());
        assertNotNull(welcome);
        assertEquals(home.getString(R.string.new_meter_welcome_message, home.getString(R.string.amazon_meter_name)),
                ((TextView) welcome.getView().findViewById(R.id.txt_welcome_message)).getText().toString());
        assertEquals(home.getColor(R.color.amazon_orange),
                ((TextView) welcome.getView().findViewById(R.id.txt_welcome_title)).getCurrentTextColor());
        // getCreatedFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.meter_welcome_screen_amazon_choice,
                shadowOf(((ImageView) welcome.getView().findViewById(R.id.img_meter)).getDrawable()).getCreatedFromResId());

        welcome.getView().findViewById(R.id.btn_continue).performClick();
        run(500);
        assertNull(screen.getChildFragmentManager().findFragmentByTag(WelcomeFragment.class.getName()));
    }

    @Test
    public void hiLoAndControlReadingsAreStoredAsTheMeterFlagsThem() {
        // Readings 3 and 4 carry bits 5 and 6 in the last argument; the assertions expect them
        // stored as 650 and 10 rather than 600 and 20, and reading 5, with 10 in the fifth
        // argument, stored as a control.
        meter.addReading(3, now - 3000, 600, 0, 1, 1 << 5);
        meter.addReading(4, now - 2000, 20, 0, 1, 1 << 6);
        meter.addReading(5, now - 1000, 130, 0, 10, 0);
        openMeterScreen();
        addMeter(PIN);

        Map<String, Glucose> rows = new HashMap<>();
        for (Glucose glucose : readings()) {
            // Keyed by meter reading id, so 5 keys show each of the five readings was stored once.
            rows.put(glucose.getMeterReadingID(), glucose);
        }
        assertEquals(5, rows.size());
        assertEquals(650f, rows.get("3").getDisplayValue(), 0);
        assertEquals(10f, rows.get("4").getDisplayValue(), 0);
        assertFalse(rows.get("3").isMeterError() || rows.get("4").isMeterError());
        // getIsControl returns a string, so the expected values are the strings "true" and
        // "false".
        assertEquals("false", rows.get("4").getIsControl());
        assertEquals("true", rows.get("5").getIsControl());
    }

    @Test
    public void syncAlertTellsWhatFailedAndTheRestStillSyncs() {
        // One characteristic is made unreadable; the single sync-complete broadcast must carry
        // BATTERY_READING_ERROR while both seeded readings are still stored.
        meter.makeUnreadable(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        openMeterScreen();
        addMeter(PIN);

        List<Intent> complete = broadcasts(KronosSyncManager.ACTION_KRONOS_SYNC_COMPLETE);
        assertEquals(1, complete.size());
        assertEquals(MeterSyncAlert.BATTERY_READING_ERROR, complete.get(0).getSerializableExtra(MeterSyncAlert.KEY_METER_SYNC_ERROR));
        assertEquals(2, readings().size());
    }

    @Test
    public void syncCompleteReceiverIsRegisteredNotExported() {
        openMeterScreen();
        // Left at -1 if no receiver matches; -1 masked with both export flags keeps both bits, so
        // the assertion also fails when the app registered nothing.
        int flags = -1;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver != counter
                    && receiver.intentFilter.hasAction(KronosSyncManager.ACTION_KRONOS_SYNC_COMPLETE)) {
                // If several app receivers match, the last one seen decides.
                flags = receiver.flags;
            }
        }
        // An app-only action registered without a flag throws SecurityException on Android 14.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & (Context.RECEIVER_NOT_EXPORTED | Context.RECEIVER_EXPORTED));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void openMeterScreen() {
        // setup() takes HomeActivity through create, start and resume before the meter screen is
        // launched.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.launchMeterScreen();
        run(500);
        screen = (MeterFragment) home.getSupportFragmentManager().findFragmentByTag(MeterFragment.TAG);
        assertNotNull(screen);
    }

    /** "+", the meter shows up in the scan, tap it, type the PIN, pair; then the first sync runs. */
    private void addMeter(String pin) {
        // Each step gets fake time before the next, since the add screen, the scan rows and the
        // PIN dialog appear only after main-looper work runs.
        run(300);
        screen.getView().findViewById(R.id.btn_add_new_meter).performClick();
        run(500);
        AddMeterFragment add = (AddMeterFragment) screen.getChildFragmentManager().findFragmentByTag(AddMeterFragment.TAG);
        assertNotNull(add);
        meter.advertise();
        // The meter advertises twice; the one-row assertion below shows repeated advertisements do
        // not add duplicate rows.
        meter.advertise();
        run(100);
        LinearLayout found = add.getView().findViewById(R.id.add_meter_list);
        assertEquals("one row per meter", 1, found.getChildCount());
        found.getChildAt(0).performClick();
        run(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // Ends on the first sync or on a refused bond, so a wrong PIN finishes here without
        // running out the two-minute limit.
        runUntil(() -> syncs() >= 1 || meter.getBondState() == BluetoothDevice.BOND_NONE);
        // after the pairing sync the meter screen restarts auto-sync
        runUntil(() -> meter.getBondState() == BluetoothDevice.BOND_NONE || Nimbus.getInstance().hasClient(meter.address));
        run(300);
    }

    private void swipeLeft(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Presses at the row's vertical middle 10 px inside the right edge and drags to the middle
        // of the list over 100 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list.getWidth() / 2f, y, 0));
    }

    private ListView meterList() {
        return screen.getView().findViewById(R.id.meterlistview);
    }

    private List<Glucose> readings() {
        // Reads the store afresh on each call, so results reflect syncs that ran since the last
        // call.
        return GlucoseList.newInstance().allGlucoseMeterReadings(SERIAL).getEntries();
    }

    private static List<Float> values(List<Glucose> readings) {
        List<Float> values = new ArrayList<>();
        for (Glucose glucose : readings) {
            values.add(glucose.getDisplayValue());
        }
        return values;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // received is only added to from the main looper, so it does not change while this loop
        // walks it.
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private int syncs() {
        return broadcasts(KronosSyncManager.ACTION_KRONOS_SYNC_COMPLETE).size();
    }

    /** Lets time pass until done holds (at most two minutes of the fake clock). */
    static void runUntil(BooleanSupplier done) {
        // At most 2400 steps of 50 ms; the assertion after the loop fails the test when the limit
        // passes without done holding.
        for (long t = 0; t < 120000 && !done.getAsBoolean(); t += 50) {
            run(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Lets the given time pass on the fake clock, in small steps, giving the SDK's own threads a
     * moment of real time to handle what came due.
     */
    static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            // idleFor advances the fake clock and runs main-looper tasks that fall due within the
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                // Three real milliseconds let the SDK's threads post their results before the next
                // step; millis of 100 gives two steps.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Drains anything the last step left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
