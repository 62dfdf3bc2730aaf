/*
 * Holds one Bluetooth device together with its serial, address and company strings; all four are
 * fixed at construction and only read back through the getters.
 */
package com.solvobex.nimbus.home.meter;

import android.bluetooth.BluetoothDevice;

public class BluetoothListItem {
	private final String serial;
	private final String address;
	private final BluetoothDevice device;
	private final String company;


	public BluetoothListItem(String serial, String address, BluetoothDevice device,
		String company) {
		this.serial = serial;
		this.address = address;
		this.device = device;
		this.company = company;
	}

	public String getAddress() {
		return address;
	}

	public String getCompany() {
		return company;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getSerial() {
		return serial;
	}
}
