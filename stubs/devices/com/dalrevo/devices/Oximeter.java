/*
 * Stand-in for the HemOxi Care pulse oximeter: reports each sample as "S <SpO2> <heart rate>" and
 * drops the link when the finger is taken out.
 */
package com.dalrevo.devices;

import java.io.IOException;

public class Oximeter extends BtDeviceStandIn {

	public Oximeter(String pName, String pMac) {
		super(pName, pMac);
	}

	public void sample(int pSpO2, int pHeartRate) throws IOException {
		send("S " + pSpO2 + " " + pHeartRate);
	}
}
