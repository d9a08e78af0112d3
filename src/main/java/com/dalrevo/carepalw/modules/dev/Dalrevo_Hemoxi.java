package com.dalrevo.carepalw.modules.dev;

import android.os.Bundle;
import android.os.Handler;

/**
 * Driver of the HemOxi Care pulse oximeter. While it measures, the oximeter reports each sample as one
 * line, "S <SpO2 %> <heart rate bpm>", e.g. "S 97 72"; other lines are ignored. It drops the link
 * when the measurement ends.
 */
public class Dalrevo_Hemoxi extends CpBtSerialDriver {

	private static int mModuleNr = CpDevModuleNr.NrDalrevo_Hemoxi;

	public enum HandlerMessages {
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
		inStringMacAddress, outIntSpO2, outIntHr
	}

	/**
	 * Set by each subclass, so one report parser serves oximeters whose messages are numbered
	 * apart.
	 */
	private final int mReceivedData;

	public Dalrevo_Hemoxi(Handler pHandler, Bundle pBundle) {
		this(pHandler, pBundle, HandlerMessages.Opening.value(), HandlerMessages.ConnectComplete.value(),
				HandlerMessages.ConnectFail.value(), HandlerMessages.ConnectionLess.value(), HandlerMessages.ReceivedData.value());
	}

	/** For an oximeter of the same report format that numbers its messages in its own way. */
	protected Dalrevo_Hemoxi(Handler pHandler, Bundle pBundle, int pOpening, int pConnectComplete, int pConnectFail,
			int pConnectionLess, int pReceivedData) {
		super(pHandler, pBundle.getString(Parameter.inStringMacAddress.toString()), pOpening, pConnectComplete, pConnectFail,
				pConnectionLess);
		mReceivedData = pReceivedData;
	}

	@Override
	protected void onReport(String pLine) {
		String[] vFields = pLine.split(" +");
		// One message a sample, nothing buffered here; a line of another tag or field count is
		// ignored.
		if (vFields.length == 3 && vFields[0].equals("S")) {
			Bundle vBundle = new Bundle();
			// A non-numeric field throws NumberFormatException, which ends the link as a drop
			// (ConnectionLess).
			vBundle.putInt(Parameter.outIntSpO2.toString(), Integer.parseInt(vFields[1]));
			vBundle.putInt(Parameter.outIntHr.toString(), Integer.parseInt(vFields[2]));
			send(mReceivedData, vBundle);
		}
	}
}
