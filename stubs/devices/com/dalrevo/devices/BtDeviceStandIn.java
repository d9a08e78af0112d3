/*
 * Stand-in for a Bluetooth device of mHealth's, for Robolectric: it can be paired with the phone,
 * be found by a scan (ACTION_FOUND), and talk over the RFCOMM link that the app's driver opens,
 * one text line a report in the driver's format. Closing its end is the link dropping.
 */
package com.dalrevo.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class BtDeviceStandIn {

	private static final UUID SerialPortProfile = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice mDevice;

	public BtDeviceStandIn(String pName, String pMac) {
		mDevice = ShadowBluetoothDevice.newInstance(pMac);
		shadowOf(mDevice).setName(pName);
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	/** Pairs it with the phone: from then on it stands among the adapter's bonded devices. */
	public void pair() {
		BluetoothAdapter vAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> vBonded = new HashSet<BluetoothDevice>(vAdapter.getBondedDevices());
		vBonded.add(mDevice);
		shadowOf(vAdapter).setBondedDevices(vBonded);
	}

	/** Answers a scan: the phone broadcasts that it found this device. */
	public void announce(Context pContext) {
		Intent vFound = new Intent(BluetoothDevice.ACTION_FOUND);
		vFound.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
		pContext.sendBroadcast(vFound);
	}

	/** Sends one report line to the connected phone; blocks while the phone has not read on. */
	protected void send(String pLine) throws IOException {
		PipedOutputStream vLink = link();
		vLink.write((pLine + "\n").getBytes(StandardCharsets.US_ASCII));
		vLink.flush();
	}

	/** Ends the link from the device's side, as when it is switched off or goes out of range. */
	public void dropLink() throws IOException {
		link().close();
	}

	private PipedOutputStream link() throws IOException {
		return shadowOf(mDevice.createRfcommSocketToServiceRecord(SerialPortProfile)).getInputStreamFeeder();
	}
}
