package com.dalrevo.carepalw.modules.dev;

import android.os.Bundle;
import android.os.Handler;

/**
 * Driver of the ETH-102 ear thermometer. The thermometer reports each measurement as one line,
 * "T <temperature> <unit>", in the unit C or F that it is set to, e.g. "T 36.6 C" or "T 100.9 F";
 * other lines are ignored. The temperature is handed on in °C, the unit as the thermometer's.
 */
public class Dalrevo_ETH102bt extends CpBtSerialDriver {

	private static int mModuleNr = CpDevModuleNr.NrDalrevo_ETH102bt;

	public enum HandlerMessages {
		Unit(mModuleNr + 7),
		ConnectionLess(mModuleNr + 6),
		ReceivedData(mModuleNr + 5),
		ConnectComplete(mModuleNr + 4),
		ConnectFail(mModuleNr + 3),
		Opening(mModuleNr + 2);

		private final int value;

		private HandlerMessages(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public enum Parameter {
		inStringMacAddress, outDoubleTemp, outStringUnit
	}

	public Dalrevo_ETH102bt(Handler pHandler, Bundle pBundle) {
		super(pHandler, pBundle.getString(Parameter.inStringMacAddress.toString()), HandlerMessages.Opening.value(),
				HandlerMessages.ConnectComplete.value(), HandlerMessages.ConnectFail.value(), HandlerMessages.ConnectionLess.value());
	}

	@Override
	protected void onReport(String pLine) {
		String[] vFields = pLine.split(" +");
		if (vFields.length == 3 && vFields[0].equals("T")) {
			// A temperature that does not parse throws and ends the link as a drop.
			double vTemp = Double.parseDouble(vFields[1]);
			Bundle vBundle = new Bundle();
			// Fahrenheit to Celsius: (100.9 − 32) / 1.8 ≈ 38.28; any unit other than "F" is taken
			// as Celsius already.
			vBundle.putDouble(Parameter.outDoubleTemp.toString(), vFields[2].equals("F") ? (vTemp - 32) / 1.8 : vTemp);
			// Passed on as sent, so the screens can show readings in the thermometer's own unit.
			vBundle.putString(Parameter.outStringUnit.toString(), vFields[2]);
			send(HandlerMessages.ReceivedData.value(), vBundle);
		}
	}
}
