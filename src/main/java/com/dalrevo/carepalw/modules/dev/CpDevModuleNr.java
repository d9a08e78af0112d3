/*
 * Defines one integer number for each device or service module, grouped by kind. Every constant is
 * a distinct multiple of 100 between 1100 and 3800, so each number names exactly one module; no
 * constant takes 2200.
 */
package com.dalrevo.carepalw.modules.dev;

public class CpDevModuleNr {

	/**
	 * Status bar icons are numbered as modules of their own, separate from the questionnaire and
	 * reminder services at 3300 and 3400.
	 */
	public static final int NrCpStateBarIcon_Questionnaire       = 2800;
	public static final int NrCpStateBarIcon_MedicineReminder    = 2900;


	public static final int NrAnd_Ua767pbt                       = 2000;
	public static final int NrAnd_Uc321pbt                       = 1900;

	public static final int NrAvita_SC101                        = 2300;
	public static final int NrAvita_TS28                         = 1800;
	public static final int NrAvita_BP65                         = 1700;
	public static final int NrApex_GlucoSureVoice2               = 1100;

	public static final int NrDalrevo_Hemoxi                      = 1200;
	public static final int NrDalrevo_HemoxiFTSpO2                = 1400;

	/**
	 * The two timer variants of one device type each take a separate number, so the 15 and 30
	 * second variants can be told apart by number alone.
	 */
	public static final int NrDalrevo_CardioCareBT_15sec          = 2400; // CCBT mit zyklisch 15sec. Timer
	public static final int NrDalrevo_CardioCareBT_30sec          = 1500; // CCBT mit zyklisch 30sec. Timer
	public static final int NrDalrevo_ETH102bt                    = 1600;

	public static final int NrHcdemo                             = 3600;
	public static final int NrCpAutoLogout                       = 3500;

	public static final int NrNonin_9560Bt                       = 1300;

	public static final int NrPluse_Oximeter50F                  = 3800;


	public static final int NrCpUpdate = 3000;

	public static final int NrCpPingBackend = 3100;

	public static final int NrCpMrService = 3400; 	// Medikamenten-Erinnerungs-Dienst

	public static final int NrCpQsService = 3300; 	// Questionnaire-Dienst

	public static final int NrCpStateBarIcon_cloud = 2700; 	// Status-Icon
	public static final int NrCpHwCtrl = 2600; 	// Hardware-Ctrl


	/**
	 * Reaching the same arm device through the bridge dongle is a separate module from the direct
	 * connection at 2100.
	 */
	public static final int NrTyson_Evolve_btBridgeDongle          = 3200; // Tyson Evolve BP Arm using BT Bridge Dongle !
	public static final int NrTyson_LC32_btBridgeDongle            = 3700;

	public static final int NrTyson_Evolve                         = 2100; // Tyson Evolve BP Arm

	public static final int NrJnJ_OneTouch_UltraII_bt              = 2500;

}
