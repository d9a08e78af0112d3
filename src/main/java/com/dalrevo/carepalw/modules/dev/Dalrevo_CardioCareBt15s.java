package com.dalrevo.carepalw.modules.dev;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Driver of the Cardio Care ECG recorder. The recorder sends a recording as lines: "B <seconds>
 * <heart rate bpm>" begins it (15 or 30 seconds), each "D <sample> <sample> ..." line carries
 * samples of 0 to 4095 taken 256 a second, and "E" ends it. The end reports the samples as a 15 s
 * or 30 s recording by the length announced, or as a plain recording for any other length.
 */
public class Dalrevo_CardioCareBt15s extends CpBtSerialDriver {

	private static int mModuleNr = CpDevModuleNr.NrDalrevo_CardioCareBT_15sec;

	public enum HandlerMessages {
		/**
		 * Offsets 2 to 9 from the module number keep this device's message numbers apart from the
		 * other drivers'.
		 */
		PacketGet(mModuleNr + 9),
		ReceivedData30sec(mModuleNr + 8),
		ReceivedData15sec(mModuleNr + 7),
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
		inStringMacAddress, outIntHr, outRawData
	}

	private int mSeconds = 0;
	private int mHr = 0;
	private ArrayList<Integer> mRawData = null;

	public Dalrevo_CardioCareBt15s(Handler pHandler, Bundle pBundle) {
		super(pHandler, pBundle.getString(Parameter.inStringMacAddress.toString()), HandlerMessages.Opening.value(),
				HandlerMessages.ConnectComplete.value(), HandlerMessages.ConnectFail.value(), HandlerMessages.ConnectionLess.value());
	}

	@Override
	protected void onReport(String pLine) {
		// Splits on runs of spaces; the line arrives trimmed, so vFields[0] is the tag.
		String[] vFields = pLine.split(" +");
		// A new "B" discards any recording not yet ended; a number that does not parse throws out
		// of onReport and ends the link as a drop. "D" and "E" before any "B", or after an "E",
		// are ignored.
		if (vFields[0].equals("B") && vFields.length == 3) {
			mSeconds = Integer.parseInt(vFields[1]);
			mHr = Integer.parseInt(vFields[2]);
			mRawData = new ArrayList<Integer>();
			send(HandlerMessages.PacketGet.value(), null);
		} else if (vFields[0].equals("D") && mRawData != null) {
			for (int i = 1; i < vFields.length; i++)
				mRawData.add(Integer.parseInt(vFields[i]));
		} else if (vFields[0].equals("E") && mRawData != null) {
			// "B 15 72" with 3840 samples (15 × 256) ends as ReceivedData15sec; the sample count
			// itself is not checked here.
			HandlerMessages vWhat = mSeconds == 15 ? HandlerMessages.ReceivedData15sec
					: mSeconds == 30 ? HandlerMessages.ReceivedData30sec : HandlerMessages.ReceivedData;
			Bundle vBundle = new Bundle();
			vBundle.putInt(Parameter.outIntHr.toString(), mHr);
			vBundle.putIntegerArrayList(Parameter.outRawData.toString(), mRawData);
			// The list leaves in the bundle and the next "B" starts a fresh one, so the receiver
			// owns it.
			mRawData = null;
			send(vWhat.value(), vBundle);
		}
	}
}
