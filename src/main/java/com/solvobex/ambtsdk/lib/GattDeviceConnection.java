/*
 * Keeps one Bluetooth LE GATT link to a single device and does all queue work on a private looper
 * thread that the constructor starts. Callers enqueue read, write, notify, de-notify and connect
 * requests, and message 3 moves them one at a time into currentRequest. GATT callbacks turn
 * results into handler messages, which finish the request and post message 3 again. Connecting
 * runs through service discovery, an optional auth-key write, message 1 (which re-queues stored
 * subscriptions) and an MTU request whose callback starts the queue. Active subscriptions live in
 * notificationRequests, keyed by service and characteristic UUID, and shutdown posts message 6,
 * which closes the link and quits the looper.
 */
package com.solvobex.ambtsdk.lib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.solvobex.ambtsdk.lib.callbacks.BondingListener;
import com.solvobex.ambtsdk.lib.callbacks.ConnectionStateListener;
import com.solvobex.ambtsdk.lib.callbacks.SyncListener;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own GATT callback, as the Runnable of its thread and as its handler's callback, so
 * GATT results, the looper loop and message handling all share the fields below.
 */
class GattDeviceConnection extends BluetoothGattCallback implements Runnable, Handler.Callback, BleConnection {

   private static String logTag = GattDeviceConnection.class.getSimpleName();
   private BluetoothDevice device;
   private Context context;
   /**
    * Raw bytes parsed from the hex string given to sendCommand. They are written to the auth key
    * characteristic on connect and set to null on every disconnect.
    */
   private byte[] authKey;
   /**
    * Replaced by connectToDevice and set to null by messages 6 and 8. It is volatile because GATT
    * callbacks and the looper thread both read it.
    */
   private volatile BluetoothGatt gatt;
   /**
    * Set by connect(). Once true, a connected, idle queue with no subscriptions sends the
    * clear-auth write in processNextRequest; isConnected also returns this flag.
    */
   private boolean clearAuth;
   private ConnectionStateListener connectionListener;
   private SyncListener syncCompleteListener;
   /**
    * True once discovery, and authentication if any, has finished. Message 3 processes requests
    * only while it is true and otherwise starts a connection.
    */
   private volatile boolean connected = false;
   /**
    * Keeps connectToDevice from starting a second attempt. It is cleared when the link becomes
    * ready or drops.
    */
   private volatile boolean connecting = false;
   /**
    * Set by a successful onServicesDiscovered and reset whenever a new BluetoothGatt is created;
    * findCharacteristic returns null while it is false.
    */
   private volatile boolean servicesDiscovered = false;
   /**
    * Set by message 6. Afterwards message 3 does nothing, bond changes are ignored and a
    * disconnect leads to message 8 instead of message 2.
    */
   private volatile boolean closing = false;
   /**
    * Created on the looper thread in run(), so other threads call waitForHandler before using it.
    */
   private volatile Handler handler;
   private volatile Looper looper;
   /**
    * Passed to connectGatt. It also decides in connectToDevice whether the existing GATT object is
    * reconnected or closed and replaced; it is set through setNotifications.
    */
   private AtomicBoolean autoConnect = new AtomicBoolean(true);
   /**
    * Pending requests. Retries and subscriptions restored on reconnect go to the front with
    * addFirst; new requests go to the back.
    */
   private LinkedBlockingDeque<GattEndpoint> requestQueue;
   /**
    * Registered subscriptions keyed by (service UUID, characteristic UUID). Successful descriptor
    * writes fill it, and message 1 empties it into the queue so every subscription is registered
    * again after each connection.
    */
   private HashMap<Pair<UUID, UUID>, ArrayList<GattNotifyRequest>> notificationRequests;
   private BondingListener bondingErrorListener;
   /**
    * The single request in flight. While it is non-null, message 3 starts nothing new until a
    * completion message or an error path sets it back to null.
    */
   private GattEndpoint currentRequest;
   /**
    * Delay in milliseconds before retries and before re-posting message 3. It is never changed
    * here, so every such delay is 300 ms.
    */
   private int retryDelay = 300;
   /**
    * Discovery is repeated after a cache refresh until a refresh succeeds once or 10 retries have
    * been counted. Neither field is reset here, so later discoveries skip this step.
    */
   private boolean discoveryRefreshed;
   private int discoveryRetries;
   private Thread thread;


   /* Broadcast Receiver to listen for bt state changes */
   private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

