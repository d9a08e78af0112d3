package com.dalrevo.carepalw.modules.dev;

import android.os.Bundle;
import android.os.Handler;

/**
 * Driver of the HemOxi fingertip pulse oximeter. It reports as the HemOxi Care does, one line a
 * sample, "S <SpO2 %> <heart rate bpm>", with the same Parameter keys, and numbers its messages
 * from its own module number.
 */
public class Dalrevo_HemoxiFTSpO2 extends Dalrevo_Hemoxi {

	private static int mModuleNr = CpDevModuleNr.NrDalrevo_HemoxiFTSpO2;

	/**
	 * Hides Dalrevo_Hemoxi.HandlerMessages: handlers must match this enum's values, counted from
	 * NrDalrevo_HemoxiFTSpO2, not the parent's.
	 */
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

	public Dalrevo_HemoxiFTSpO2(Handler pHandler, Bundle pBundle) {
		// Hands its own numbers to the parent, so the same parsing sends them.
		super(pHandler, pBundle, HandlerMessages.Opening.value(), HandlerMessages.ConnectComplete.value(),
				HandlerMessages.ConnectFail.value(), HandlerMessages.ConnectionLess.value(), HandlerMessages.ReceivedData.value());
	}
}
