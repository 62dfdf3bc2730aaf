package com.solvobex.ambtsdk.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.solvobex.ambtsdk.lib.SolvoBexDeviceIdentity.NotSolvoBexDeviceException;
import com.solvobex.ambtsdk.lib.GattNotifyRequest.GattNotifyListener;
import com.solvobex.ambtsdk.lib.GattReadRequest.GattReadListener;
import com.solvobex.ambtsdk.lib.GattRequest.GattRequestListener;
import com.solvobex.ambtsdk.lib.IsensDeviceIdentity.NotIsensDeviceException;
import com.solvobex.ambtsdk.lib.GattWriteRequest.Listener;
import com.solvobex.ambtsdk.lib.callbacks.SolvoBexTimeListener;
import com.solvobex.ambtsdk.lib.callbacks.AuthorizationListener;
import com.solvobex.ambtsdk.lib.callbacks.BatteryStatusListener;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionEstablishedListener;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionStateListener;
import com.solvobex.ambtsdk.lib.callbacks.DeviceInformationListener;
import com.solvobex.ambtsdk.lib.callbacks.GenericAccessListener;
import com.solvobex.ambtsdk.lib.callbacks.GlucoseMeasurementListener;
import com.solvobex.ambtsdk.lib.callbacks.LeScanListener;
import com.solvobex.ambtsdk.lib.callbacks.RecordsListener;
import com.solvobex.ambtsdk.lib.callbacks.ResultListener;
import com.solvobex.ambtsdk.lib.callbacks.SettingsListener;
import com.solvobex.ambtsdk.lib.callbacks.BondingListener;
import com.solvobex.ambtsdk.lib.callbacks.SyncListener;
import com.solvobex.ambtsdk.lib.model.DeviceInformation;
import com.solvobex.ambtsdk.lib.model.FeatureSupport;
import com.solvobex.ambtsdk.lib.model.GlucoseReading;
import com.solvobex.ambtsdk.lib.model.MealContextRecord;
import com.solvobex.ambtsdk.lib.model.MeasurementException;
import com.solvobex.ambtsdk.lib.model.RecordListener;
import com.solvobex.ambtsdk.lib.model.RecordParser;
import com.solvobex.ambtsdk.lib.model.CommandParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class GlucoseMeterClient {
	/**
	 * Set first by shutdown and checked at the top of every request method, so a client being torn
	 * down queues no new GATT work and answers -2 instead.
	 */
	protected volatile boolean shuttingDown = false;
	/**
	 * Shared by all gated write paths. It is set true by any successful write response and by an
	 * authorization status read that grants access, and cleared by disconnect and just before a
	 * retry. Its value is handed to NotifyingTask.authorize, and it decides whether an error 8
	 * gets retried once.
	 */
	private volatile boolean authorized = false;
	private AtomicBoolean analyticsDisabled = new AtomicBoolean(false);

	/**
	 * Registry keyed by Bluetooth address, filled by obtainClient and trimmed by shutdown, so one
	 * address maps to one cached client until that client shuts down.
	 */
	protected static final HashMap<String, SolvoBexDevice> clients = new HashMap<String, SolvoBexDevice>();

	private AtomicReference<Object> pendingF;
	private AtomicReference<Object> pendingE;
	private AtomicReference<SolvoBexTimeListener> pendingD;
	private AtomicReference<Object> pendingB;
	/**
	 * Holds the caller of the single device name read in flight; genericAccessCallbacks empties it
	 * on both success and error.
	 */
	private AtomicReference<GenericAccessListener> deviceNameCallbackRef;
	/**
	 * Holds the caller of the device information request; it is released only when all requested
	 * characteristics have been accounted for in deviceInfoFlags.
	 */
	private AtomicReference<DeviceInformationListener> deviceInfoCallbackRef;
	/**
	 * Completion mask for readDeviceInformation: manufacturer 1, model 2, serial 4, firmware 16,
	 * hardware 32. Bit 8 is never set, so a finished request reads 1+2+4+16+32 = 55.
	 */
	private byte deviceInfoFlags = 0;

	// Device information
	private int counter = 0;
	/**
	 * Replaced at the start of each device information request and filled one field at a time as
	 * the reads come back.
	 */
	private DeviceInformation deviceInformation = new DeviceInformation();
    /**
     * Keeps the status of the most recent failed device information read. A later failure
     * overwrites an earlier one, and any nonzero value turns the final callback into an error.
     */
    private int deviceInfoError = 0;

	private AtomicReference<BatteryStatusListener> batteryCallbackRef;

	private AtomicReference<ConnectionEstablishedListener> connectionCallbackRef;

	/**
	 * Created in initialize and set to null by shutdown; isDeviceReady, isConnected, isConnecting,
	 * disconnect and setStateListener test it for null before use.
	 */
	protected BleConnection connection;
	protected String deviceAddress;

	private AtomicReference<GlucoseMeasurementListener> glucoseCallbackRef;
	/**
	 * Readings of the current transfer keyed by sequence number. A new empty array is made each
	 * time a glucose request runs, and a reading whose sequence is already present replaces the
	 * earlier one.
	 */
	private SparseArray<GlucoseReading> glucoseMeasurements;
	/**
	 * Created by enableGlucoseContext only when the meter has the context characteristic. While it
	 * is null, the context branch and the merge step both do nothing.
	 */
	private ArrayList<MealContextRecord> glucoseContexts;
	private ArrayList<RecordParser> cgmMeasurements;

	/**
	 * Error codes gathered during one transfer, where null means none so far. Each glucose request
	 * resets it to null, and addErrorCode creates it on first use.
	 */
	private ArrayList<Integer> errorCodes;
	private AtomicReference<RecordsListener> cgmCallbackRef;
	private AtomicReference<RecordsListener> racpCallbackRef;
	private AtomicReference<ResultListener> cgmSpecificOpsCallbackRef;
	private AtomicReference<Object> pendingI;
	private AtomicReference<AuthorizationListener> authorizationCallbackRef;

	/**
	 * Guarded by its own monitor in add, remove and the dispatch callback set up in initialize.
	 */
	private ArrayList<ConnectionStateListener> connectionStateListeners;

	/**
	 * Handed to RecordParser and CommandParser when CGM data is parsed; it is null when the client
	 * came from getClient.
	 */
	private FeatureSupport clientOptions;

	/**
	 * Wraps the device in the identity type that the scanner tries first. If that constructor
	 * rejects the device, the message is only logged and initialize does not run, so the
	 * connection and every callback slot stay null.
	 */
	protected GlucoseMeterClient(final Context context,
			final BluetoothDevice device, final boolean reconnect,
			final FeatureSupport featureSupport) {
		try {
			initialize(context, new SolvoBexDeviceIdentity(device), reconnect, featureSupport);
		} catch (final NotSolvoBexDeviceException e) {
			Log.i(GlucoseMeterClient.logTag, e.getMessage());
		}

	}

	/**
	 * Looks up or creates the client for the device's address, and applies the options either way,
	 * so a later call with other options replaces earlier ones. With no device, a fixed address is
	 * used only when a factory connection is installed. With neither, no client is made and null
	 * is returned. Example: two calls for the same device return the same cached object, and the
	 * second logs that an existing client is reused.
	 */
	private static SolvoBexDevice obtainClient(final Context context, final BluetoothDevice device,
			final boolean reconnect, final FeatureSupport options) {
		SolvoBexDevice client = null;
		String address = null;

		if (device != null) {
			address = device.getAddress();
		} else if (!hasNoFactory()) {
			address = "ca:5c:4d:e1:23:bb";
		}

		// A null or empty address skips both the lookup and the options call, leaving client null
		// for the log line below.
		if ((address != null) && !address.isEmpty()) {
			client = GlucoseMeterClient.clients.get(address);
			if (client == null) {
				// The new client is built with null options; setOptions just below supplies the
				// caller's value.
				client = new SolvoBexDevice(context, device, reconnect, null);
				GlucoseMeterClient.clients.put(address, client);
				Logger.log(GlucoseMeterClient.logTag, "New client for: " + address);
			} else {
				Logger.log(GlucoseMeterClient.logTag,
						"Using existing client for: " + address + " Shutdown: "
								+ client.shuttingDown);
			}
			client.setOptions(options);
		}
		if (client == null) {
			Logger.log(GlucoseMeterClient.logTag, "Client null after fetching");
		}
		return client;
	}

	/**
	 * Returns the first index at or after start whose byte is zero or negative as a signed byte,
	 * so bytes 0x80 and above also stop it. A return of 0 means nothing was found; it cannot clash
	 * with a real hit because callers always pass a start of 2 or more.
	 */
	private static int findNullIndex(final byte[] data, final int start) {
		for (int i = start; i < data.length; i++) {
			if (data[i] <= 0) {
				return i;
			}
		}

		return 0;
	}

	protected static SolvoBexDevice getClient(final Context context,
			final BluetoothDevice device, final boolean reconnect) {
		return obtainClient(context, device, reconnect, null);
	}

	protected static SolvoBexDevice getClientWithOptions(final Context context,
			final BluetoothDevice device, final boolean reconnect,
			final FeatureSupport options) {
		return obtainClient(context, device, reconnect, options);
	}

	/**
	 * Walks the advertising record as a chain of length, type, data structures, where the length
	 * byte counts the type byte plus the data. A shortened name (type 0x08) is kept but the walk
	 * goes on, while a complete name (type 0x09) ends it, so a complete name wins when both
	 * appear. Example: bytes 05 09 41 42 43 44 give length 5 and type 0x09 at index 1; no stop
	 * byte is found, so the end is 1+5 = 6 and the name is ABCD.
	 */
	private static String parseLocalName(final byte[] scanResult) {
		String localName = "Unknown";
		if ((scanResult != null) && (scanResult.length > 0)) {
			int i = 0;
			while (i < scanResult.length) {
				// Masking with 0xFF reads the length as unsigned, so lengths up to 255 are
				// handled.
				final int advDataLen = scanResult[i++] & 0xFF;

				// A zero length marks the padding after the last structure, so parsing stops
				// there.
				if (advDataLen == 0) {
					break;
				}

				if (i < scanResult.length) {
					final int advDataType = scanResult[i];

					// The bounds check skips a structure whose declared length runs past the
					// record, rather than copying bytes outside the array.
					if ((advDataType == 0x08) && ((i + advDataLen) <= scanResult.length)) {
						localName = new String(Arrays.copyOfRange(scanResult,
								i + 1, i + advDataLen));
					} else if ((advDataType == 0x09)	&& ((i + advDataLen) <= scanResult.length)) {
						// The complete name ends at the first zero or high byte found from the
						// name's start onward. If none is found, the structure's own length sets
						// the end, and trim then removes surrounding whitespace.
						final int nullIndex = findNullIndex(scanResult, i + 1);
						final int end;
						if (nullIndex != 0) {
							end = nullIndex;
						} else {
							end = i + advDataLen;
						}
						localName = new String(Arrays.copyOfRange(scanResult, i + 1, end)).trim();
						break;
					}
					// The index points at the type byte, and the length covers type plus data, so
					// this moves it to the next structure's length byte.
					i += advDataLen;
				}
			}
		}
		return localName;
	}

	/**
	 * Collects service UUIDs from structures of type 0x02, 0x06 and 0x07, reversing each data
	 * field because advertising data carries UUIDs least significant byte first. Fields for which
	 * DataUtils.toUuidString returns null are skipped. If ParcelUuid rejects any collected string,
	 * the whole method returns null rather than a partial array.
	 */
	private static ParcelUuid[] parseServiceUuids(final byte[] scanResult) {
		final ArrayList<String> serviceUuids = new ArrayList<String>();

		if ((scanResult != null) && (scanResult.length > 0)) {
			int i = 0;
			while (i < scanResult.length) {
				final int advDataLen = scanResult[i++] & 0xFF;

				if (advDataLen == 0) {
					break;
				}

				if (i < scanResult.length) {
					final int advDataType = scanResult[i];

					if (((advDataType == 0x02) || (advDataType == 0x07) || (advDataType == 0x06))
							&& ((i + advDataLen) <= scanResult.length)) {
						// Copies only the data bytes, from just after the type byte to the end of
						// this structure.
						final byte[] originalUuidBytes = Arrays.copyOfRange(scanResult, i + 1, i + advDataLen);
						final byte[] reversedUuidBytes = new byte[originalUuidBytes.length];
						final int startOffset = originalUuidBytes.length;
						// Reverses byte order. Example: a two-byte field 34 12 becomes 12 34
						// before it is turned into a string.
						for (int j = 0; j < (originalUuidBytes.length); j++) {
							reversedUuidBytes[j] = originalUuidBytes[startOffset - j - 1];
						}
						final String str = DataUtils.toUuidString(reversedUuidBytes);
						if (str != null) {
							serviceUuids.add(str);
						}
					}
					i += advDataLen;
				}
			}
		}
		// Sized to the accepted strings, so its length matches the number of structures that
		// produced a UUID.
		final ParcelUuid[] uuids = new ParcelUuid[serviceUuids.size()];
		for (int i = 0; i < serviceUuids.size(); i++) {
			ParcelUuid itemuuid = null;
			try {
				itemuuid = ParcelUuid.fromString(serviceUuids.get(i));
			} catch (final IllegalArgumentException iae) {
				return null;
			}
			if (itemuuid != null) {
				uuids[i] = itemuuid;
			}
		}
		return uuids;
	}

	/**
	 * Chooses where the connection comes from, creates the callback slots that every request
	 * method and listener relies on, and only then installs the state callback that forwards
	 * connection events.
	 */
	private void initialize(final Context context, final DeviceIdentity device,
			final boolean reconnect, final FeatureSupport options) {
		clientOptions = options;

		// With no factory connection installed, a new connection is built for this device;
		// otherwise each client initialized meanwhile shares the single connection held in
		// defaultFactory, and a null device address falls back to a fixed one.
		if (GlucoseMeterClient.hasNoFactory()) {
			connection = new ConnectionFactory().createConnection(context,
					device);
			deviceAddress = device.getAddress();
		} else {
			connection = GlucoseMeterClient.defaultFactory.get();
			deviceAddress = (device.getAddress() != null) ? device.getAddress()
					: "ca:5c:4d:e1:23:bb";
		}
		connection.setNotifications(reconnect);

		deviceInfoCallbackRef = new AtomicReference<DeviceInformationListener>();
		glucoseCallbackRef = new AtomicReference<GlucoseMeasurementListener>();
		pendingI = new AtomicReference<Object>();

		batteryCallbackRef = new AtomicReference<BatteryStatusListener>();

		settingsCallbackRef = new AtomicReference<SettingsListener>();
		pendingB = new AtomicReference<Object>();

		pendingD = new AtomicReference<SolvoBexTimeListener>();
		updateTimeCallbackRef = new AtomicReference<SolvoBexTimeListener>();
		pendingE = new AtomicReference<Object>();
		authorizationCallbackRef = new AtomicReference<AuthorizationListener>();
		deviceNameCallbackRef = new AtomicReference<GenericAccessListener>();
		connectionCallbackRef = new AtomicReference<ConnectionEstablishedListener>();
		pendingF = new AtomicReference<Object>();

		cgmCallbackRef = new AtomicReference<RecordsListener>();
		racpCallbackRef = new AtomicReference<RecordsListener>();
		pendingH = new AtomicReference<Object>();
		pendingJ = new AtomicReference<Object>();
		cgmSpecificOpsCallbackRef = new AtomicReference<ResultListener>();
		pendingK = new AtomicReference<Object>();
		new AtomicReference<Object>();

		connectionStateListeners = new ArrayList<ConnectionStateListener>();
		pendingG = new AtomicReference<Object>();
		pendingA = new AtomicReference<Object>();
		pendingN = new AtomicReference<Object>();
		pendingM = new AtomicReference<Object>();
		pendingL = new AtomicReference<Object>();
		pendingP = new AtomicReference<Object>();
		pendingO = new AtomicReference<Object>();
		pendingQ = new AtomicReference<Object>();

		// Forwards every connection state change, after translating its code, to a snapshot of the
		// registered listeners.
		connection.setCallback(new ConnectionStateListener() {

			@Override
			public void onConnectionStateChange(int newState, final int status,
					final String detail) {
				// The lock is the same list that add and remove synchronize on, so other threads
				// cannot change the listeners while events are delivered. A listener may remove
				// itself from its callback, so the events go to a copy of the list.
				synchronized (connectionStateListeners) {
					// With no listeners registered, the event is dropped without being translated.
					if ((connectionStateListeners != null) && (connectionStateListeners.size() > 0)) {
						// Translate the connection's state codes into the client's state codes
						switch (newState) {
						case 1:
							newState = 100;
							break;
						case 2:
							newState = 0;
							break;
						case 3:
							newState = 101;
							break;
						default:
							newState = 1;
							break;
						}
						for (final ConnectionStateListener l : new ArrayList<ConnectionStateListener>(connectionStateListeners)) {
							l.onConnectionStateChange(newState, status, detail);
						}
					}
				}
			}
		});
	}

	/**
	 * True when no factory connection exists, whether because the reference itself is null or
	 * because it holds null.
	 */
	private static boolean hasNoFactory() {
		return (GlucoseMeterClient.defaultFactory == null)
				|| (GlucoseMeterClient.defaultFactory.get() == null);
	}

	/**
	 * Copies the registry's values first, so the map can change while clients shut down without
	 * disturbing the loop.
	 */
	public static void shutdownAll() {
		final ArrayList<SolvoBexDevice> allClients = new ArrayList<SolvoBexDevice>(clients.values());
		for (final SolvoBexDevice client : allClients) {
			client.shutdown();
		}
	}

	/**
	 * Picks the scanner each time: the override's current value if an override reference exists,
	 * otherwise the scanner already active, and otherwise the default. The scan is limited to the
	 * glucose service. The result is whatever shouldAccept returns, which for the default scanner
	 * is the outcome of starting the LE scan.
	 */
	public static boolean startScan(final LeScanListener scanner) {
		if (GlucoseMeterClient.activeScanner == null) {
			GlucoseMeterClient.activeScanner = new AtomicReference<ConnectionListener>();
		}
		if (GlucoseMeterClient.overrideScanner != null) {
			GlucoseMeterClient.activeScanner.set(GlucoseMeterClient.overrideScanner.get());
		}
		if (GlucoseMeterClient.activeScanner.get() == null) {
			GlucoseMeterClient.activeScanner.set(GlucoseMeterClient.defaultScanner);
		}
		return GlucoseMeterClient.activeScanner.get().shouldAccept(scanner,
				new UUID[] { BleUuids.GLUCOSE_SERVICE });
	}

	/**
	 * Does nothing before the first startScan, because the active reference is created there.
	 */
	public static void stopScan() {
		if (GlucoseMeterClient.activeScanner != null) {
			GlucoseMeterClient.activeScanner.get().onReady();
		}
	}

	/**
	 * Subscribes to context notifications only when the characteristic exists, and first makes a
	 * fresh list so that contexts from an earlier transfer are not merged into this one.
	 */
	private void enableGlucoseContext(final GattNotifyListener notificationListener) {
		if (connection.hasCharacteristic(BleUuids.GLUCOSE_SERVICE,
				BleUuids.GLUCOSE_MEASUREMENT_CONTEXT)) {
			Logger.log(GlucoseMeterClient.logTag, "Glucose Context is supported");
			glucoseContexts = new ArrayList<MealContextRecord>();
			final GattNotifyRequest contextRequest = new GattNotifyRequest(
					BleUuids.GLUCOSE_SERVICE,
					BleUuids.GLUCOSE_MEASUREMENT_CONTEXT, true, false,
					notificationListener);
			connection.readAttribute(contextRequest);
		} else {
			Logger.log(GlucoseMeterClient.logTag, "Glucose Context is NOT supported");
		}
	}

	private AtomicReference<SolvoBexTimeListener> updateTimeCallbackRef;

	/**
	 * Writes connection.readValue() to the authorization control point. Returns 8 when the meter
	 * lacks the authorization service, -1 when the authorization slot is already taken, -2 while
	 * shutting down and 0 once queued; the outcome arrives through authorizationWriteCallbacks.
	 */
	public int requestAuthorization(final AuthorizationListener callback) {
		int requestStatus = 0;
		if (shuttingDown) {
			requestStatus = -2;
		} else if (connection.hasService(BleUuids.AUTHORIZATION_SERVICE)) {
			// Only allow one request at a time.
			if (authorizationCallbackRef.compareAndSet(null, callback)) {
				final GattWriteRequest request = new GattWriteRequest(
						BleUuids.AUTHORIZATION_SERVICE,
						BleUuids.AUTHORIZATION_CONTROL, connection.readValue(),
						authorizationWriteCallbacks);
				// readAttribute is the single entry point used here to queue every request kind:
				// reads, writes, notify requests and plain requests alike.
				connection.readAttribute(request);
			} else {
				requestStatus = -1;
			}
		} else {
			// Insufficient authorization
			requestStatus = 8;
		}
		return requestStatus;
	}

	/**
	 * Clearing authorized means the next gated write is handed to NotifyingTask as not yet
	 * authorized.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.refreshServices();
		}
		authorized = false;
	}

	boolean supportsAuthorization() {
		return connection.hasService(BleUuids.AUTHORIZATION_SERVICE);
	}

	public void resetConnection() {
		connection.connect();
	}

	final void closeConnection() {
		connection.discoverServices();
	}

	/**
	 * Fetches every stored record. The listener holds the glucose slot until a RACP reply, a RACP
	 * parse failure or a write failure releases it, so a concurrent glucose request gets -1.
	 */
	public int getAllGlucoseMeasurements(final GlucoseMeasurementListener measurementListener) {
		Logger.log(GlucoseMeterClient.logTag, "getAllGlucoseMeasurements: ");
		int requestStatus;

		if (shuttingDown) {
			Logger.log(GlucoseMeterClient.logTag, "Client is shutting down.  Request not executed.");
			requestStatus = -2;
		} else if (glucoseCallbackRef.compareAndSet(null, measurementListener)) {
			requestStatus = 0;

			// The steps are wrapped so that they can either run at once or be deferred through
			// NotifyingTask.
			final Runnable executor = new Runnable() {

				@Override
				public void run() {
					// Resets the shared collections before subscribing, so readings and errors
					// from an earlier transfer do not leak into this one.
					glucoseMeasurements = new SparseArray<GlucoseReading>();
					errorCodes = null;
					// Configure RACP indications first.
					GattNotifyRequest caliRequest = new GattNotifyRequest(BleUuids.GLUCOSE_SERVICE,
							BleUuids.RECORD_ACCESS_CONTROL_POINT, true, true,
							glucoseNotificationCallbacks);
					// Subscriptions are queued before the RACP write below, so records the meter
					// streams in reply to the command arrive through the notification listener
					// rather than being missed.
					connection.readAttribute(caliRequest);

					// Configure Glucose notifications.
					final GattNotifyRequest request = new GattNotifyRequest(BleUuids.GLUCOSE_SERVICE,
							BleUuids.GLUCOSE_MEASUREMENT, true, false, glucoseNotificationCallbacks);
					connection.readAttribute(request);

					enableGlucoseContext(glucoseNotificationCallbacks);

					// Report all stored records
					final Command parser = new Command();
					// RACP op code 1 asks for stored records, and operator 1 selects all of them.
					parser.setOpCode((byte) 1);
					parser.setOperator((byte) 1);
					final GattWriteRequest request2 = new GattWriteRequest(
							BleUuids.GLUCOSE_SERVICE,
							BleUuids.RECORD_ACCESS_CONTROL_POINT,
							parser.toBytes(), glucoseWriteCallbacks);
					connection.readAttribute(request2);
				}
			};
			// When connection.readValue() returns a value, the steps go through NotifyingTask with
			// the current authorized flag, and its return value becomes the status. Otherwise they
			// run at once and the status stays 0.
			if (connection.readValue() != null) {
				requestStatus = new NotifyingTask(this, executor, glucoseWriteCallbacks).authorize(authorized);
			} else {
				executor.run();
			}
		}else{
			Logger.log(GlucoseMeterClient.logTag, "Glucose operation already in progress.");
			requestStatus = -1;
		}

		return requestStatus;
	}

	/**
	 * Reads the authorization status characteristic. It shares the authorization slot with
	 * requestAuthorization, so only one of the two can be in flight, and a successful reply sets
	 * authorized from bit 0 of the value.
	 */
	public int readAuthorization(final AuthorizationListener callback) {
		int requestStatus;

		if (shuttingDown) {
			requestStatus = -2;
		} else {
			if (authorizationCallbackRef.compareAndSet(null, callback)) {
				requestStatus = 0;
				final GattReadRequest request = new GattReadRequest(
						BleUuids.AUTHORIZATION_SERVICE,
						BleUuids.AUTHORIZATION_STATUS,
						authorizationCallbacks);
				connection.readAttribute(request);
			} else {
				requestStatus = -1;
			}
		}
		return requestStatus;
	}

	private AtomicReference<Object> pendingA;

	/**
	 * Reads the same status characteristic into the caller's own listener without claiming any
	 * slot. Calls are therefore never refused with -1, and the shared authorized flag is not
	 * updated.
	 */
	public int readCharacteristic(GattReadListener characteristicListener) {
		int requestStatus;

		if (shuttingDown) {
			requestStatus = -2;
		} else {
				requestStatus = 0;
				final GattReadRequest request = new GattReadRequest(
						BleUuids.AUTHORIZATION_SERVICE,
						BleUuids.AUTHORIZATION_STATUS,
						characteristicListener);
				connection.readAttribute(request);

		}
		return requestStatus;
	}

	/**
	 * The level comes back through batteryCallbacks, which releases the slot on success and on
	 * error alike.
	 */
	public int readBatteryLevel(final BatteryStatusListener statusListener) {
		int requestStatus;
		if (shuttingDown) {
			requestStatus = -2;
		} else if (batteryCallbackRef.compareAndSet(null, statusListener)) {
			requestStatus = 0;
			final GattReadRequest batteryRequest = new GattReadRequest(
					BleUuids.BATTERY_SERVICE, BleUuids.BATTERY_LEVEL,
					batteryCallbacks);
			connection.readAttribute(batteryRequest);
		} else {
			Logger.log(GlucoseMeterClient.logTag, "Battery request already in progress!");
			requestStatus = -1;
		}
		return requestStatus;
	}

	/**
	 * Get Bluetooth device address
	 *
	 * @return the device Bluetooth address
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * Read device information characteristics from the target device.
	 *
	 * @param deviceInfoCallback
	 *          The callback to be notified asynchronously on completion of the
	 *          request
	 * @return a negative status on failure, 0 otherwise
	 */
	protected int readDeviceInformation(
			final DeviceInformationListener deviceInfoCallback) {
		int requestStatus = 0;

		if (shuttingDown) {
			requestStatus = -2;
		} else if (deviceInfoCallbackRef.compareAndSet(null,
				deviceInfoCallback)) {
			// Resets the result object, the completion mask and the last error before queueing
			// reads, because deviceInfoCallbacks updates all three as replies come in.
			deviceInformation = new DeviceInformation();
			deviceInfoFlags = 0;
			deviceInfoError = 0;
			// The hardware revision is not requested; mark it as done
			deviceInfoFlags |= 32;
			// Four reads are queued, and the listener is called only after all four have come back
			// as values or errors, when the mask reaches 55.
			final GattReadRequest requestManu = new GattReadRequest(
					BleUuids.DEVICE_INFO_SERVICE, BleUuids.MANUFACTURER_NAME,
					deviceInfoCallbacks);
			connection.readAttribute(requestManu);

			final GattReadRequest requestModel = new GattReadRequest(
					BleUuids.DEVICE_INFO_SERVICE, BleUuids.MODEL_NUMBER,
					deviceInfoCallbacks);
			connection.readAttribute(requestModel);

			final GattReadRequest requestSerial = new GattReadRequest(
					BleUuids.DEVICE_INFO_SERVICE, BleUuids.SERIAL_NUMBER,
					deviceInfoCallbacks);
			connection.readAttribute(requestSerial);

			final GattReadRequest requestFirmVer = new GattReadRequest(
					BleUuids.DEVICE_INFO_SERVICE, BleUuids.FIRMWARE_REVISION,
					deviceInfoCallbacks);
			connection.readAttribute(requestFirmVer);

		} else {
			requestStatus = -1;
		}

		return requestStatus;
	}

	/**
	 * Read the Generic Access Service Device Name
	 *
	 * @param nameCallback
	 *          The callback to be notified asynchronously on completion of the
	 *          request
	 * @return a negative status on failure, 0 otherwise
	 */
	public int readDeviceName(final GenericAccessListener nameCallback) {
		int requestStatus = 0;

		if (shuttingDown) {
			requestStatus = -2;
		} else if (deviceNameCallbackRef.compareAndSet(null, nameCallback)) {
			// genericAccessCallbacks releases the name slot whether the read succeeds or fails.
			final GattReadRequest request = new GattReadRequest(
					BleUuids.GENERIC_ACCESS_SERVICE, BleUuids.DEVICE_NAME,
					genericAccessCallbacks);
			connection.readAttribute(request);
		} else {
			requestStatus = -1;
		}
		return requestStatus;
	}

	/**
	 * Same subscribe-then-write sequence as getAllGlucoseMeasurements, but the RACP command
	 * filters by sequence number, and the status starts at 0 before the gate decides it.
	 */
	public int getGlucoseMeasurementsStartingAt(final int sequenceNumber,
			final GlucoseMeasurementListener measurementListener) {
		Logger.log(GlucoseMeterClient.logTag, "getGlucoseMeasurementsStartingAt: " + sequenceNumber);
		int requestStatus = 0;
		if (shuttingDown) {
			requestStatus = -2;
		} else if (glucoseCallbackRef.compareAndSet(null, measurementListener)) {

			final Runnable executor = new Runnable() {

				@Override
				public void run() {
					glucoseMeasurements = new SparseArray<GlucoseReading>();
					errorCodes = null;
					// Configure RACP indications first.
					GattNotifyRequest caliRequest = new GattNotifyRequest(BleUuids.GLUCOSE_SERVICE,
							BleUuids.RECORD_ACCESS_CONTROL_POINT, true, true,
							glucoseNotificationCallbacks);
					connection.readAttribute(caliRequest);

					// Configure Glucose notifications.
					final GattNotifyRequest request = new GattNotifyRequest(BleUuids.GLUCOSE_SERVICE,
							BleUuids.GLUCOSE_MEASUREMENT, true, false,
							glucoseNotificationCallbacks);
					Logger.log(GlucoseMeterClient.logTag, "Sending notification request.");
					connection.readAttribute(request);

					enableGlucoseContext(glucoseNotificationCallbacks);

					// Report stored records with a sequence number >= sequenceNumber
					final Command parser = new Command();
					// Operator 3 with operand type 1 makes operand1 the lowest sequence number to
					// report. Example: a value of 40 asks for records 40, 41 and onward.
					parser.setOpCode((byte) 1);
					parser.setOperator((byte) 3);
					parser.setOperandType((byte) 1);
					parser.setOperand1(sequenceNumber);
					final GattWriteRequest request2 = new GattWriteRequest(
							BleUuids.GLUCOSE_SERVICE,
							BleUuids.RECORD_ACCESS_CONTROL_POINT,
							parser.toBytes(), glucoseWriteCallbacks);
					Logger.log(GlucoseMeterClient.logTag, "Sending RACP write request.");
					connection.readAttribute(request2);
				}
			};
			if (connection.readValue() != null) {
				requestStatus = new NotifyingTask(this, executor, glucoseWriteCallbacks).authorize(authorized);
			} else {
				executor.run();
			}
		}else{
			requestStatus = -1;
		}

		return requestStatus;
	}

	private AtomicReference<SettingsListener> settingsCallbackRef;

	/**
	 * Reads one settings characteristic: type 0 is trend, 1 signal quality and 4 context. Setting
	 * settings to null makes settingsCallbacks report the single value through onSettingsRead
	 * rather than waiting for all three flags.
	 */
	public int readSettings(final int type, final SettingsListener callback) {
		int requestStatus = 0;

		if (shuttingDown) {
			requestStatus = -2;
		} else if (settingsCallbackRef.compareAndSet(null, callback)) {
			settings = null;
			GattReadRequest request = null;
			switch (type) {
			case 0:
				request = new GattReadRequest(BleUuids.SETTINGS_SERVICE,
						BleUuids.CGM_TREND_SETTING, settingsCallbacks);
				break;
			case 1:
				request = new GattReadRequest(BleUuids.SETTINGS_SERVICE,
						BleUuids.SIGNAL_QUALITY_SETTING, settingsCallbacks);
				break;
			case 4:
				request = new GattReadRequest(BleUuids.SETTINGS_SERVICE,
						BleUuids.CONTEXT_SETTING, settingsCallbacks);
				break;
			default:
				// Any other type queues nothing and returns -6.
				requestStatus = -6;
				break;
			}
			if (request != null) {
				connection.readAttribute(request);
			}
		} else {
			requestStatus = -1;
		}

		return requestStatus;
	}

	public boolean isDeviceReady() {
		return (connection != null) && connection.isConnected();
	}

	/**
	 * Shares the object monitor with shutdown, so the connection cannot be set to null between the
	 * null check and the call; isConnecting below works the same way.
	 */
	public synchronized boolean isConnected() {
		return (connection != null) && connection.isReady();
	}

	public synchronized boolean isConnecting() {
		return (connection != null) && connection.isBusy();
	}

	/**
	 * Uses set rather than compareAndSet, so it replaces the listener even while requestConnection
	 * holds the slot, and the replacement receives the pending completion.
	 */
	public void setConnectionEstablishedListener(
			final ConnectionEstablishedListener connectionCallback) {
		Logger.log(GlucoseMeterClient.logTag, "Overriding connection established listener. Old one: "
				+ connectionCallbackRef.get());
		connectionCallbackRef.set(connectionCallback);
	}

	public void setRecordListener(final BondingListener recordListener) {
		connection.setStatusListener(recordListener);
	}

	/**
	 * Null listeners are ignored; the lock is the one held while events are dispatched.
	 */
	public void addConnectionStateListener(final ConnectionStateListener connectionStateListener) {
		if (connectionStateListener != null) {
			synchronized (connectionStateListeners) {
				connectionStateListeners.add(connectionStateListener);
			}
		}
	}

	public void setStateListener(final SyncListener listener) {
		if (connection != null) {
			connection.setWriteListener(listener);
		}
	}

	/**
	 * Queues a plain GattRequest whose completion tells the listener the connection is
	 * established; until then the slot refuses a second request with -1.
	 */
	public int requestConnection(
			final ConnectionEstablishedListener connectionListener) {
		int requestStatus;

		if (shuttingDown) {
			requestStatus = -2;
		} else {
			if (connectionCallbackRef
					.compareAndSet(null, connectionListener)) {
				requestStatus = 0;
				final GattRequest request = new GattRequest(
						connectionEstablishedCallback);
				connection.readAttribute(request);
			} else {
				requestStatus = -1;
			}
		}

		return requestStatus;
	}

	public void setAlias(final String alias) {
		connection.sendCommand(alias);
	}

	private AtomicReference<Object> pendingG;


	protected void setOptions(final FeatureSupport options) {
		clientOptions = options;
	}

	/**
	 * Only types 0 and 1 are writable, and only with values 0 or 1. Type 4 returns -5. A bad value
	 * or type returns -6. In both cases the slot is released.
	 */
	public int writeSettings(final int type, final byte value, final SettingsListener callback) {
		int requestStatus = 0;

		if (shuttingDown) {
			requestStatus = -2;
		} else if (settingsCallbackRef.compareAndSet(null, callback)) {
			settings = null;
			GattWriteRequest request = null;
			switch (type) {
			case 0:
				if ((value == 1) || (value == 0)) {
					request = new GattWriteRequest(
							BleUuids.SETTINGS_SERVICE,
							BleUuids.CGM_TREND_SETTING,
							new byte[] { value }, settingsWriteCallbacks);
				} else {
					requestStatus = -6;
				}
				break;
			case 1:
				if ((value == 0) || (value == 1)) {
					request = new GattWriteRequest(
							BleUuids.SETTINGS_SERVICE,
							BleUuids.SIGNAL_QUALITY_SETTING,
							new byte[] { value }, settingsWriteCallbacks);
				} else {
					requestStatus = -6;
				}
				break;
			case 4:
				requestStatus = -5;
				break;
			default:
				requestStatus = -6;
				break;
			}
			if (request != null) {
				// Copied into a final local because the anonymous Runnable can capture only
				// effectively final variables, and request is reassigned in the switch.
				final GattWriteRequest waitRequest = request;
				final Runnable executor = new Runnable() {

					@Override
					public void run() {
						connection.readAttribute(waitRequest);
					}
				};
				// Gated the same way as the glucose record requests: through NotifyingTask when
				// connection.readValue() returns a value, otherwise run at once.
				if (connection.readValue() != null) {
					requestStatus = new NotifyingTask(this, executor, settingsWriteCallbacks).authorize(authorized);
				} else {
					executor.run();
				}
			} else {
				settingsCallbackRef.set(null);
			}
		} else {
			requestStatus = -1;
		}

		return requestStatus;
	}

	/**
	 * Marks the client as shutting down before it leaves the registry and drops its connection, so
	 * request methods that race with it return -2. A later getClient for the same address then
	 * builds a new client.
	 */
	public synchronized void shutdown() {
		shuttingDown = true;
		GlucoseMeterClient.clients.remove(getDeviceAddress());
		if (connection != null) {
			connection.shutdown();
			connection = null;
		}
	}

	public void reconnect() {
		connection.disconnect();
	}

	public void removeConnectionStateListener(
			final ConnectionStateListener connectionStateListener) {
		if (connectionStateListener != null) {
			synchronized (connectionStateListeners) {
				connectionStateListeners.remove(connectionStateListener);
			}
		}
	}

	/**
	 * Writes the caller's bytes unchanged to the time update characteristic and gates the write
	 * like the other writes; timeUpdateWriteCallbacks releases the slot.
	 */
	public int writeTimeUpdate(final byte[] timeUpdateValue,
			final SolvoBexTimeListener callback) {
		int requestStatus = 0;

		if (shuttingDown) {
			requestStatus = -2;
		} else if (updateTimeCallbackRef.compareAndSet(null, callback)) {
			requestStatus = 0;
			final GattWriteRequest request = new GattWriteRequest(
					BleUuids.TIME_UPDATE_SERVICE,
					BleUuids.SOLVOBEX_TIME_UPDATE, timeUpdateValue,
					timeUpdateWriteCallbacks);
			final Runnable executor = new Runnable() {

				@Override
				public void run() {
					connection.readAttribute(request);
				}
			};
			if (connection.readValue() != null) {
				requestStatus = new NotifyingTask(this, executor, timeUpdateWriteCallbacks).authorize(authorized);
			} else {
				executor.run();
			}
		} else {
			requestStatus = -1;
		}

		return requestStatus;
	}

	static {
		new HashMap<Object, Object>();
	}

	private static final String logTag = GlucoseMeterClient.class.getSimpleName();

	private static AtomicReference<ConnectionListener> activeScanner;

	private static AtomicReference<ConnectionListener> overrideScanner;

	private static final ArrayList<ScanCallback> scanCallbacks = new ArrayList<ScanCallback>();

	private static AtomicReference<BleConnection> defaultFactory;

	/**
	 * Default scanner built on the legacy BluetoothAdapter LE scan. Each advertisement is tried
	 * first as an SolvoBex identity, then as an iSens identity. Unsupported devices are dropped
	 * silently. Each start stops the previous callback before replacing it.
	 */
	static ConnectionListener defaultScanner = new ConnectionListener() {

		private BluetoothAdapter bleScanner;
		private BluetoothAdapter.LeScanCallback callback;

		@Override
		@SuppressLint("MissingPermission")
		public void onReady() {
			// Stopping needs both the adapter and the callback from an earlier start, so a stop
			// before any start does nothing.
			if ((bleScanner != null) && (callback != null)) {
				bleScanner.stopLeScan(callback);
			}
		}

		@Override
		public boolean shouldAccept(final LeScanListener listener, final UUID[] services) {
			onReady();
			this.bleScanner = BluetoothAdapter.getDefaultAdapter();
			callback = new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi,
						final byte[] scanRecord) {
					// Both parsers run on every advertisement, so the name and service list are
					// ready for either identity type.
					final ParcelUuid[] serviceUuids = parseServiceUuids(scanRecord);
					final String localName = parseLocalName(scanRecord);
					SolvoBexDeviceIdentity identity = null;
					try {
						identity = new SolvoBexDeviceIdentity(device,serviceUuids,localName);
						listener.onLeScan(identity, rssi);
					} catch (final NotSolvoBexDeviceException e) {
						// Not an SolvoBex device; try the iSens type below
					}
					if (identity == null) {
						try {
							final IsensDeviceIdentity isensIdentity = new IsensDeviceIdentity(device,scanRecord,localName,serviceUuids);
							listener.onLeScan(isensIdentity, rssi);
						} catch (final NotIsensDeviceException e) {
							// Not a supported device; ignore it
						}
					}
				}
			};
			// Passing the service array asks the adapter to report only devices advertising one of
			// those services.
			return this.bleScanner.startLeScan(services, callback);
		}
	};

	/**
	 * SparseArray keeps its keys sorted ascending, so walking it backwards returns readings with
	 * the highest sequence number first. Example: keys 3, 7 and 9 give the list 9, 7, 3. Null
	 * input gives null.
	 */
	private ArrayList<GlucoseReading> toGlucoseList(
			final SparseArray<GlucoseReading> measurements) {
		ArrayList<GlucoseReading> measurementList = null;
		if (measurements != null) {
			measurementList = new ArrayList<GlucoseReading>(
					measurements.size());
			for (int i = (measurements.size() - 1); i >= 0; i--) {
				measurementList.add(measurements.valueAt(i));
			}
		}
		return measurementList;
	}

	/**
	 * Handles the device name read. It also accepts an appearance value, read as a little-endian
	 * 16-bit number, and reports -4 for any other characteristic.
	 */
	GattReadListener genericAccessCallbacks = new GattReadListener() {

		@Override
		public void onError(final GattReadRequest readRequest, final int status) {
			final GenericAccessListener listener = deviceNameCallbackRef.getAndSet(null);
			if (listener != null) {
				listener.onGenericAccessError(status);
			}
		}

		@Override
		public void onValueRead(final GattReadRequest request,
				final BluetoothGattCharacteristic characteristic) {
			final GenericAccessListener listener = deviceNameCallbackRef.getAndSet(null);
			if (listener != null) {
				if (characteristic.getUuid().compareTo(BleUuids.DEVICE_NAME) == 0) {
					String name = characteristic.getStringValue(0);
					// Trimmed so that padding around the stored name is not passed to the caller.
					name = name.trim();
					listener.onDeviceName(name);
				} else if (characteristic.getUuid().compareTo(
						BleUuids.APPEARANCE) == 0) {
					final ByteBuffer buffer = ByteBuffer.wrap(characteristic
							.getValue());
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					listener.onDeviceAppearance(buffer.getShort());
				} else {
					listener.onGenericAccessError(-4);
				}
			}
		}
	};

	/**
	 * Tracks device information replies in deviceInfoFlags; each success or failure sets its
	 * characteristic's bit, and the caller is told only when the mask reaches 55.
	 */
	GattReadListener deviceInfoCallbacks = new GattReadListener() {

		@Override
		public void onError(final GattReadRequest readRequest, final int status) {
			final UUID charUuid = readRequest.getCharacteristicUuid();
			if ((charUuid != null)
					&& (charUuid.compareTo(BleUuids.DEVICE_INFO_SERVICE) >= 0)
					&& (charUuid.compareTo(BleUuids.MANUFACTURER_NAME) <= 0)) {
				if (deviceInformation != null) {
					if (charUuid.compareTo(BleUuids.MANUFACTURER_NAME) == 0) {
						deviceInfoFlags |= 1;
					} else if (charUuid.compareTo(BleUuids.MODEL_NUMBER) == 0) {
						deviceInfoFlags |= 2;
					} else if (charUuid.compareTo(BleUuids.SERIAL_NUMBER) == 0) {
						deviceInfoFlags |= 4;
					} else if (charUuid.compareTo(BleUuids.FIRMWARE_REVISION) == 0) {
						deviceInfoFlags |= 16;
					} else if (charUuid.compareTo(BleUuids.HARDWARE_REVISION) == 0) {
						deviceInfoFlags |= 32;
					}
					// Only the latest failure's status is kept for the final decision.
					deviceInfoError = status;

					// All requested characteristics have been handled
					if (deviceInfoFlags == 55) {
						final DeviceInformationListener listener = deviceInfoCallbackRef.getAndSet(null);
						if (listener != null) {
							listener.onDeviceInformationError(deviceInfoFlags);
						}
					}
				}
			}
		}

		@Override
		public void onValueRead(final GattReadRequest readRequest,
				final BluetoothGattCharacteristic characteristic) {
			final UUID charUuid = readRequest.getCharacteristicUuid();
			if ((charUuid != null)
					&& (characteristic.getService().getUuid()
							.compareTo(BleUuids.DEVICE_INFO_SERVICE) == 0)) {
				if (deviceInformation != null) {
					if (charUuid.compareTo(BleUuids.MANUFACTURER_NAME) == 0) {
						String value = characteristic.getStringValue(0);
						value = value.trim();
						deviceInformation.setSerial(value);
						deviceInfoFlags |= 1;
					} else if (charUuid.compareTo(BleUuids.MODEL_NUMBER) == 0) {
						String value = characteristic.getStringValue(0);
						value = value.trim();
						deviceInformation.setFirmware(value);
						deviceInfoFlags |= 2;
					} else if (charUuid.compareTo(BleUuids.SERIAL_NUMBER) == 0) {
						String value = characteristic.getStringValue(0);
						value = value.trim();
						deviceInformation.setManufacturer(value); // the field read back as the serial
						deviceInfoFlags |= 4;
					} else if (charUuid.compareTo(BleUuids.FIRMWARE_REVISION) == 0) {
						String value = characteristic.getStringValue(0);
						value = value.trim();
						deviceInformation.setModel(value); // the field read back as the firmware
						deviceInfoFlags |= 16;
					} else if (charUuid.compareTo(BleUuids.HARDWARE_REVISION) == 0) {
						String value = characteristic.getStringValue(0);
						value = value.trim();
						deviceInformation.setHardware(value);
						deviceInfoFlags |= 32;
					}

					// All requested characteristics have been handled
					if (deviceInfoFlags == 55) {
						final DeviceInformationListener listener = deviceInfoCallbackRef.getAndSet(null);
						if (listener != null) {
                            // One earlier failure turns the whole result into an error, even if
                            // the other fields were read.
                            if (deviceInfoError == 0) {
                                listener.onDeviceInformationAvailable(deviceInformation);
                            } else {
                                listener.onDeviceInformationError(deviceInfoFlags);
                            }
						}
					}
				} else {
					Log.e(GlucoseMeterClient.logTag,
							"Received characteristic for: "
									+ characteristic.getUuid().toString()
									+ " without a DI object.");
				}
			}
		}
	};

	private AtomicReference<Object> pendingH;

	/**
	 * Receives measurement, context and RACP notifications for both the glucose and CGM services,
	 * and routes each by characteristic UUID. isCGM, taken from the request's service UUID,
	 * decides which caller a RACP reply completes.
	 */
	GattNotifyListener glucoseNotificationCallbacks = new GattNotifyListener() {

		// Creates the list on first use, keeping the rule that null means no errors yet.
		private void addErrorCode(final int errorCode) {
			if (errorCodes == null) {
				errorCodes = new ArrayList<Integer>();
			}
			errorCodes.add(errorCode);
		}

		@Override
		public void onError(final GattNotifyRequest notifyRequest, final int errCode) {
			Logger.log(GlucoseMeterClient.logTag, "Notification request result for: "
					+ notifyRequest.getCharacteristicUuid() + " Status: "
					+ errCode + ", type = " + notifyRequest.getType());
			// Only a failed type 3 request on the CGM service for a characteristic other than RACP
			// ends the CGM transfer; other failures are only logged.
			if ((notifyRequest.getType() == 3)
					&& (notifyRequest.getServiceUuid()
							.compareTo(BleUuids.CGM_SERVICE) == 0)
					&& (notifyRequest.getCharacteristicUuid()
							.compareTo(
									BleUuids.RECORD_ACCESS_CONTROL_POINT) != 0)) {
				Logger.log(GlucoseMeterClient.logTag, "Removing CGMMeasurementListener");
				final RecordsListener cgmListener = cgmCallbackRef
						.getAndSet(null);
				if (cgmListener != null) {
					cgmListener.onRecordsCountError(errCode);
				}
				analyticsDisabled.set(false);
			}
		}

		@Override
		public void onComplete(final GattNotifyRequest notifyRequest,
				final int status) {
			Logger.log(GlucoseMeterClient.logTag, "Notification request restarted for: "
					+ notifyRequest.getCharacteristicUuid() + " Status: "
					+ status);

		}

		@Override
		public void onValueChanged(final GattNotifyRequest request, final byte[] value) {
			Logger.log(GlucoseMeterClient.logTag, "Received notification for: "
					+ request.getCharacteristicUuid() + " Value: "
					+ DataUtils.toHexString(value));
			final boolean isCGM = request.getServiceUuid().equals(
					BleUuids.CGM_SERVICE);

			final UUID charUuid = request.getCharacteristicUuid();
			if (charUuid.compareTo(BleUuids.CGM_MEASUREMENT) == 0) {
				RecordParser parser = null;
				try {
					parser = new RecordParser(value, clientOptions);
					// Measurements flagged as having context are buffered for the RACP reply,
					// while the others go straight to the CGM listener.
					if (parser.getContextPresent()) {
						cgmMeasurements.add(parser);
					} else {
						cgmCallbackRef.get().onRecordAvailable(parser);
					}
				} catch (final MeasurementException e) {
					Log.e(GlucoseMeterClient.logTag, "Error parsing CGM Measurement", e);
					// While a RACP request is pending, the error is kept for the final report;
					// otherwise it goes to the CGM listener at once.
					if (racpCallbackRef.get() != null) {
						addErrorCode(e.errorCode);
					} else {
						final RecordsListener listener = cgmCallbackRef.get();
						if (listener != null) {
							listener.onRecordsCountAvailable(e.errorCode);
						}
					}
				}
			} else if (charUuid.compareTo(BleUuids.GLUCOSE_MEASUREMENT) == 0) {
				// Readings are stored only after a glucose request has created the array, so
				// notifications that arrive before one are dropped.
				if (glucoseMeasurements != null) {
					GlucoseReading reading = null;
					try {
						reading = new GlucoseReading(value);
						// Keyed by sequence number, so a repeated sequence replaces the earlier
						// reading and the context merge below can find each reading.
						glucoseMeasurements.put(reading.getSequence(), reading);
					} catch (final MeasurementException e) {
						Log.e(GlucoseMeterClient.logTag,
								"Error parsing glucose measurement", e);
						addErrorCode(e.errorCode);
					}
				}
			} else if (charUuid
					.compareTo(BleUuids.GLUCOSE_MEASUREMENT_CONTEXT) == 0) {
				Logger.log(GlucoseMeterClient.logTag, "Received Glucose context");
				// Contexts are kept only while a list exists, which requires that the meter
				// exposes the context characteristic.
				if (glucoseContexts != null) {
					MealContextRecord record = null;
					try {
						record = new MealContextRecord(value);
						glucoseContexts.add(record);
					} catch (final MeasurementException e) {
						Log.w(GlucoseMeterClient.logTag,
								"Error parsing glucose context: "
										+ e.getMessage());
					}
				}
			} else if (charUuid
					.compareTo(BleUuids.RECORD_ACCESS_CONTROL_POINT) == 0) {
				Command racpParser = null;

				try {
					racpParser = new Command(value);
				} catch (final MeasurementException e) {
					racpParser = null;
					Log.e(GlucoseMeterClient.logTag,
							"Error parsing RACP", e);
					if (isCGM) {
						final RecordsListener listener = racpCallbackRef
								.getAndSet(null);
						addErrorCode(e.errorCode);
						listener.onRecordsAvailable(cgmMeasurements,
								errorCodes, e.errorCode);
					} else {
						final GlucoseMeasurementListener listener = glucoseCallbackRef
								.getAndSet(null);
						// On the glucose side, a RACP parse failure is recorded as -4 rather than
						// the exception's own code.
						addErrorCode(-4);
						listener.onGlucoseMeasurementErrors(errorCodes);
					}
				}

				if (racpParser != null) {
					if (isCGM) {
						final RecordsListener listener = racpCallbackRef
								.getAndSet(null);
						if (listener != null) {
							// Op code 6 carries a response code in operand2; 1 or 6 finish the
							// transfer with the buffered measurements, while any other code is
							// recorded and reported alone. Op code 5 carries the stored record
							// count in operand1.
							if (racpParser.getOpCode() == 6) {
								// Response code
								Logger.log(GlucoseMeterClient.logTag, "Received response code: "
										+ racpParser.getOperand2());
								final int responseCode = ((Byte) racpParser
										.getOperand2()).intValue();
								if ((responseCode == 1)
										|| (responseCode == 6)) {

									listener.onRecordsAvailable(cgmMeasurements,
											errorCodes, responseCode);
								} else {
									addErrorCode(responseCode);
									listener.onRecordsCountAvailable(responseCode);
								}
							} else if (racpParser.getOpCode() == 5) {
								// Number of stored records response
								Logger.log(GlucoseMeterClient.logTag, "Received Count response");
								listener.onRecordError((Integer) racpParser
										.getOperand1());
							} else {
								final int errorCode = (Integer) racpParser
										.getOperand2();
								listener.onRecordsAvailable(cgmMeasurements, errorCodes, errorCode);
							}
						}
					} else {
						final GlucoseMeasurementListener listener = glucoseCallbackRef.getAndSet(null);
						if (listener != null) {
							if (racpParser.getOpCode() == 6) {
								// Response code
								Logger.log(GlucoseMeterClient.logTag, "Received response code: "
										+ racpParser.getOperand2());
								int responseCode = ((Byte) racpParser
										.getOperand2()).intValue();
								// The glucose side also accepts 0 as finished. Collected errors
								// are reported first, then contexts are attached to their readings
								// by sequence number, and then the readings are delivered highest
								// sequence first. Example: a context for sequence 7 is attached
								// only if reading 7 arrived; otherwise it is dropped.
								if ((responseCode == 1)
										|| (responseCode == 6)
										|| (responseCode == 0)) {
									if (errorCodes != null) {
										listener.onGlucoseMeasurementErrors(errorCodes);
									}
									if ((glucoseContexts != null) && glucoseContexts.size() > 0) {
										Logger.log(GlucoseMeterClient.logTag, "Found glucose context, updating measurements: "
												+ glucoseContexts.size());
										for (final MealContextRecord context : glucoseContexts) {
											final GlucoseReading reading = glucoseMeasurements.get(context.getSequenceNumber());
											if (reading != null) {
												reading.setContext(context);
												glucoseMeasurements.put(context.getSequenceNumber(), reading);
											}
										}
									}
									listener.onGlucoseMeasurementsAvailable(toGlucoseList(glucoseMeasurements));
								} else {
									addErrorCode(responseCode);
									listener.onGlucoseMeasurementErrors(errorCodes);
								}
							} else if (racpParser.getOpCode() == 5) {
								// Number of stored records response
								Logger.log(GlucoseMeterClient.logTag, "Received Count response");
								// A count reply also ends the request, because the slot was
								// already emptied by getAndSet above.
								listener.onGlucoseMeasurementsCountAvailable((Integer) racpParser
										.getOperand1());
							} else {
								listener.onGlucoseMeasurementErrors(errorCodes);
							}
						}
					}
				}

				// Unregister for RACP and glucose notifications
				if (!isCGM && isDeviceReady()) {
					final UUID serviceUuid = request.getServiceUuid();
					final GattNotifyRequest caliRequest = new GattNotifyRequest(
							serviceUuid, BleUuids.RECORD_ACCESS_CONTROL_POINT,
							false, true, glucoseNotificationCallbacks);
					connection.readAttribute(caliRequest);

					final GattNotifyRequest request2 = new GattNotifyRequest(serviceUuid, BleUuids.GLUCOSE_MEASUREMENT, false, false, glucoseNotificationCallbacks);
					connection.readAttribute(request2);

					if (connection.hasCharacteristic(BleUuids.GLUCOSE_SERVICE, BleUuids.GLUCOSE_MEASUREMENT_CONTEXT)) {
						final GattNotifyRequest request3 = new GattNotifyRequest(
								serviceUuid,
								BleUuids.GLUCOSE_MEASUREMENT_CONTEXT,
								false, false, glucoseNotificationCallbacks);
						connection.readAttribute(request3);
					}
				}
			}
		}

	};

	/**
	 * Completion always reports true; this listener has no failure path.
	 */
	GattRequestListener connectionEstablishedCallback = new GattRequestListener() {

		@Override
		public void onComplete(final GattRequest gattRequest) {
			final ConnectionEstablishedListener listener = connectionCallbackRef
					.getAndSet(null);
			if (listener != null) {
				listener.onConnectionEstablished(true);
			}
		}

	};

	private AtomicReference<Object> pendingJ;

	/**
	 * Handles the result of the RACP command write. An insufficient-authorization error that
	 * arrives while authorized is retried once; any other error ends the transfer for the glucose
	 * or CGM side and turns that side's notifications off.
	 */
	Listener glucoseWriteCallbacks = new Listener() {

		@Override
		public void onStatus(final GattWriteRequest status, final int errCode) {
			// 8: insufficient authorization
			if ((errCode == 8)
					&& (authorized == true)) {
				Logger.log(GlucoseMeterClient.logTag, "mGlucoseWriteCallbacks.onWriteRequestFailure: Received GATT_INSUFFICIENT_AUTHORIZATION error."
						+ "  Re-attempting with Profile Authenticator.");
				// Retry once through the profile authenticator.
				authorized = false;
				final Runnable executor = new Runnable() {

					@Override
					public void run() {
						// Queues the same request object again, so the retried command is byte for
						// byte the same.
						connection.readAttribute(status);
					}
				};
				new NotifyingTask(GlucoseMeterClient.this, executor, this).authorize(authorized);
			} else if ((status != null)
					&& status.getServiceUuid().equals(
							BleUuids.CGM_SERVICE)) {
				// The CGM listener is read without releasing its slot.
				final RecordsListener listener = cgmCallbackRef.get();
				if (listener != null) {
					listener.onRecordsCountAvailable(errCode);
				}

				// Unregister for RACP and CGM measurement notifications
				final GattNotifyRequest caliRequest = new GattNotifyRequest(
						BleUuids.CGM_SERVICE,
						BleUuids.RECORD_ACCESS_CONTROL_POINT, false, true,
						glucoseNotificationCallbacks);
				connection.readAttribute(caliRequest);

				final GattNotifyRequest cgmMeasurementRequest = new GattNotifyRequest(
						BleUuids.CGM_SERVICE,
						BleUuids.CGM_MEASUREMENT, false, false,
						glucoseNotificationCallbacks);
				connection.readAttribute(cgmMeasurementRequest);
			} else {
				final GlucoseMeasurementListener listener = glucoseCallbackRef
						.getAndSet(null);
				if (listener != null) {
					// The error list is replaced here, and the slot is released, since the
					// notifications are turned off below.
					errorCodes = new ArrayList<Integer>();
					errorCodes.add(errCode);
					listener.onGlucoseMeasurementErrors(errorCodes);
				}
				// Unregister for RACP and glucose notifications
				final GattNotifyRequest caliRequest = new GattNotifyRequest(
						BleUuids.GLUCOSE_SERVICE,
						BleUuids.RECORD_ACCESS_CONTROL_POINT, false, true,
						glucoseNotificationCallbacks);
				connection.readAttribute(caliRequest);

				final GattNotifyRequest request2 = new GattNotifyRequest(
						BleUuids.GLUCOSE_SERVICE,
						BleUuids.GLUCOSE_MEASUREMENT, false, false,
						glucoseNotificationCallbacks);
				connection.readAttribute(request2);

			}
		}

		@Override
		public void onData(final GattWriteRequest request, final byte[] responseData) {
			// A successful write response counts as authorization for later gated writes.
			authorized = true;
			Logger.log(GlucoseMeterClient.logTag, "Received write response for: " + request.getCharacteristicUuid()
							+ ", service: " + request.getServiceUuid());
		}

	};

	/**
	 * Reads the level as an unsigned byte at offset 0; any exception while extracting or
	 * delivering it becomes error -4.
	 */
	GattReadListener batteryCallbacks = new GattReadListener() {

		@Override
		public void onError(final GattReadRequest readRequest, final int status) {
			final BatteryStatusListener listener = batteryCallbackRef.getAndSet(null);
			if (listener != null) {
				listener.onBatteryStatusError(status);
			}
		}

		@Override
		public void onValueRead(final GattReadRequest readRequest,
				final BluetoothGattCharacteristic characteristic) {
			final BatteryStatusListener listener = batteryCallbackRef.getAndSet(null);
			if (listener != null) {
				try {
					listener.onBatteryStatusAvailable(characteristic.getIntValue(
							BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				} catch (final Exception e) {
					Log.e(GlucoseMeterClient.logTag, "Error parsing battery status: " + e);
					listener.onBatteryStatusError(-4);
				}
			}
		}
	};

	// Settings result from a settings characteristic read operation
	private RecordListener settings = new RecordListener();

	// Error code for settings operations
	private int settingsError = 0;

	/**
	 * Bits are 0x01 trend, 0x02 signal quality and 0x04 context; the aggregate result is reported
	 * once all three are set, giving 0x07.
	 */
	private byte settingsFlags = 0;

	/**
	 * Handles settings reads in two modes. While settings is non-null, results gather until
	 * settingsFlags reaches 0x07 and are reported together. While it is null, the first reply
	 * releases the slot and reports one value.
	 */
	GattReadListener settingsCallbacks = new GattReadListener() {

		@Override
		public void onError(final GattReadRequest readRequest, final int status) {
			// A null request names no characteristic, so the error goes straight to the caller.
			if (readRequest == null) {
				final SettingsListener callback = settingsCallbackRef
						.getAndSet(null);
				if (callback != null) {
					callback.onSettingsError(status);
				}
			} else {
				final UUID charUuid = readRequest.getCharacteristicUuid();
				if ((charUuid != null)
						&& (readRequest.getServiceUuid().compareTo(
								BleUuids.SETTINGS_SERVICE) == 0)) {
					if (settings != null) {
						if (charUuid
								.compareTo(BleUuids.CGM_TREND_SETTING) == 0) {
							settingsFlags |= 0x01;
						} else if (charUuid
								.compareTo(BleUuids.SIGNAL_QUALITY_SETTING) == 0) {
							settingsFlags |= 0x02;
						} else if (charUuid
								.compareTo(BleUuids.CONTEXT_SETTING) == 0) {
							settingsFlags |= 0x04;
						}

						// Only the latest failure's status is kept; it decides the aggregate
						// callback once all three bits are set.
						settingsError = status;
						if (settingsFlags == 0x07) {
							final SettingsListener callback = settingsCallbackRef
									.getAndSet(null);
							if (callback != null) {
								callback.onSettingsError(settingsError);
							}
						}
					} else {
						final SettingsListener callback = settingsCallbackRef
								.getAndSet(null);
						if (callback != null) {
							callback.onSettingsError(status);
						}
					}
				}
			}
		}

		@Override
		public void onValueRead(final GattReadRequest readRequest,
				final BluetoothGattCharacteristic characteristic) {
			final UUID charUuid = readRequest.getCharacteristicUuid();
			if ((charUuid != null)
					&& (characteristic.getService().getUuid().compareTo(
							BleUuids.SETTINGS_SERVICE) == 0)) {
				if (settings != null) {
					if (charUuid
							.compareTo(BleUuids.CGM_TREND_SETTING) == 0) {
						if ((characteristic.getValue() != null)
								&& (characteristic.getValue().length > 0)) {
							settings.onTrend(characteristic.getIntValue(
									BluetoothGattCharacteristic.FORMAT_UINT8, 0)
									.byteValue());
						}
						settingsFlags |= 0x01;
					} else if (charUuid
							.compareTo(BleUuids.SIGNAL_QUALITY_SETTING) == 0) {
						if ((characteristic.getValue() != null)
								&& (characteristic.getValue().length > 0)) {
							settings.onQuality(characteristic.getIntValue(
									BluetoothGattCharacteristic.FORMAT_UINT8, 0)
									.byteValue());
						}
						settingsFlags |= 0x02;
					} else if (charUuid
							.compareTo(BleUuids.CONTEXT_SETTING) == 0) {
						if ((characteristic.getValue() != null)
								&& (characteristic.getValue().length > 0)) {
							settings.onContext(characteristic.getIntValue(
									BluetoothGattCharacteristic.FORMAT_UINT8, 0)
									.byteValue());
						}
						settingsFlags |= 0x04;
					}

					if (settingsFlags == 0x07) {
						final SettingsListener callback = settingsCallbackRef
								.getAndSet(null);
						if (callback != null) {
							if (settingsError == 0) {
								callback.onSettingsReadComplete(settings);
							} else {
								callback.onSettingsError(settingsError);
							}
						}
					}
				} else {
					final SettingsListener callback = settingsCallbackRef
							.getAndSet(null);
					if (callback != null) {
						if (readRequest.getCharacteristicUuid().equals(
								BleUuids.CGM_TREND_SETTING)) {
							if ((characteristic.getValue() != null)
									&& (characteristic.getValue().length > 0)) {
								// Reports the value under the same type numbers readSettings
								// accepts: 0, 1 or 4.
								callback.onSettingsRead(
										0,
										characteristic
										.getIntValue(
												BluetoothGattCharacteristic.FORMAT_UINT8,
												0).byteValue());
							}
						} else if (readRequest.getCharacteristicUuid().equals(
								BleUuids.SIGNAL_QUALITY_SETTING)) {
							if ((characteristic.getValue() != null)
									&& (characteristic.getValue().length > 0)) {
								callback.onSettingsRead(
										1,
										characteristic
										.getIntValue(
												BluetoothGattCharacteristic.FORMAT_UINT8,
												0).byteValue());
							}
						} else if (readRequest.getCharacteristicUuid().equals(
								BleUuids.CONTEXT_SETTING)) {
							if ((characteristic.getValue() != null)
									&& (characteristic.getValue().length > 0)) {
								callback.onSettingsRead(
										4,
										characteristic
										.getIntValue(
												BluetoothGattCharacteristic.FORMAT_UINT8,
												0).byteValue());
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Follows the same retry-once rule as the glucose write listener. Any other error, and any
	 * success, releases the settings slot.
	 */
	Listener settingsWriteCallbacks = new Listener() {

		@Override
		public void onStatus(final GattWriteRequest status, final int errCode) {
			// 8: insufficient authorization
			if ((errCode == 8)
					&& (authorized == true)) {
				Logger.log(GlucoseMeterClient.logTag, "mMSWriteCallbacks.onWriteRequestFailure: Received GATT_INSUFFICIENT_AUTHORIZATION error."
						+ "  Re-attempting with Profile Authenticator.");
				// Retry once through the profile authenticator.
				authorized = false;
				final Runnable executor = new Runnable() {

					@Override
					public void run() {
						connection.readAttribute(status);
					}
				};
				new NotifyingTask(GlucoseMeterClient.this, executor, this).authorize(authorized);
			} else {
				final SettingsListener callback = settingsCallbackRef
						.getAndSet(null);
				if (callback != null) {
					callback.onSettingsError(errCode);
				}
			}
		}

		@Override
		public void onData(final GattWriteRequest request, final byte[] responseData) {
			authorized = true;
			final SettingsListener callback = settingsCallbackRef.getAndSet(null);
			if (callback != null) {
				callback.onSettingsUpdateComplete();
			}
		}

	};

	/**
	 * Follows the same retry-once rule; the final outcome releases the time update slot.
	 */
	Listener timeUpdateWriteCallbacks = new Listener() {
		@Override
		public void onStatus(final GattWriteRequest status, final int errCode) {
			// 8: insufficient authorization
			if ((errCode == 8)
					&& (authorized == true)) {
				Logger.log(GlucoseMeterClient.logTag, "mSolvoBexTimeUpdateWriteCallback.onWriteRequestFailure:"
						+ " Received GATT_INSUFFICIENT_AUTHORIZATION error."
						+ "  Re-attempting with Profile Authenticator.");
				// Retry once through the profile authenticator.
				authorized = false;
				final Runnable executor = new Runnable() {

					@Override
					public void run() {
						connection.readAttribute(status);
					}
				};
				new NotifyingTask(GlucoseMeterClient.this, executor, this).authorize(authorized);
			} else {
				Logger.log(GlucoseMeterClient.logTag, "Error: "+errCode);
				final SolvoBexTimeListener listener = updateTimeCallbackRef.getAndSet(null);
				if (listener != null) {
					listener.onSolvoBexTimeUpdatedError(errCode);
				}
			}
		}

		@Override
		public void onData(final GattWriteRequest request, final byte[] responseData) {
			authorized = true;
			Logger.log(GlucoseMeterClient.logTag, "Wrote SolvoBex Time Update");
			final SolvoBexTimeListener listener = updateTimeCallbackRef.getAndSet(null);
			if (listener != null) {
				listener.onSolvoBexTimeUpdated();
			}
		}
	};

	/**
	 * Example: a one-byte value 0x03 gives 0x03 & 0x01 = 1, so access is granted and authorized
	 * becomes true; 0x02 gives false. A value of any other length is reported as -4.
	 */
	GattReadListener authorizationCallbacks = new GattReadListener() {

		@Override
		public void onError(final GattReadRequest readRequest, final int status) {
			final AuthorizationListener callback = authorizationCallbackRef.getAndSet(null);
			if (callback != null) {
				callback.onAuthorizationRequestError(status);
			}
		}

		@Override
		public void onValueRead(final GattReadRequest readRequest,
				final BluetoothGattCharacteristic characteristic) {
			final AuthorizationListener callback = authorizationCallbackRef.getAndSet(null);
			if (callback != null) {
				if (characteristic.getUuid() != null) {
					if (characteristic.getValue().length == 1) {
						final boolean granted = (characteristic
								.getIntValue(
										BluetoothGattCharacteristic.FORMAT_UINT8,
										0) & 0x01) == 0x01;
						authorized = granted;
						callback.onAuthorizationStatus(granted);
						return;
					}
				}
				callback.onAuthorizationRequestError(-4);
			}
		}
	};

	/**
	 * Unlike the other write listeners there is no retry: every failure is passed to the caller,
	 * and every success sets authorized.
	 */
	Listener authorizationWriteCallbacks = new Listener() {

		@Override
		public void onStatus(final GattWriteRequest status, final int errCode) {
			Logger.log(GlucoseMeterClient.logTag, "Error: "+errCode);
			final AuthorizationListener callback = authorizationCallbackRef.getAndSet(null);
			if (callback != null) {
				callback.onAuthorizationRequestError(errCode);
			}

		}

		@Override
		public void onData(final GattWriteRequest request, final byte[] responseData) {
			authorized = true;
			final AuthorizationListener callback = authorizationCallbackRef.getAndSet(null);
			if (callback != null) {
				callback.onAuthorizationWriteComplete();
			}
		}
	};

	private AtomicReference<Object> pendingK;

	private AtomicReference<Object> pendingN;

	/**
	 * Takes the listener out of its slot before parsing, so each notification completes at most
	 * one request. Op code 28 carries a response byte that counts as success only when it equals
	 * CommandParser.PROTOCOL_VERSION; any other op code passes the parsed payload through.
	 */
	GattNotifyListener cgmSpecificOpsCallbacks = new GattNotifyListener() {

		@Override
		public void onError(final GattNotifyRequest notifyRequest, final int errCode) {
			Logger.log(GlucoseMeterClient.logTag, "Notification request result for: "
					+ notifyRequest.getCharacteristicUuid() + " Status: "
					+ errCode);

		}

		@Override
		public void onComplete(final GattNotifyRequest notifyRequest, final int status) {
			Logger.log(GlucoseMeterClient.logTag, "Notification request restarted for: "
					+ notifyRequest.getCharacteristicUuid() + " Status: "
					+ status);

		}

		@Override
		public void onValueChanged(final GattNotifyRequest request, final byte[] value) {
			Logger.log(GlucoseMeterClient.logTag, "Received notification for: "
					+ request.getCharacteristicUuid() + " Value: "
					+ DataUtils.toHexString(value));

			final ResultListener callback = cgmSpecificOpsCallbackRef.getAndSet(null);

			try {
				final CommandParser racpParser = new CommandParser(value, clientOptions);
				if (racpParser.getOpCode() != 28) {
					callback.onResult(racpParser.getPayload());
				} else {
					// Response code
					final Byte error = (Byte) racpParser.getPayload();
					if (error.byteValue() == CommandParser.PROTOCOL_VERSION) {
						callback.onResult(error);
					} else {
						callback.onError(error.byteValue());
					}
				}
			} catch (final MeasurementException e) {
				Log.e(GlucoseMeterClient.logTag, "Error parsing CGM Specific Ops", e);
				if (callback != null) {
					callback.onError(e.errorCode);
				}
			}

			// Unlike the glucose RACP path, the subscription stays on after a reply.
			Logger.log(GlucoseMeterClient.logTag, "Skipping stop notifications on SOCP");

		}

	};
	private AtomicReference<Object> pendingM;
	private AtomicReference<Object> pendingL;
	private AtomicReference<Object> pendingO;
	private AtomicReference<Object> pendingP;
	private AtomicReference<Object> pendingQ;

}