      // Re-broadcasts adapter state changes under a library action, carrying the adapter state, or
      // -1 when the extra is absent.
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Intent newIntent = new Intent();
            newIntent.setAction("com.solvobex.ambtsdk.lib.BLUETOOTH_STATE_CHANGED");
            newIntent.putExtra("com.solvobex.ambtsdk.lib.BLUETOOTH_STATE_EXTRA", state);
            GattDeviceConnection.this.context.sendBroadcast(newIntent);
         }
      }
   };

   /*Broadcast Receiver to listen for bond state changes*/
   private BroadcastReceiver bondReceiver = new BroadcastReceiver() {

      // When this device finishes bonding, drops any pending message 3 and posts it again after
      // retryDelay. This resumes a request parked by an insufficient-auth descriptor write. Other
      // devices, other bond states and changes that arrive during close are ignored.
      @Override
      @SuppressLint("MissingPermission")
      public void onReceive(Context context, Intent intent) {

         BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         Logger.log(logTag, "Bond state updated for: " + device.getAddress() + " State: " + GattDeviceConnection.this.device.getBondState());

         if (!closing) {
            if (GattDeviceConnection.this.device != null && GattDeviceConnection.this.device.equals(device)) {
               int state = GattDeviceConnection.this.device.getBondState();
               if (state == BluetoothDevice.BOND_BONDED) {
                  // The receiver is registered right after the looper thread starts, so the
                  // handler may not exist yet.
                  waitForHandler();
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
               }
            }
         }
      }
   };

   /**
    * Starts the looper thread before registering both receivers; code that needs the handler waits
    * for it, because run() may not have created it yet. Only the application context is kept.
    */
   public GattDeviceConnection(final Context context, BluetoothDevice device) {

      Logger.log(logTag, "In Constructor");
      this.device = device;
      this.context = context.getApplicationContext();
      requestQueue = new LinkedBlockingDeque<>();
      notificationRequests = new HashMap<>();
      thread = new Thread(this);
      thread.start();
      this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      this.context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
   }

   /**
    * Turns hex pairs into bytes; sendCommand guarantees an even number of hex digits. For "0AFF"
    * the buffer holds 2 bytes: "0A" decodes to 10 and "FF" to 255, whose byteValue is -1, giving
    * {10, -1}.
    */
   private byte[] hexStringToBytes(String hex) {

      ByteBuffer buffer = ByteBuffer.allocate(hex.length() / 2);
      for (int i = 0; i < hex.length(); i += 2) {
         String hexByte = hex.substring(i, i + 2);
         byte value = Integer.decode("#" + hexByte).byteValue();
         buffer.put(value);
      }
      return buffer.array();
   }

   /**
    * Starts at most one request: it takes the queue head into currentRequest and issues the
    * matching GATT operation. A started operation ends later in message 4 or 5 or in the
    * descriptor-write runnable, which clears currentRequest. A failure to start reports the error,
    * clears currentRequest and re-posts message 3 after retryDelay so the queue keeps moving. It
    * is called only from message 3, which first checks connected and that no request is in flight.
    */
   private void processNextRequest() {

      // poll returns null on an empty queue, which leaves no request in flight.
      currentRequest = requestQueue.poll();

      /* If we have no requests and are still connected... */
      if (currentRequest == null && connected && notificationRequests.isEmpty()) {
         /* Disconnect if we were asked to clear our authentication... */
         if (clearAuth) {
            Logger.log(logTag, "No requests, disconnecting (clear authentication)");
            // With nothing left to do and no subscriptions, the clear-auth write ends the session.
            sendClearAuthCommand();
         }
         /* Keep gatt connected */
         else {
            Logger.log(logTag, "No requests...");
         }
      } else if (null != currentRequest) {

         switch (currentRequest.getType()) {

            // Read: a missing characteristic, including one asked for before discovery, reports
            // -19, and a read that fails to start reports -5. Otherwise message 4 finishes the
            // request.
            case 0:

               /* If we have a read request... */
               GattReadRequest readRequest = (GattReadRequest) currentRequest;

               /* Try to find the service and characteristic */
               BluetoothGattCharacteristic characteristicToRead = findCharacteristic(readRequest.getServiceUuid(), readRequest.getCharacteristicUuid());

               /* Send the request if we have a valid characteristic, otherwise report the error and move on */
               if (characteristicToRead != null) {
                  Logger.log(logTag, "Sending read request for: " + readRequest.getCharacteristicUuid());
                  Logger.log(logTag, "Properties: " + characteristicToRead.getProperties() + " Permissions: " + characteristicToRead.getPermissions() + " Default write type: " + characteristicToRead.getWriteType());
                  // When a read fails to start, the error is reported and the queue moves on.
                  if (!gatt.readCharacteristic(characteristicToRead)) {
                     Log.e(logTag, "Error sending request for characteristic: " + readRequest.getCharacteristicUuid());
                     if (readRequest.getListener() != null) {
                        readRequest.getListener().onError(readRequest, -5);
                     }
                     currentRequest = null;
                     handler.removeMessages(3);
                     handler.sendEmptyMessageDelayed(3, retryDelay);
                  }
               } else {
                  Log.e(logTag, "Error sending request for characteristic: " + readRequest.getCharacteristicUuid());
                  if (readRequest.getListener() != null) {
                     readRequest.getListener().onError(readRequest, -19);
                  }
                  currentRequest = null;
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
               }
               break;

            // Write: unlike a read, a missing characteristic skips the request without telling the
            // listener.
            case 1:

               /* If we have a write request... */
               GattWriteRequest writeRequest = (GattWriteRequest) currentRequest;

               /* Try to find the service and characteristic */
               BluetoothGattCharacteristic characteristicToWrite = findCharacteristic(writeRequest.getServiceUuid(), writeRequest.getCharacteristicUuid());

               /* Write the data if we have a valid characteristic, otherwise move on to the next request */
               if (characteristicToWrite != null) {
                  Logger.log(logTag, "Sending write request for: " + writeRequest.getCharacteristicUuid());
                  // A maxValue of 255 writes the raw data array. Any other value writes getFlags
                  // as an integer, with maxValue passed to setValue as the format type at offset
                  // 0.
                  if (writeRequest.maxValue == 255) {
                     // The auth key bytes are kept out of the log.
                     if (!writeRequest.getCharacteristicUuid().equals(BleUuids.AUTH_KEY_CHARACTERISTIC)) {
                        DataUtils.logBytes(logTag, "Writing: ", writeRequest.getData());
                     }
                     characteristicToWrite.setValue(writeRequest.getData());
                  } else {
                     Logger.log(logTag, "Writing: " + Integer.toHexString(writeRequest.getFlags()));
                     characteristicToWrite.setValue(writeRequest.getFlags(), writeRequest.maxValue, 0);
                  }

                  writeRequest.isDone();
                  Logger.log(logTag, "Properties: " + characteristicToWrite.getProperties() + " Permissions: " + characteristicToWrite.getPermissions() + " Default write type: " + characteristicToWrite.getWriteType());
                  Logger.log(logTag, "Service: " + characteristicToWrite.getService());
                  // The same holds when a write fails to start.
                  if (!gatt.writeCharacteristic(characteristicToWrite)) {
                     Log.e(logTag, "Error sending request for characteristic: " + writeRequest.getCharacteristicUuid());
                     if (writeRequest.getListener() != null) {
                        writeRequest.getListener().onStatus(writeRequest, -5);
                     } else {
                        Logger.log(logTag, "Error writing characteristic: " + characteristicToWrite.getUuid().toString() + ", No write callback given");
                     }
                     currentRequest = null;
                     handler.removeMessages(3);
                     handler.sendEmptyMessageDelayed(3, retryDelay);
                  } else if ((characteristicToWrite.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                     Logger.log(logTag, "RJD WRITE NO RESPONSE");
                     if (writeRequest.getListener() != null) {
                        writeRequest.getListener().onData(writeRequest, null);
                     }
                  }
               } else {
                  currentRequest = null;
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
               }
               break;

            // Register: subscribes locally, then writes the client configuration descriptor. The
            // request finishes in onDescriptorWrite, which stores it in notificationRequests; any
            // step that fails here reports -20.
            case 2:

               /* If we have a register request... */
               GattNotifyRequest notifyRequest = (GattNotifyRequest) currentRequest;

               /* Try to find the service and characteristic */
               BluetoothGattCharacteristic characteristicToRegister = findCharacteristic(notifyRequest.getServiceUuid(), notifyRequest.getCharacteristicUuid());

               boolean success = true;
               if (characteristicToRegister != null) {

                  /* Indicate that we are interested in the characteristic */
                  if (gatt.setCharacteristicNotification(characteristicToRegister, true)) {

                     /* Try to find the descriptor we need to write */
                     BluetoothGattDescriptor descriptor = characteristicToRegister.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);

                     /* If the descriptor was found, write the indication / notification byte */
                     if (descriptor != null) {
                        // isEnabled selects indication; otherwise notification is enabled.
                        descriptor.setValue(notifyRequest.isEnabled() ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!gatt.writeDescriptor(descriptor)) {
                           Logger.log(logTag, "Descriptor write failed.");
                           success = false;
                        }
                     } else {
                        Logger.log(logTag, "Descriptor null for notify request on: " + notifyRequest.getCharacteristicUuid());
                        success = false;
                     }
                  } else {
                     /* Fail the request if we couldn't indicate interest in the characteristic */
                     success = false;
                  }
               } else {
                  success = false;
               }

               /* Something went wrong.  Report the error and move on */
               if (!success) {
                  if (notifyRequest.getListener() != null) {
                     notifyRequest.getListener().onError(notifyRequest, -20);
                  }
                  currentRequest = null;
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
               }

               break;

            // Connect: nothing is sent to the device, and the request only waits retryDelay for
            // message 10.
            case 4:
            /* If this is a connect request, post a delayed message to handle it */
               Logger.log(logTag, "Executing REQUEST_CONNECT");
               // The connect request is answered later by message 10, which calls onConnected and
               // clears currentRequest. That message then posts message 3 for the rest of the queue.
               handler.removeMessages(10);
               handler.sendEmptyMessageDelayed(10, retryDelay);
               break;

            // Deregister: the descriptor is disabled only for pairs present in
            // notificationRequests, and onDescriptorWrite then removes the pair.
            case 3:

            /* If we have a deregister request... */
               GattNotifyRequest deNotifyRequest = ((GattNotifyRequest) currentRequest);
               Logger.log(logTag, "Stop notifications for: " + deNotifyRequest.getCharacteristicUuid());
               success = true;
               // Code reported through onError when a step fails after the pair was found.
               int result = 257;
               /* Try to find the service and characteristic */
               BluetoothGattCharacteristic characteristicToDeRegister = findCharacteristic(deNotifyRequest.getServiceUuid(), deNotifyRequest.getCharacteristicUuid());

               /* Write the descriptor if we have a valid characteristic, otherwise report the error and move on */
               if (characteristicToDeRegister != null) {
                  for (BluetoothGattDescriptor desc : characteristicToDeRegister.getDescriptors()) {
                     Logger.log(logTag, "Desc: " + desc.getUuid() + " Value: " + DataUtils.toHexString(desc.getValue()));
                  }

                  if (notificationRequests.containsKey(deNotifyRequest.getUuidPair())) {

                     /* Indicate that we are no longer interested in the characteristic */
                     if (gatt.setCharacteristicNotification(characteristicToDeRegister, false)) {

                        /* Try to find the descriptor we need to write */
                        BluetoothGattDescriptor descriptor = characteristicToDeRegister.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);

                        /* If the descriptor was found, write the disable byte */
                        if (descriptor != null) {
                           descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                           if (!gatt.writeDescriptor(descriptor)) {
                              success = false;
                           }
                        } else {
                           success = false;
                        }
                     } else {
                        success = false;
                     }
                  } else {

                     /* No notification requests for this characteristic, so report success
                      * without writing the descriptor */
                     if (deNotifyRequest.getType() == 3) {
                        // The type is always 3 in this case, so a pair with no stored subscription
                        // is reported through onError with 0 and no descriptor is written.
                        result = 0;
                     }
                     success = false;
                  }
               } else {
                  success = false;
               }

               /* Nothing was written.  Report the result and move on */
               if (!success) {
                  if (deNotifyRequest.getListener() != null) {
                     deNotifyRequest.getListener().onError(deNotifyRequest, result);
                  }
                  currentRequest = null;
                  handler.removeMessages(3);
                  // Uses a fixed 300 ms, which equals retryDelay.
                  handler.sendEmptyMessageDelayed(3, 300L);
               }
               break;

            // Requests of unknown type are dropped without any listener call.
            default:
               Log.e(logTag, "Unknown request type: " + currentRequest.getType());
               currentRequest = null;
               handler.removeMessages(3);
               handler.sendEmptyMessageDelayed(3, retryDelay);
         }
      } else {
         /* Log any lingering notification requests */
         Logger.log(logTag, "No current request but there are still outstanding notifications.");
         // Reached only while connected with an empty queue but stored subscriptions, so the link
         // is kept and only their keys are logged.
         for (Pair<UUID, UUID> uuidPair : notificationRequests.keySet()) {
            ArrayList<GattNotifyRequest> requests = notificationRequests.get(uuidPair);
            Logger.log(logTag, "Still " + requests.size() + " request(s) for: " + uuidPair.first + ", " + uuidPair.second);
            for (GattNotifyRequest notifyRequest : requests) {
               Logger.log(logTag, "Notification: " + notifyRequest.getServiceUuid() + ", " + notifyRequest.getCharacteristicUuid());
            }
         }
      }
   }

   /**
    * Returns null before a successful discovery, for null UUIDs, or when the service or
    * characteristic is absent. The request paths treat null as a failed request.
    */
   private BluetoothGattCharacteristic findCharacteristic(UUID serviceUUID, UUID charUUID) {

      BluetoothGattCharacteristic result = null;
      if (servicesDiscovered) {
         if (serviceUUID != null) {
            BluetoothGattService gattService = gatt.getService(serviceUUID);
            if ((gattService != null) && (charUUID != null)) {
               result = gattService.getCharacteristic(charUUID);
            }
         }
      }
      return result;
   }

   /**
    * Calls a method named refresh on the BluetoothGatt object through reflection. Any exception,
    * including the method not existing, is logged and gives false, as does refresh itself
    * returning false.
    */
   public static boolean refreshDeviceCache(BluetoothGatt gatt) {
      try {
         Method refresh = gatt.getClass().getMethod("refresh");
         if (refresh != null) {
            Log.d(logTag, "refresh device cache");
            boolean success = (Boolean) refresh.invoke(gatt);
            if (!success) {
               Log.d(logTag, "refresh failed");
            }
            return success;
         }
      } catch (Exception e) {
         Log.e(logTag, "An exception occurred while refreshing device cache", e);
      }
      return false;
   }

   /**
    * Polls every 100 ms until run() has created the handler; an interrupt ends the wait early.
    */
   private void waitForHandler() {
      while (null == handler) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException ex) {
            break;
         }
      }
   }

   /**
    * Only disconnect status 8, with a listener registered, is reported as bonding error -9; other
    * statuses are ignored.
    */
   private void handlePairingLoss(int status) {
      if (status == 8 && bondingErrorListener != null) {
         Logger.log(logTag, "Peripheral may have lost pairing");
         bondingErrorListener.onBondingError(-9);
      }
   }

   /**
    * Starts one connection attempt unless one is already running. With no GATT object a new one is
    * created. Otherwise autoConnect true reconnects the same object, while false closes it and
    * opens a new direct connection. servicesDiscovered is cleared whenever a new object is made,
    * so discovery runs again.
    */
   @SuppressLint("MissingPermission")
   private void connectToDevice() {
      Logger.log(logTag, "Trying to connect to device: " + device.getAddress() + " autoConnect = " + autoConnect.get());
      if (!connecting) {

         connecting = true;
         connected = false;

         if (gatt == null) {
            servicesDiscovered = false;
            gatt = device.connectGatt(context, autoConnect.get(), this);
            Logger.log(logTag, "Called Connect GATT: " + device.getName());
         } else {

            if (autoConnect.get()) {
               gatt.connect();
            } else {
               servicesDiscovered = false;
               gatt.close();
               Logger.log(logTag, "Closed GATT: " + device.getAddress());
               gatt = device.connectGatt(context, false, this);
            }
         }
         Logger.log(logTag, "Started connection to GATT: " + device.getAddress());
      } else {
         Logger.log(logTag, "Already connecting: " + device.getAddress());
      }
   }

   /**
    * Returns the clearAuth flag that connect() sets, not the link state; isReady reports the link.
    */
   @Override
   public boolean isConnected() {
      return clearAuth;
   }

   @Override
   public boolean hasService(UUID serviceUUID) {

      // Looks only at the GATT object's current service list, without checking servicesDiscovered.
      return (gatt != null) && (gatt.getService(serviceUUID) != null);
   }

   @Override
   public boolean isReady() {
      return connected;
   }

   /**
    * Writes authKey to the auth key characteristic. On success the flow continues in message 5,
    * which finds no write request in flight and marks the link ready. If the write cannot start,
    * the link is marked ready at once and message 1 is posted. Nothing happens when the service or
    * characteristic is missing.
    */
   @Override
   public final void discoverServices() {

      if (hasService(BleUuids.AUTH_SERVICE)) {
         BluetoothGattCharacteristic characteristic = findCharacteristic(BleUuids.AUTH_SERVICE, BleUuids.AUTH_KEY_CHARACTERISTIC);
         if (characteristic != null) {
            characteristic.setValue(authKey);

            if (!gatt.writeCharacteristic(characteristic)) {
               connected = true;
               connecting = false;
               handler.sendEmptyMessageDelayed(1, retryDelay);
            }
         }
      }
   }

   /**
    * Like hasService, it ignores servicesDiscovered, unlike findCharacteristic, which the request
    * paths use.
    */
   @Override
   public boolean hasCharacteristic(UUID serviceUUID, UUID characteristicUUID) {

      return (gatt != null)
            && (gatt.getService(serviceUUID) != null)
            && (gatt.getService(serviceUUID).getCharacteristic(characteristicUUID) != null);
   }

   /**
    * Adds a request of any type at the back and wakes the queue. Message 3 is sent at once only if
    * none is pending, so an already scheduled message 3 is not doubled. The caller blocks until
    * the handler exists.
    */
   @Override
   public void readAttribute(GattEndpoint request) {

      Logger.log(logTag, "Submitting request: " + request.getType());
      waitForHandler();
      Logger.log(logTag, "Done waiting for handler.");
      requestQueue.add(request);
      if (!handler.hasMessages(3)) {
         handler.sendEmptyMessage(3);
      }
   }

   /**
    * Returns the parsed auth key bytes. They are null after any disconnect or after a rejected
    * key.
    */
   @Override
   public byte[] readValue() {

      return authKey;
   }

   @Override
   public void setCallback(ConnectionStateListener listener) {

      connectionListener = listener;
   }

   /**
    * Runs on the looper thread and makes every message-driven change to the queue and
    * currentRequest. It returns true for each code it knows and false otherwise, so Handler's own
    * handleMessage sees unknown codes.
    */
   @SuppressLint("MissingPermission")
   @Override
   public boolean handleMessage(Message msg) {


      boolean result = false;
      Logger.log(logTag, "Handle message: " + msg.what);
      switch (msg.what) {

         case 1: // connection ready
            Logger.log(logTag, device.getAddress() + " Connected.  Notification Requests: " + notificationRequests.size() + " Current Request: " + currentRequest);

            /* Move the existing notification requests back into the queue so they are registered again */
            Iterator<ArrayList<GattNotifyRequest>> listIterator = notificationRequests.values().iterator();
            // Each stored request is marked done and pushed to the front, which reverses their
            // order: stored A then B become queue B, A, followed by the requests that were already
            // waiting.
            while (listIterator.hasNext()) {

               /* Loop through our current notification requests */
               Iterator<GattNotifyRequest> iterator = listIterator.next().iterator();
               while (iterator.hasNext()) {

                  /* Remove the notification callback from the existing list and add to the front of the queue */
                  GattNotifyRequest request = iterator.next();
                  request.setDone(true);
                  requestQueue.addFirst(request);
                  iterator.remove();
               }

               /* Clear the notification requests (now in the queue for a deferred execution) */
               listIterator.remove();
            }
            // The MTU request waits 100 ms. Its result in onMtuChanged posts message 3, which
            // starts draining the queue.
            handler.sendEmptyMessageDelayed(11, 100);
            break;

         case 11: // request MTU
            // Asks for an MTU of 185; the logged boolean only tells whether the request started.
            Logger.log(logTag, "Requested MTU: " + gatt.requestMtu(185));
            break;



         case 2: // disconnected

            // Status put into the bundle by onConnectionStateChange under this key.
            int disconnectStatus = msg.getData().getInt("com.solvobex.ambtsdk.lib.CONNECTION_STATUS");
            /* If we have anything outstanding log it and check for lost pairing... */
            if (currentRequest != null) {
               Logger.log(logTag, "Disconnected::Current request not null." + device.getAddress());
               // Each branch checks the status for lost pairing. Reconnecting waits for the next
               // message 3, which calls connectToDevice while not connected.
               handlePairingLoss(disconnectStatus);
               // Its answer won't come on this link, so it goes back first in the queue for the
               // next connection.
               requestQueue.addFirst(currentRequest);
               currentRequest = null;
               break;
            }
            else if (!requestQueue.isEmpty()) {
               Logger.log(logTag, "Disconnected::There are queued requests: " + device.getAddress());
               handlePairingLoss(disconnectStatus);
               break;
            }

            if (!notificationRequests.isEmpty()) {
               Logger.log(logTag, "Disconnected::There are outstanding notification requests: " + device.getAddress());
               handlePairingLoss(disconnectStatus);
            }
            break;

         case 6: // shut down
            // Stops further queue work; pending requests are dropped without any listener call.
            closing = true;
            currentRequest = null;
            requestQueue.clear();
            // A live link is only disconnected here. The disconnect callback then sees closing and
            // posts message 8, which closes the GATT object and quits the looper.
            if (gatt != null && connected) {
               gatt.disconnect();
               break;
            }

            if (gatt != null) {
               gatt.close();
               gatt = null;
            }

            // Quitting ends Looper.loop in run(), which ends the thread.
            if (looper != null) {
               looper.quit();
            }
            break;

         case 8: // clean up after disconnect while closing

            if (gatt != null) {
               gatt.close();
               gatt = null;
            }

            if (looper != null) {
               looper.quit();
            }
            break;

         case 3: // check queues

            if (!closing) {

               // While bonding, the queue waits; bondReceiver posts message 3 again when bonding
               // completes.
               if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                  Logger.log(logTag, "Device bonding.");
               } else if (connected && null == currentRequest) {
                  processNextRequest();
               } else if (!connected) {
                  // When not connected, message 3 also starts the connection, so queuing a request
                  // connects the device.
                  connectToDevice();
               } else {
                  Logger.log(logTag, "Connected: " + connected + " Current request: " + currentRequest);
               }
            }
            break;

         case 4: // characteristic read complete

            // Only a read in flight is completed; a read result with no read in flight is only
            // checked for status 133.
            if ((currentRequest != null) && (currentRequest.getType() == 0)) {
               GattReadRequest readRequest = (GattReadRequest) currentRequest;
               if ((msg.arg1 == BluetoothGatt.GATT_SUCCESS) && (null != msg.obj)) {
                  BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                  Logger.log(logTag, "Received value for: " + characteristic.getUuid() + " Value: " + DataUtils.toHexString(characteristic.getValue()));
                  if (readRequest.getListener() != null) {
                     readRequest.getListener().onValueRead(readRequest, characteristic);
                  }
               } else {
                  Log.e(logTag, "Error response for read characteristic: " + readRequest.getCharacteristicUuid() + " Status: " + msg.arg1);
                  // Status 133 or 137 goes to the bonding listener when one is set, otherwise to
                  // the request listener. The request is then put back first and retried after
                  // retryDelay.
                  if (msg.arg1 == 133 || msg.arg1 == 137) {
                     if (bondingErrorListener != null) {
                        bondingErrorListener.onBondingError(-9);
                     } else if (readRequest.getListener() != null) {
                        Log.e(logTag, "Passing Read error on");
                        readRequest.getListener().onError(readRequest, msg.arg1);
                     } else {
                        Log.e(logTag, "READ CALLBACK NULL");
                     }

                     requestQueue.addFirst(currentRequest); // queue for retry
                  } else {
                     if (readRequest.getListener() != null) {
                        Log.e(logTag, "Passing Read error on");
                        readRequest.getListener().onError(readRequest, msg.arg1);
                     } else {
                        Log.e(logTag, "READ CALLBACK NULL");
                     }
                  }
               }
               // Every outcome frees the queue and checks it again after retryDelay.
               currentRequest = null;
               handler.removeMessages(3);
               handler.sendEmptyMessageDelayed(3, retryDelay);
            } else {
               Log.e(logTag, "Read complete with no request for");
               if (msg.arg1 == 133) {
                  if (bondingErrorListener != null) {
                     bondingErrorListener.onBondingError(-9);
                  }
               }
            }
            break;

         case 7: // notification received
            // Packed by onCharacteristicChanged as ((service UUID, characteristic UUID), value).
            Pair<Pair<UUID, UUID>, byte[]> notification = (Pair<Pair<UUID, UUID>, byte[]>) msg.obj;
            Pair<UUID, UUID> uuidPair = notification.first;
            byte[] notificationValue = notification.second;
            Logger.log(logTag, "Received notification for: " + uuidPair.second + " Value: " + DataUtils.toHexString(notificationValue));
            // Every stored request for the pair is called with the same value. With no entry for
            // the pair the value is only logged.
            ArrayList<GattNotifyRequest> notificationCallbacks = notificationRequests.get(uuidPair);
            if (null != notificationCallbacks) {
               Logger.log(logTag, "Array size: " + notificationCallbacks.size());
               for (GattNotifyRequest notifyRequest : notificationCallbacks) {
                  if (null != notifyRequest.getListener()) {
                     Logger.log(logTag, "Callback for notification.");
                     notifyRequest.getListener().onValueChanged(notifyRequest, notificationValue);
                  } else {
                     Logger.log(logTag, "No callback for request!");
                  }
               }
            } else {
               Logger.log(logTag, "Null array for requests? " + notificationRequests.size());
            }
            break;

         case 5: // characteristic write complete

            // A write in flight is finished here. Otherwise the result may belong to the auth-key
            // write from discoverServices.
            BluetoothGattCharacteristic wrCharacteristic = (BluetoothGattCharacteristic) msg.obj;
            if ((null != currentRequest) && (currentRequest.getType() == 1)) {

               GattWriteRequest writeRequest = (GattWriteRequest) currentRequest;
               if ((msg.arg1 == BluetoothGatt.GATT_SUCCESS) && (null != msg.obj)) {
                  if (!writeRequest.getCharacteristicUuid().equals(BleUuids.AUTH_KEY_CHARACTERISTIC)) {
                     Logger.log(logTag, "Received value for write: " + wrCharacteristic.getUuid() + " Value: " + DataUtils.toHexString(wrCharacteristic.getValue()));
                  }
                  if (writeRequest.getListener() != null) {
                     writeRequest.getListener().onData(writeRequest, wrCharacteristic.getValue());
                  }
               } else {
                  Log.e(logTag, "Error response for write characteristic: " + writeRequest.getCharacteristicUuid() + " Status: " + msg.arg1);
                  // Status 133 puts the request back first without telling its listener; other
                  // failures go to onStatus.
                  if (msg.arg1 == 133) {
                     requestQueue.addFirst(currentRequest); // queue for retry
                  } else if (writeRequest.getListener() != null) {
                     writeRequest.getListener().onStatus(writeRequest, msg.arg1);
                  }
               }
               currentRequest = null;
               handler.removeMessages(3);
               handler.sendEmptyMessageDelayed(3, retryDelay);
            } else {
               /* The auth key write finishes the connection */
               if (wrCharacteristic.getUuid().equals(BleUuids.AUTH_KEY_CHARACTERISTIC) && connecting) {
                  // An auth-key write result that arrives while connecting marks the link ready
                  // and posts message 1, whatever its status.
                  connected = true;
                  connecting = false;
                  handler.sendEmptyMessageDelayed(1, retryDelay);
               }
               Log.e(logTag, "Write complete with no request");
               if (msg.arg1 == 133) {
                  if (bondingErrorListener != null) {
                     bondingErrorListener.onBondingError(-9);
                  }
               }
            }
            break;

         case 9: // authenticate

            discoverServices();
            break;

         case 10: // connect request

            Logger.log(logTag, "Handling REQUEST_CONNECT event");
            // Completes only a connect request still in flight, and relies on that request having
            // a listener.
            if ((null != currentRequest) && (currentRequest.getType() == 4)) {
               GattRequest connectRequest = (GattRequest) currentRequest;
               connectRequest.getListener().onComplete(connectRequest);
               currentRequest = null;
               handler.removeMessages(3);
               handler.sendEmptyMessageDelayed(3, retryDelay);
            }
            break;

         default:
            return result;
      }

      return true;
   }

   /**
    * Sets the autoConnect flag that connectToDevice passes to connectGatt and uses to choose
    * between reusing and replacing the GATT object.
    */
   @Override
   public void setNotifications(boolean autoConnect) {
      this.autoConnect.set(autoConnect);
   }

   @Override
   public boolean isBusy() {
      return connecting;
   }

   /**
    * Only sets clearAuth. The link itself is opened by message 3 once a request is queued.
    */
   @Override
   public void connect() {

      clearAuth = true;
   }

   /**
    * Only drops the bonding listener; the link is left as it is.
    */
   @Override
   public void disconnect() {

      bondingErrorListener = null;
   }

   /**
    * Sets the auth key from a hex string. The trimmed input needs at least 16 characters, an even
    * length and only hex digits, so a 16-digit string gives an 8-byte key. Null, blank or
    * malformed input sets the key to null, and the next connect then skips authentication.
    */
   @Override
   public void sendCommand(String command) {

      if ((null == command) || (command.trim().isEmpty())) {
         authKey = null;
      } else {
         String temp = command.trim();
         if (temp.length() >= 16 && temp.length() % 2 == 0 && temp.matches("^[[0-9][A-F][a-f]]+$")) {
            authKey = hexStringToBytes(temp);
         } else {
            Log.e(logTag, "Bad auth key supplied.  Setting key to null.");
            authKey = null;
         }
      }
   }

   /**
    * Only disconnects; the GATT object stays open for connectToDevice to reuse or replace.
    */
   @Override
   public void refreshServices() {

      if (null != gatt) {
         gatt.disconnect();
      }
   }

   /**
    * Receives bonding error -9 for statuses that the code treats as lost pairing.
    */
   @Override
   public void setStatusListener(BondingListener listener) {

      bondingErrorListener = listener;
   }

   /**
    * Runs on a GATT callback thread, so the value goes to the looper thread as message 7. The UUID
    * pair it carries matches a notificationRequests key only when that key holds the same service
    * and characteristic UUIDs in the same order.
    */
   @Override
   public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

      Logger.log(logTag, "onCharacteristicChanged: " + characteristic.getUuid() + " Value: " + DataUtils.toHexString(characteristic.getValue()) + " Service: " + characteristic.getService());
      Pair<Pair<UUID, UUID>, byte[]> result = new Pair<>(
            new Pair<>(
                  characteristic.getService().getUuid(),
                  characteristic.getUuid()),
            characteristic.getValue());
      Message message = handler.obtainMessage(7, result);

      handler.sendMessage(message);
   }

   /**
    * Forwards the status in arg1 and the characteristic in obj to message 4.
    */
   @Override
   public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      Logger.log(logTag, "onCharacteristicRead: " + status);
      Message message = handler.obtainMessage(4, status, 0, characteristic);
      handler.sendMessage(message);
   }

   /**
    * Forwards write results the same way to message 5.
    */
   @Override
   public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      Logger.log(logTag, "onCharacteristicWrite: " + status);
      Message message = handler.obtainMessage(5, status, 0, characteristic);
      handler.sendMessage(message);
   }

   /**
    * Turns link changes into state and messages. A successful connect either authenticates through
    * message 9, marks the link ready through message 1, or first discovers services. A failed
    * connect disconnects after 500 ms and reconnects after 2000 ms. A disconnect resets the flags
    * and posts message 2, or message 8 while closing.
    */
   @Override
   public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

      Logger.log(logTag, "Device: " + device.getAddress() + " Connection State: " + newState + " Status: " + status);

      // The listener sees every state change first, on the callback thread.
      if (null != connectionListener) {
         connectionListener.onConnectionStateChange(newState, status, device.getAddress());
      }

      if (newState == BluetoothProfile.STATE_CONNECTED) {
         if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.log(logTag, "Connected to device: " + device.getAddress());
            // Services are known only from an earlier discovery on this same GATT object.
            // Otherwise discovery starts after retryDelay and onServicesDiscovered finishes the
            // connect.
            if (servicesDiscovered) {
               // Authenticates only if the device has the auth service and a key was supplied.
               if ((this.gatt.getService(BleUuids.AUTH_SERVICE) != null) && (authKey != null)) {
                  Logger.log(logTag, "Authenticating on connect");
                  handler.sendEmptyMessageDelayed(9, retryDelay);
               } else {
                  Logger.log(logTag, "Setting connect = true");
                  connected = true;
                  connecting = false;
                  handler.sendEmptyMessage(1);
               }
            } else {
               handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     gatt.discoverServices();
                  }
               }, retryDelay);
            }
         } else {
            Log.e(logTag, "Error on connect! (" + status + ")");
            // Both runnables use the callback's gatt argument: a disconnect, then a reconnect 1500
            // ms later on the same object, with connecting still set.
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  gatt.disconnect();
               }
            }, 500);
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  gatt.connect();
               }
            }, 2000);
         }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {


         // Any disconnect, expected or not, is reported to the sync listener as completion.
         if (null != syncCompleteListener) {
            Log.d(logTag, "Disconnected::Sync complete");
            syncCompleteListener.onSyncComplete();
         }
         connected = false;
         connecting = false;
         // The key is cleared on every disconnect, so sendCommand must supply it again before the
         // next authenticated connect.
         authKey = null;
         /* Only attempt to handle things if we aren't in the middle of a close */
         if (!closing) {
            /* Handle the disconnect on the handler thread, passing the status so a lost
             * pairing can be detected there */
            Bundle bundle = new Bundle();
            bundle.putInt("com.solvobex.ambtsdk.lib.CONNECTION_STATUS", status);
            Message message = Message.obtain();
            message.what = 2;
            message.setData(bundle);
            handler.sendMessage(message);

         } else {
            // During close, message 8 finishes the teardown that message 6 began.
            handler.sendEmptyMessage(8);
         }
      }
   }

   @Override
   public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

      super.onDescriptorRead(gatt, descriptor, status);
   }

   /**
    * Finishes register and deregister requests on the looper thread. Success stores or removes the
    * subscription and answers the listener. Status 5 parks the request at the front and waits for
    * bondReceiver, and any other status turns off local notification and reports that status.
    */
   @Override
   public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

      handler.post(new Runnable() {
         @Override
         public void run() {
            Logger.log(logTag, "Descriptor write result for: " + descriptor.getUuid() + " Status: " + status);
            if (currentRequest != null) {
               // Treats the request in flight as a notify or de-notify request, the only request
               // types that write a descriptor.
               GattNotifyRequest notifyRequest = (GattNotifyRequest) currentRequest;
               if (status == BluetoothGatt.GATT_SUCCESS) {
                  ArrayList<GattNotifyRequest> requests = notificationRequests.get(notifyRequest.getUuidPair());
                  // No entry for this UUID pair means this is the first successful subscription. A
                  // de-notify that reaches this branch is not stored but is still reported to its
                  // listener, if any.
                  if (requests == null) {
                     /* Only register requests are stored, so notifications reach their callback */
                     if (notifyRequest.getType() == 2) {
                        requests = new ArrayList<>();
                        requests.add(notifyRequest);
                        notificationRequests.put(notifyRequest.getUuidPair(), requests);
                     }

                     if (notifyRequest.getListener() != null) {
                        // isDone picks the reply: requests restored by message 1 were marked done
                        // and get onComplete; any other request gets onError with 0.
                        if (notifyRequest.isDone()) {
                           notifyRequest.getListener().onComplete(notifyRequest, 0);
                        } else {
                           notifyRequest.getListener().onError(notifyRequest, 0);
                        }
                     }
                  } else {
                     // A de-notify removes the whole pair, dropping every stored request for it,
                     // and reports onError with 0.
                     if (notifyRequest.getType() == 3) {
                        notificationRequests.remove(notifyRequest.getUuidPair());
                        if (notifyRequest.getListener() != null) {
                           notifyRequest.getListener().onError(notifyRequest, 0);
                        }
                     }

                     /* Still have active callbacks, so just return success */
                     else {
                        // A register for a pair that is already stored is answered but not added
                        // to the list.
                        if (notifyRequest.getListener() != null) {

                           if (notifyRequest.isDone()) {
                              notifyRequest.getListener().onComplete(notifyRequest, 0);
                           } else {
                              notifyRequest.getListener().onError(notifyRequest, 0);
                           }
                        }
                     }
                  }
                  // Success frees the queue and checks it again after retryDelay.
                  currentRequest = null;
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
               } else if (status == 5) {
                  Log.e(logTag, "Insufficient auth, waiting for bond state to change.");
                  // Local notification is turned off before the retry. No message 3 is posted, so
                  // the queue stays stopped until bonding finishes.
                  BluetoothGattCharacteristic characteristic = findCharacteristic(notifyRequest.getServiceUuid(), notifyRequest.getCharacteristicUuid());
                  if (null != characteristic) {
                     GattDeviceConnection.this.gatt.setCharacteristicNotification(characteristic, false);
                  }
                  requestQueue.addFirst(currentRequest);
                  currentRequest = null;
               } else {
                  Log.e(logTag, "onDescriptorWrite failed: " + status);
                  BluetoothGattCharacteristic characteristic = findCharacteristic(notifyRequest.getServiceUuid(), notifyRequest.getCharacteristicUuid());
                  if (null != characteristic) {
                     GattDeviceConnection.this.gatt.setCharacteristicNotification(characteristic, false);
                  }
                  // The failed request is dropped and the next one starts after retryDelay.
                  currentRequest = null;
                  handler.removeMessages(3);
                  handler.sendEmptyMessageDelayed(3, retryDelay);
                  if (notifyRequest.getListener() != null) {
                     notifyRequest.getListener().onError(notifyRequest, status);
                  }
               }
            } else {
               Log.e(logTag, "No current request in write descriptor!");
            }
         }
      });
   }

   /**
    * Any MTU result, successful or not, starts the queue after retryDelay; this is the last step
    * of the connect sequence begun by message 1. Status 133 also reaches the bonding listener,
    * directly on the callback thread.
    */
   @Override
   public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      Log.w(logTag, "onMtuChanged() mtu: " + mtu + ", status: " + status);
      if (status == 133) {
         if (bondingErrorListener != null) {
            bondingErrorListener.onBondingError(-9);
         }
      }
      handler.removeMessages(3);
      handler.sendEmptyMessageDelayed(3, retryDelay);
   }

   @Override
   public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

      super.onReadRemoteRssi(gatt, rssi, status);
   }

   @Override
   public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

      super.onReliableWriteCompleted(gatt, status);
   }

   /**
    * On the first connection, each discovery result triggers a cache refresh and a new discovery
    * until a refresh succeeds once or 10 retries are counted. If refresh keeps failing, calls 1 to
    * 10 rediscover and the 11th falls through; if the first refresh succeeds, the second call
    * falls through.
    */
   @Override
   public void onServicesDiscovered(BluetoothGatt gatt, int status) {

      if (status == BluetoothGatt.GATT_SUCCESS) {
         Logger.log(logTag, "Service discovery complete");
         servicesDiscovered = true;
      } else {
         Logger.log(logTag, "Service discovery failed: " + status);
      }

      if (!discoveryRefreshed && ++discoveryRetries <= 10) {
         discoveryRefreshed = refreshDeviceCache(gatt);
         if (discoveryRefreshed) {
            Log.d(logTag, "restart discovery after refresh");
         }
         gatt.discoverServices();
         return;
      }


      // Marks the link ready whether or not discovery succeeded, and without the auth-key write.
      // Message 9 authenticates only when a later connect finds services already discovered.
      connected = true;
      connecting = false;
      handler.sendEmptyMessage(1);
   }

   @Override
   public void setWriteListener(SyncListener listener) {

      syncCompleteListener = listener;
   }

   /**
    * Body of the looper thread. The handler is created here so every message runs on this thread,
    * and loop blocks until message 6 or 8 quits the looper.
    */
   @Override
   public void run() {

      Logger.log(logTag, "Starting thread.");
      Looper.prepare();
      looper = Looper.myLooper();
      handler = new Handler(looper, this);
      Looper.loop();
      Logger.log(logTag, "Exiting thread.");
   }

   /**
    * Unregistering twice throws IllegalArgumentException, which is logged. Message 6 then tears
    * the link down on the looper thread.
    */
   @Override
   public void shutdown() {

      try {
         context.unregisterReceiver(stateReceiver);
         context.unregisterReceiver(bondReceiver);
      } catch (IllegalArgumentException e) {
         Log.e(logTag, "Exception while unregistering receiver: " + e.getMessage());
      }

      waitForHandler();
      handler.sendEmptyMessage(6);
   }

   /**
    * Writes a one-byte value to the clear-auth characteristic after clearing connecting, and
    * disconnects instead when the write cannot start. Nothing happens when the auth service or
    * characteristic is missing.
    */
   public final void sendClearAuthCommand() {

      if (hasService(BleUuids.AUTH_SERVICE)) {
         BluetoothGattCharacteristic characteristic = findCharacteristic(BleUuids.AUTH_SERVICE, BleUuids.CLEAR_AUTH_CHARACTERISTIC);
         if (characteristic != null) {
            characteristic.setValue(new byte[]{Integer.decode("#DC").byteValue()});

            connecting = false;
            if (!gatt.writeCharacteristic(characteristic)) {
               refreshServices();
            }
         }
      }
   }
}
