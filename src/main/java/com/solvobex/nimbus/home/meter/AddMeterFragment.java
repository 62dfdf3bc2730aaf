/*
 * Scans for meters while the screen is started and adds one tappable row per device address; a tap
 * stops scanning and asks for that meter's PIN. Pairing keeps the chosen row and PIN in fields
 * that a broadcast receiver reads during bonding. A bonded meter is stored or switched on again,
 * gets a bonding sync request, and the screen pops back to its parent MeterFragment. On failure,
 * that parent shows the failure dialog instead. The receiver is registered at most once and
 * unregistered in onDestroy.
 */
package com.solvobex.nimbus.home.meter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import app.binding.PinBindingBase;

import com.solvobex.ambtsdk.lib.DeviceIdentity;
import com.solvobex.ambtsdk.lib.SolvoBexDevice;
import com.solvobex.ambtsdk.lib.callbacks.LeScanListener;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.kronos.KronosSyncManager;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Add-meter screen: scans for meters, lists each one found once, pairs the chosen meter with the
 * PIN the user types, then stores it and runs its first (bonding) sync.
 */
public class AddMeterFragment extends NimbusBaseFragment implements LeScanListener {

    public static final String TAG = AddMeterFragment.class.getName();

    /**
     * Holds every row already shown, so that repeated scan results can be skipped. It is only
     * touched on the UI thread.
     */
    private final List<BluetoothListItem> mFoundMeters = new ArrayList<>();
    private LinearLayout mMeterList;
    private BluetoothListItem mPairing;
    private String mPin;
    /**
     * Guards against registering the receiver twice on a second pairing attempt, and against
     * unregistering a receiver that was never registered, which throws.
     */
    private boolean mReceiverRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_meter, container, false);
        mMeterList = view.findViewById(R.id.add_meter_list);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        NimbusLog.logInfo("Scanning for meters");
        SolvoBexDevice.startScan(this);
    }

    @Override
    public void onStop() {
        SolvoBexDevice.stopScan();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            getActivity().unregisterReceiver(mPairingReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onLeScan(DeviceIdentity meter, int rssi) {
        // Scan results can still arrive after the fragment is detached. With no activity there is
        // no UI thread to post to, so the result is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> addMeterRow(meter));
    }

    private void addMeterRow(DeviceIdentity meter) {
        // Matching is by exact address, so the same meter seen again with a new signal strength
        // adds no second row.
        for (BluetoothListItem item : mFoundMeters) {
            if (item.getAddress().equals(meter.getAddress())) {
                return;
            }
        }
        String serial = meter.getName();
        // The brand is looked up by the serial's first two characters. A serial shorter than two
        // characters, or a prefix with no mapping, falls back to UNKNOWN's display name.
        Meter.MeterBrand brand = serial.length() < 2 ? null : Meter.sMeterBrandMappings.get(serial.substring(0, 2));
        String company = (brand == null ? Meter.MeterBrand.UNKNOWN : brand).displayName;
        BluetoothListItem item = new BluetoothListItem(serial, meter.getAddress(), (BluetoothDevice) meter.getDevice(), company);
        mFoundMeters.add(item);
        NewMeterView row = new NewMeterView(getActivity(), serial, company);
        row.setOnClickListener(v -> showPinDialog(item));
        mMeterList.addView(row);
    }

    private void showPinDialog(BluetoothListItem item) {
        // Scanning stops before the dialog so the list doesn't grow while a meter is being paired.
        // If the user cancels, scanning resumes only at the next onStart.
        SolvoBexDevice.stopScan();
        PinBindingBase binding = DataBindingUtil.inflate(LayoutInflater.from(getActivity()),
                R.layout.bluetooth_pin_dialog, null, false);
        binding.pinInputLayout.setHint(getString(R.string.meter_pin_hint, item.getSerial()));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pair_meter)
                .setView(binding.rootLayout)
                .setPositiveButton(R.string.pair, (dialog, id) ->
                        pair(item, binding.pinInputLayout.getEditText().getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss())
                .show();
    }

    private void pair(BluetoothListItem item, String pin) {
        mPairing = item;
        mPin = pin;
        // An already bonded meter gets no pairing request or bond-state broadcast, so it goes
        // straight to onBonded.
        if (item.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            onBonded();
            return;
        }
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            getActivity().registerReceiver(mPairingReceiver, filter);
            mReceiverRegistered = true;
        }
        // createBond returns false when bonding cannot start at all; no broadcast will follow in
        // that case, so the failure is reported here.
        if (!item.getDevice().createBond()) {
            onBondingFailed();
        }
    }

    // The meter asks for its PIN while bonding, then reports bonded or, for a wrong PIN, not bonded.
    private final BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for other devices are ignored, as are any that arrive after pairing has
            // finished and mPairing was cleared. Addresses are compared without regard to case.
            if (mPairing == null || device == null || !mPairing.getAddress().equalsIgnoreCase(device.getAddress())) {
                return;
            }
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                // Answers the pairing request with the PIN typed in the dialog, encoded as bytes
                // in the platform default charset.
                device.setPin(mPin.getBytes());
            } else {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                // BOND_BONDING and the ERROR default match neither branch, so the receiver keeps
                // waiting for a final state.
                if (state == BluetoothDevice.BOND_BONDED) {
                    onBonded();
                } else if (state == BluetoothDevice.BOND_NONE) {
                    onBondingFailed();
                }
            }
        }
    };

    private void onBonded() {
        BluetoothListItem item = mPairing;
        // This is cleared first so that a late bond-state broadcast for this meter does nothing.
        mPairing = null;
        NimbusLog.logInfo("Meter bonded: " + item.getSerial());
        // A meter forgotten earlier keeps its row (and its readings' sequence); it is switched on again.
        Meter meter = Meter.getMeterBySerialNumber(item.getSerial());
        if (meter == null) {
            new Meter(item.getSerial(), item.getCompany(), item.getAddress(), false, 0, true).commitToDatabase();
        } else {
            meter.setMacAddress(item.getAddress());
            meter.setSynchronize(true);
            meter.updateMeter();
        }
        KronosSyncManager.getInstance().requestBondingSync(item.getSerial(), item.getDevice());
        Nimbus.getInstance().sendBroadcast(new Intent(KronosSyncManager.ACTION_KRONOS_METER_COUNT_UPDATED));
        // The parent is read before goBack, because once this fragment is popped it may no longer
        // report a parent.
        MeterFragment parent = (MeterFragment) getParentFragment();
        goBack();
        parent.updateAllMeterItems();
    }

    private void onBondingFailed() {
        mPairing = null;
        MeterFragment parent = (MeterFragment) getParentFragment();
        goBack();
        parent.showBondingFailedDialog(R.string.bonding_failed_message);
    }

    public void goBack() {
        popParentBackstack();
    }
}
