/*
 * Exercises CpMailSender, CpCarepalInfo and CpHistory under Robolectric. The mail test starts a
 * local SMTP server and feeds report intents to the service. It then checks each received
 * message's subject, recipient, HTML body and inline chart part. After the server stops, the same
 * report must end in the failure toast. The machine ID test fakes the Wi-Fi and Bluetooth MAC
 * addresses before each ID is computed, then builds an encrypted machine list and expects the
 * licence check to refuse it. The history test writes readings for two users and reads back each
 * factor's last reading and its time.
 */
package com.dalrevo.mHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrevo.carepalw.modules.CpCarepalInfo;
import com.dalrevo.carepalw.modules.CpHistory;
import com.dalrevo.carepalw.modules.CpMailSender;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The report mail service, the machine ID and licence check, and the history queries. */
public class ServicesTest extends AppTest {

	private static GreenMail smtpServer() {
		GreenMail vServer = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		vServer.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		vServer.start();
		return vServer;
	}

	/**
	 * Builds the service with the report intent, then runs onCreate and one onStartCommand with
	 * start ID 1. Delivery is observed afterwards, through the toast or the server.
	 */
	private void mail(Intent pReport) throws InterruptedException {
		Robolectric.buildService(CpMailSender.class, pReport).create().startCommand(0, 1);
	}

	/**
	 * Hands idleUntil a check for a toast with exactly this text. The text is returned so a caller
	 * can reuse it.
	 */
	private String waitForToast(String pText) throws InterruptedException {
		idleUntil(() -> ShadowToast.showedToast(pText), 15000);
		return pText;
	}

	@Test
	public void reportsAreMailedWithTheirChart() throws Exception {
		// The chart only has to exist under the app's files directory so the service has an image
		// to attach. A few bytes are written, not a full image.
		File vChart = new File(app.getFilesDir(), "chart.png");
		try (FileOutputStream vOut = new FileOutputStream(vChart)) {
			vOut.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		}
		// Started before any report is sent, so the first send finds a listener.
		GreenMail vServer = smtpServer();
		try {
			// A body temperature report ("BT") with both warning limits, the chart path and one
			// recipient.
			mail(new Intent(app, CpMailSender.class).putExtra("Type", "BT").putExtra("Temp", "37.8")
					.putExtra("MeasuringDate", "2026/12/12 09:30:00").putExtra("WarningTempMax", "38")
					.putExtra("WarningTempMin", "35").putExtra("ImagePath", vChart.getPath()).putExtra("MailAdd", "doctor@example.com"));
			waitForToast("Successfully sent");
			// Index 0 is this report because nothing else has reached the server yet.
			MimeMessage vReport = vServer.getReceivedMessages()[0];
			assertEquals("[Notice]Body Temperature Record", vReport.getSubject());
			assertEquals("doctor@example.com", vReport.getAllRecipients()[0].toString());
			// The message is multipart. Part 0 carries the HTML body and part 1 the chart,
			// attached inline under the Content-ID checked below.
			MimeMultipart vParts = (MimeMultipart) vReport.getContent();
			String vHtml = GreenMailUtil.getBody(vParts.getBodyPart(0));
			assertTrue(vHtml.contains("37.8") && vHtml.contains("2026/12/12 09:30:00"));
			assertEquals("<ChartOfBOUnknowUser>", vParts.getBodyPart(1).getHeader("Content-ID")[0]);
			assertEquals("inline", vParts.getBodyPart(1).getDisposition());

			// two reports queued on one running service: each mail holds its own report only
			ServiceController<CpMailSender> vService = Robolectric.buildService(CpMailSender.class,
					new Intent(app, CpMailSender.class).putExtra("Type", "BP").putExtra("SYS", "128").putExtra("DIA", "84")
					.putExtra("HR", "70").putExtra("MeasuringDate", "2026/12/12 10:00:00").putExtra("WarningSYSMax", "140")
					.putExtra("WarningSYSMin", "90").putExtra("WarningDIAMax", "90").putExtra("WarningDIAMin", "60")
					.putExtra("WarningHRMax", "100").putExtra("WarningHRMin", "50").putExtra("MailAdd", "family@example.com"))
					.create().startCommand(0, 1);
			// withIntent replaces the controller's intent, and startCommand(0, 2) delivers the
			// weight report as a second start of the same service instance. The check that mail 2
			// lacks "128" depends on this.
			vService.withIntent(new Intent(app, CpMailSender.class).putExtra("Type", "BW").putExtra("Weight", "71.5")
					.putExtra("MeasuringDate", "2026/12/12 10:05:00").putExtra("WarningWeightMax", "90")
					.putExtra("WarningWeightMin", "50").putExtra("MailAdd", "family@example.com")).startCommand(0, 2);
			// Three messages are expected now: the temperature report plus these two.
			// waitForIncomingEmail returns false if they do not all arrive within 15000 ms.
			assertTrue(vServer.waitForIncomingEmail(15000, 3));
			// Index 1 is expected to be the pressure report, so the test relies on the service
			// sending in the order the reports were started.
			MimeMessage vPressure = vServer.getReceivedMessages()[1];
			assertEquals("[Notice]Blood Pressure measurement Record", vPressure.getSubject());
			assertEquals("family@example.com", vPressure.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(vPressure).contains("128"));
			String vWeight = GreenMailUtil.getBody(vServer.getReceivedMessages()[2]);
			// The weight mail must carry 71.5 but not the systolic 128 from the report before it,
			// so no field carries over between starts.
			assertTrue(vWeight.contains("71.5") && !vWeight.contains("128"));

			// a peak flow report without its PEF and FEV1 figures takes 1 for each
			mail(new Intent(app, CpMailSender.class).putExtra("Type", "PF").putExtra("MeasuringDate", "2026/12/12 10:10:00")
					.putExtra("WarningPFMax", "500").putExtra("WarningPFMed", "400").putExtra("WarningPFMin", "300")
					.putExtra("MailAdd", "chest@clinic.example"));
			// This is the fourth message overall, and the only one sent to the clinic.example
			// domain.
			assertTrue(vServer.waitForIncomingEmail(15000, 4));
			// The raw message stream is read whole, rather than through getBody, so the exact font
			// markup around the 1 is matched.
			assertTrue(new String(vServer.getReceivedMessagesForDomain("clinic.example")[0].getInputStream().readAllBytes(), "UTF-8").contains("<font color=\"#FF0000\">1</font>"));
		} finally {
			// Stopping the server frees the port, so the next send has nobody to deliver to.
			vServer.stop();
		}

		// no server listening
		ShadowToast.reset();
		// The same temperature report as before. ShadowToast.reset just above clears the earlier
		// success toast, so the assertion after the wait sees only toasts from this attempt.
		mail(new Intent(app, CpMailSender.class).putExtra("Type", "BT").putExtra("Temp", "37.8")
				.putExtra("MeasuringDate", "2026/12/12 09:30:00").putExtra("WarningTempMax", "38")
				.putExtra("WarningTempMin", "35").putExtra("ImagePath", vChart.getPath()).putExtra("MailAdd", "doctor@example.com"));
		waitForToast("Send Fail");
		assertFalse(ShadowToast.showedToast("Successfully sent"));
	}

