/*
 * Stand-in for the ETH-102 ear thermometer: reports a measurement as "T <temperature> <unit>".
 */
package com.dalrevo.devices;

import java.io.IOException;

public class Thermometer extends BtDeviceStandIn {

	public Thermometer(String pName, String pMac) {
		super(pName, pMac);
	}

	/** Measures pTemperature in pUnit, "C" or "F". */
	public void measure(double pTemperature, String pUnit) throws IOException {
		send("T " + pTemperature + " " + pUnit);
	}
}
