/*
 * Holds the preference file name and the keys under which settings are stored; MainActivity reads
 * the startup flag through them, and CpGetPosition saves and reads the last coordinates.
 */
package com.dalrevo.mHealth.module;

public class Definition {
	public class Settings {
		public static final String PreferenceName = "dalrevo_mHealth";
		public static final String BoMacAddress = "BoMacAddress";
		public static final String BtMacAddress = "BtMacAddress";
		public static final String BeMacAddress = "BeMacAddress";
		public static final String PositionEnable = "PositionEnable";
		/**
		 * Stored data is found by these string values, not by the field names, which differ for
		 * both position keys.
		 */
		public static final String LatitudePosition = "LastLatitude";
		public static final String LongitudePosition = "LastLongitudePosition";
		public static final String EmailAddress1 = "EmailAddress1";
		public static final String EmailAddress2 = "EmailAddress2";
		public static final String EmailAddress3 = "EmailAddress3";
		public static final String AlwaysSend1 = "AlwaysSend1";
		public static final String AlwaysSend2 = "AlwaysSend2";
		public static final String AlwaysSend3 = "AlwaysSend3";
		public static final String havebeenStartup ="havebeenStartup";
	}
}