	/**
	 * Enables Wi-Fi and gives Robolectric's Wi-Fi and Bluetooth shadows the two MAC addresses,
	 * then returns what GetCarepalID computes. Each call overwrites the previous addresses, so the
	 * calls do not depend on each other.
	 */
	private String machineId(Activity pActivity, String pWifiMac, String pBluetoothMac) {
		WifiManager vWifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		vWifi.setWifiEnabled(true);
		WifiInfo vInfo = ShadowWifiInfo.newInstance();
		shadowOf(vInfo).setMacAddress(pWifiMac);
		shadowOf(vWifi).setConnectionInfo(vInfo);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(pBluetoothMac);
		return CpCarepalInfo.GetCarepalID(pActivity);
	}

	@Test
	public void machineIdLicenceCheckAndScreenSize() throws Exception {
		// The activity is only handed to CpCarepalInfo as its context.
		Activity vActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Wi-Fi bytes reversed, interleaved with the Bluetooth bytes, six hex digits a base-36 part
		assertEquals("3CBWK-7AYFG-1CYZ5-9ABCV", machineId(vActivity, "00:11:22:33:44:55", "AA:BB:CC:DD:EE:FF"));
		// A second pair of addresses must give a different ID.
		assertEquals("3QRF2-8SDZM-1QVIZ-70WBP", machineId(vActivity, "0A:1B:2C:3D:4E:5F", "F0:E1:D2:C3:B4:A5"));

		// a machine list that names another machine refuses this one
		String vList = "<MachineList><Carepal machineId=\"3CBWK-7AYFG-1CYZ5-9ABCV\"/></MachineList>";
		// The list is encrypted with AES-CBC and PKCS5 padding. The key is the 16-byte MD5 digest
		// of a fixed string and also serves as the IV. The ciphertext is hex-encoded in upper
		// case, two digits per byte, as the check's input.
		byte[] vKey = MessageDigest.getInstance("MD5").digest("LIST_KEY_PLACEHOLDER".getBytes());
		Cipher vCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		vCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vKey, "AES"), new IvParameterSpec(vKey));
		StringBuilder vHex = new StringBuilder();
		for (byte vByte : vCipher.doFinal(vList.getBytes()))
			vHex.append(String.format("%02X", vByte));
		// The list names the first ID, but the device now holds the second pair of addresses from
		// the last machineId call, so the check must refuse it.
		assertFalse(CpCarepalInfo.isLegalMachineId(vHex.toString(), vActivity));
		// The int overload is given a layout ID and must refuse as well.
		assertFalse(CpCarepalInfo.isLegalMachineId(R.layout.activity_main, vActivity));

		// The screen size getters must match the activity's display metrics.
		assertEquals(vActivity.getResources().getDisplayMetrics().widthPixels, CpCarepalInfo.getScreenWidth(vActivity));
		assertEquals(vActivity.getResources().getDisplayMetrics().heightPixels, CpCarepalInfo.getScreenHeight(vActivity));
	}

	@Test
	public void lastReadingOfAFactorAndItsTime() throws Exception {
		CpHistory vHistory = new CpHistory("user1");
		SimpleDateFormat vMsDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// setHours changes only the hour, so both days keep the current minute and second. Today's
		// reading at hour 7 is newer than yesterday's at hour 8 only by its date.
		Date vYesterday = new Date(System.currentTimeMillis() - 86400000L), vToday = new Date();
		vYesterday.setHours(8);
		vToday.setHours(7);
		vHistory.Add("<rec type=\"bt\" msDate=\"" + vMsDate.format(vYesterday) + "\" temp=\"36.5\" lat=\"\" lot=\"\"/>", vYesterday);
		vHistory.Add("<rec type=\"bo\" msDate=\"" + vMsDate.format(vYesterday) + "\" oxy=\"95 \" hr=\"70 \" fetchtime=\"1 \" lat=\"\" lot=\"\"/>", vYesterday);
		vHistory.Add("<rec type=\"bt\" msDate=\"" + vMsDate.format(vToday) + "\" temp=\"37.2\" lat=\"\" lot=\"\"/>", vToday);
		ArrayList<Integer> vRaw = new ArrayList<Integer>();
		vRaw.add(2048);
		// The ECG overload also takes the raw samples and a file name for them. One sample is
		// enough here.
		vHistory.Add("<rec type=\"be\" msDate=\"" + vMsDate.format(vToday) + "\" hr=\"75\" raw=\"r\" lat=\"\" lot=\"15\"/>", vRaw, "r.raw", vToday);
		// another user, whose name ends in this one's, has a newer day file
		Date vTomorrow = new Date(vToday.getTime() + 86400000L);
		// "otheruser1" ends in "user1" and holds a newer reading, 39.9. The bt assertion below
		// expects 37.2, so user1's queries must skip it.
		new CpHistory("otheruser1").Add("<rec type=\"bt\" msDate=\"" + vMsDate.format(vTomorrow) + "\" temp=\"39.9\" lat=\"\" lot=\"\"/>", vTomorrow);

		// Each factor comes back in its own format: temperature as stored, the stored "95 " SpO2
		// as 95%, and ECG as "HR:" followed by the heart rate.
		assertEquals("37.2", vHistory.GetLastReading("bt"));
		assertEquals("95%", vHistory.GetLastReading("bo"));
		assertEquals("HR:75", vHistory.GetLastReading("be"));
		// Today's date is formatted and parsed again to drop its milliseconds. It is then
		// formatted as day, short month name and year, followed by twelve-hour time and AM/PM.
		assertEquals("Last Measurement: " + new SimpleDateFormat("dd/MMM/yyyy    hh:mm:ss a").format(vMsDate.parse(vMsDate.format(vToday), new java.text.ParsePosition(0))),
				vHistory.GetLastReadingTime());

		// a reading the card cannot take is not reported as added
		File vFolder = AppTest.historyFolder();
		// The history folder is moved aside as "his.kept" and replaced by a plain file of the same
		// name, so the next write cannot go into a folder.
		assertTrue(vFolder.renameTo(new File(vFolder.getParentFile(), "his.kept")) && vFolder.createNewFile());
		// Add returns false when the record could not be written.
		assertFalse(vHistory.Add("<rec type=\"bt\" msDate=\"" + vMsDate.format(vToday) + "\" temp=\"36.9\" lat=\"\" lot=\"\"/>", vToday));
	}
}
