package com.obsara.android.baracodamanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceUI
{
	// member vars
	private BluetoothDevice device;

	public BluetoothDeviceUI(BluetoothDevice device)
	{
		this.device = device;
	}

	public BluetoothDeviceUI(String address)
	{
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	@Override
	public String toString()
	{
		return BluetoothDeviceUI.toString(this.device);
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	/**
	 * Returns null for a null device; otherwise the name and the address on two separate lines.
	 */
	public static String toString(BluetoothDevice device)
	{
		if (device == null) return null;

		return String.format("%s\n%s", device.getName(), device.getAddress());
	}
}
