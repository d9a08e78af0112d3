package com.dalrevo.carepalw.modules.dev;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * The serial link that the Bluetooth device drivers share: Open() connects an RFCOMM socket
 * (serial port profile) to the device's MAC on a thread of its own, reports Opening, then
 * ConnectComplete or ConnectFail, and hands each text line the device sends to the driver.
 * ConnectionLess is reported when the link drops while open; Close() ends the link without it.
 */
abstract class CpBtSerialDriver {

	/**
	 * The well-known serial port profile service UUID that RFCOMM serial devices listen on.
	 */
	private static final UUID SerialPortProfile = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private final String mMacAddress;
	private final int mOpening, mConnectComplete, mConnectFail, mConnectionLess;
	/**
	 * Volatile: written by the link thread, read and changed by Close() on another.
	 */
	private volatile BluetoothSocket mSocket = null;
	private volatile boolean mIsOpen = false;

	CpBtSerialDriver(Handler pHandler, String pMacAddress, int pOpening, int pConnectComplete, int pConnectFail, int pConnectionLess) {
		mHandler = pHandler;
		mMacAddress = pMacAddress;
		mOpening = pOpening;
		mConnectComplete = pConnectComplete;
		mConnectFail = pConnectFail;
		mConnectionLess = pConnectionLess;
	}

	/** Turns one line of the device's report into messages. */
	protected abstract void onReport(String pLine);

	public void Open() {
		Thread vThread = new Thread() {
			@Override
			public void run() {
				link();
			}
		};
		// Daemon, so a link blocked in connect or read does not keep the process alive.
		vThread.setDaemon(true);
		vThread.start();
	}

	public void Close() {
		// Cleared before the socket closes, so the read loop it wakes ends without reporting
		// ConnectionLess.
		mIsOpen = false;
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			Log.e("carepalw:", "CpBtSerialDriver.Close(),m=" + e.getMessage());
		}
	}

	protected void send(int pWhat, Bundle pData) {
		Message vMsg = new Message();
		vMsg.what = pWhat;
		if (pData != null)
			vMsg.setData(pData);
		// onReport runs on the link thread; only these messages cross to the handler's thread, so
		// a driver's fields stay on the link thread.
		mHandler.sendMessage(vMsg);
	}

	private void link() {
		send(mOpening, null);
		BufferedReader vReader;
		try {
			// Any failure here, Bluetooth off or absent or a bad MAC included, reports ConnectFail
			// and ends the thread.
			mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mMacAddress).createRfcommSocketToServiceRecord(SerialPortProfile);
			mSocket.connect();
			// Lines are read as US-ASCII and end at \n, \r or \r\n.
			vReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "US-ASCII"));
		} catch (Exception e) {
			send(mConnectFail, null);
			return;
		}
		mIsOpen = true;
		send(mConnectComplete, null);
		try {
			String vLine;
			while (mIsOpen && (vLine = vReader.readLine()) != null) {
				// Checked again because Close() may run while readLine is blocked; a line read
				// after it is dropped.
				if (mIsOpen)
					onReport(vLine.trim());
			}
		} catch (Exception e) {
			Log.e("carepalw:", "CpBtSerialDriver.link(),m=" + e.getMessage());
		}
		// Only a drop that Close() did not ask for reports ConnectionLess; an exception thrown by
		// onReport counts as such a drop.
		if (mIsOpen) {
			mIsOpen = false;
			send(mConnectionLess, null);
		}
	}
}
