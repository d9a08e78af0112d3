/*
 * Stand-in for the Cardio Care ECG recorder: sends a recording as "B <seconds> <heart rate>", its
 * samples in "D ..." lines of one second (256 samples) each, and "E".
 */
package com.dalrevo.devices;

import java.io.IOException;

public class EcgRecorder extends BtDeviceStandIn {

	public EcgRecorder(String pName, String pMac) {
		super(pName, pMac);
	}

	/** Sends a recording announced as pSeconds long, whatever the number of pSamples. */
	public void record(int pSeconds, int pHeartRate, int[] pSamples) throws IOException {
		send("B " + pSeconds + " " + pHeartRate);
		for (int i = 0; i < pSamples.length; i += 256) {
			StringBuilder vLine = new StringBuilder("D");
			for (int j = i; j < Math.min(i + 256, pSamples.length); j++)
				vLine.append(' ').append(pSamples[j]);
			send(vLine.toString());
		}
		send("E");
	}
}
