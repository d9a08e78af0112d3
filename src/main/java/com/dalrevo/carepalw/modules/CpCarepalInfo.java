package com.dalrevo.carepalw.modules;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.NodeList;

public class CpCarepalInfo
{

	private static String SysName = "carepalw:";
	private static String JavName = "CpCareoalInfo.java:";

	private static String mCarepalId = "";

	/*
	 *  Carepal ID is built from:
	 *  Wifi Adapter MAC
	 *  Bluetooth Adapter MAC
	 *  If either MAC is empty, the serial number and both MACs are encrypted instead.
	 */
	public static String GetCarepalID(Activity pCurrentActivity)
	{
		String tempMachineId = "";
		String mError = "Fail to get CarepalID.";
		// Start from the error text so that any exception caught below returns it instead of an
		// ID.
		mCarepalId = mError;

		try
		{
			/* Serial Number */
			String serialNumber = "";
			try
			{
				// SystemProperties is reached by reflection. If the lookup fails, serialNumber
				// stays empty and the ID is still built from the MACs.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialNumber = (String) get.invoke(c, "ro.serialno");
			}
			catch (Exception ignored)
			{ }

			// A null serial becomes "NULL" so the joined string at the encrypted branch always has
			// three fields.
			if (serialNumber == null)
			{
				serialNumber = "NULL";
			}

			/*
			 * Get Wifi Adapter MAC
			 * If WIFI is disabled, enable it to read the address,
			 * then set WIFI back to the disabled state.
			 */
			WifiManager wm = (WifiManager) pCurrentActivity.getSystemService(Context.WIFI_SERVICE);
			// The state is captured before any change so Wifi can be put back only if this method
			// enabled it.
			int vCurrentWifiState = wm.getWifiState();

			if (vCurrentWifiState != WifiManager.WIFI_STATE_ENABLED)
			{
				wm.setWifiEnabled(true);
			}

			String strWifiMac = wm.getConnectionInfo().getMacAddress();

			if (strWifiMac == null)
			{
				return mError + " Wifi is disable.";
			}

			if (vCurrentWifiState != WifiManager.WIFI_STATE_ENABLED)
			{
				wm.setWifiEnabled(false);
			}

			/* Get Bluetooth Adapter MAC */
			String strBtMac = "";

			// Repeats until the adapter reports an address. Each pass that gets null starts
			// another enable request.
			do
			{
				BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Local Bluetooth adapter
				strBtMac = m_BluetoothAdapter.getAddress();
				if (strBtMac == null)
				{
					/* Bluetooth is disable, enable it.  */
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); //an Intent for enable BT Adapter
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					pCurrentActivity.startActivity(intent);
				}
			} while (strBtMac == null);

			// Both MACs must be non-empty. Otherwise the ID is the encrypted hex of
			// "serial;wifiMac;btMac".
			if (!strWifiMac.equals("") && !strBtMac.equals(""))
			{
				strWifiMac = strWifiMac.replace(":", "");
				strBtMac = strBtMac.replace(":", "");
				mCarepalId = "";
				int i;
				// Expects 12 hex digits per MAC once the colons are removed; a shorter one throws
				// and the error text is returned. For Wifi AABBCCDDEEFF and BT 112233445566, the
				// result is FF11EE22DD33CC44BB55AA66 (24 digits).
				for (i = 0; i < 6; i++)
				{
					/* 
					 * Interleave the Wifi MAC bytes (in reverse order)
					 * with the Bluetooth MAC bytes.
					 */
					mCarepalId = mCarepalId
							+ (strWifiMac.substring(10 - i * 2, 10 - i * 2 + 2) + strBtMac
									.substring(i * 2, i * 2 + 2));
				}

				/* 
				 * Compress ID :
				 *  Convert each 6 hex digit section to BASE36,
				 *  left-pad it with "0" to at least 5 characters,
				 *  and join the sections with "-".
				 */
				int pos = 6;
				// 24 digits make 4 groups of 6. The largest group, FFFFFF (16777215), is "9zldr"
				// in base 36, so padding to 5 gives every group exactly 5 characters and the ID 23
				// characters. For example, 000001 becomes "00001".
				for (i = 0; i < mCarepalId.length(); i += pos)
				{
					long mNumber = Long.valueOf(mCarepalId.substring(i, i + pos), 16);
					String tempPartIds = Long.toString(mNumber, 36);

					while (tempPartIds.length() <= 4)
					{
						tempPartIds = "0" + tempPartIds;
					}

					tempMachineId += tempPartIds + "-";
				}
				mCarepalId = tempMachineId.substring(0, tempMachineId.length() - 1);
				// Long.toString gives lowercase letters. Machine list entries are compared in
				// uppercase.
				mCarepalId = mCarepalId.toUpperCase();
			}
			else
			{
				mCarepalId = serialNumber + ";" + strWifiMac + ";" + strBtMac;
				mCarepalId = Encrypt_AES_3DES(mCarepalId, "ID_KEY_PLACEHOLDER");
			}
		}
		catch (Exception e)
		{
			Log.e(
					SysName,
					SysName + JavName + "GetCarepalID(),m=" + e.getMessage() + "s=" + e.getStackTrace()
							+ "");
		}
		return mCarepalId;
	}

	/**
	 * AES encryption
	 *
	 * @param strSecretContent
	 *        Secret context    
	 * @param strPwd
	 *        Password    
	 * @return Hex string  
	 */
	private static String Encrypt_AES_3DES(String strSecretContent, String strPwd)
	{
		// Get raw password
		byte[] keyOrg = new String(strPwd).getBytes();

		// Derive a 128 bit key from the MD5 of the password.
		byte[] keyMd5Bytes;
		try
		{
			// MD5 always yields 16 bytes, giving a 128-bit AES key. The same bytes serve as the
			// IV.
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(keyOrg);
			keyMd5Bytes = algorithm.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}

		// Plain content bytes
		byte[] secret = new String(strSecretContent).getBytes();

		// Encrypt
		byte[] encrypted = (byte[]) null;
		try
		{
			// With PKCS5 padding the output is rounded up to the next multiple of 16 bytes. A
			// 20-byte input gives 32 bytes, or 64 hex characters.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(
					Cipher.ENCRYPT_MODE,
					new SecretKeySpec(keyMd5Bytes, "AES"),
					new IvParameterSpec(keyMd5Bytes));
			encrypted = cipher.doFinal(secret);
		}
		catch (Exception e)
		{
			Log.e(
					SysName,
					SysName + JavName + "Encrypt_AES_3DES(), m=" + e.getMessage() + "s="
							+ e.getStackTrace() + "");
		}

		return toHexString(encrypted);
	}

	/**
	 * AES Decrypt
	 *
	 * @param strCipherContent
	 *        Ciphertext  
	 * @param strPwd
	 *        Password 
	 * @return Secret context 
	 */
	private static String Decrypt_AES_3DES(String strCipherContent, String strPwd)
	{
		// Get raw password
		byte[] keyOrg = new String(strPwd).getBytes();

		// Derive a 128 bit key from the MD5 of the password.
		byte[] keyMd5Bytes;
		try
		{
			// This must match the key derivation in Encrypt_AES_3DES, or doFinal fails on the
			// padding.
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(keyOrg);
			keyMd5Bytes = algorithm.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}

		// Cipher content bytes
		byte[] secret = hex2Byte(strCipherContent);
		byte[] encrypted = (byte[]) null;
		// Decrypt
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(
					Cipher.DECRYPT_MODE,
					new SecretKeySpec(keyMd5Bytes, "AES"),
					new IvParameterSpec(keyMd5Bytes));

			encrypted = cipher.doFinal(secret);
		}
		catch (Exception exp)
		{
			Log.e("", "carepalw: CpCryptions.java, " + exp.getMessage() + exp.getStackTrace());
		}

		return new String(encrypted);
	}

	/**
	 * the string which is in Hex format  to byte array
	 *
	 * @param str 
	 *        String which is in Hex format
	 * @return Byte array that represents a Hex string.
	 */
	private static byte[] hex2Byte(String str)
	{
		// An odd trailing character is ignored, and non-hex pairs throw NumberFormatException. For
		// example, "0AFF" becomes {0x0A, -1}.
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Change byte array to Hex string
	 *
	 * @param b
	 * @return Hex string 
	 */
	private static String toHexString(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		// Output is two uppercase digits per byte, so 0x0A becomes "0A".
		for (int i = 0; i < b.length; i++)
		{
			// "| 0x100" keeps the leading zero, substring(1) drops the extra digit.
			String plainText = Integer.toHexString(0xff & b[i] | 0x100).substring(1);
			sb.append(plainText.toUpperCase());
		}
		return sb.toString();
	}

	/* Is this legal machine to use carepal?  */
	public static boolean isLegalMachineId(int pResourceId, Activity pCurrentActivity)
	{
		boolean vResult = false;
		try
		{
			/* Is this legal tablet ? */
			Random vRd = new Random(new Date().getTime());
			// Temp XML file
			String vListFile = Long.toHexString(vRd.nextLong()) + ".xml";
			String vResourceFile = pCurrentActivity.getFilesDir().toString() + "/" + vListFile;
			new File(vResourceFile).createNewFile();
			mCarepalId = GetCarepalID(pCurrentActivity);

			CopyRawResourceTo(pResourceId, vResourceFile, pCurrentActivity);
			CpXmlDom mXmlMachineList = new CpXmlDom(pCurrentActivity.getFilesDir().toString(), "/"
					+ vListFile);

			// Look up this machine in the list
			NodeList nodes = (NodeList) mXmlMachineList.Query(
					"/MachineList/Carepal[@machineId='" + mCarepalId + "']",
					XPathConstants.NODESET);
			// Legal only if at least one Carepal entry has a machineId exactly equal to this
			// device's ID.
			if (nodes.getLength() > 0)
			{
				vResult = true;
			}
			else
			{
				vResult = false;
			}
			File vFile = new File(vResourceFile);
			vFile.delete();
		}
		catch (Exception e)
		{
			Log.e(
					SysName,
					SysName + JavName + "isLegalMachineId(), m=" + e.getMessage() + "s="
							+ e.getStackTrace() + "");
		}
		return vResult;
	}

	/* Is this legal machine to use carepal?  */
	public static boolean isLegalMachineId(String pCipherContent, Activity pCurrentActivity)
	{
		boolean vResult = false;
		try
		{
			/* Get current tablet  carepal Id */
			mCarepalId = GetCarepalID(pCurrentActivity);
			/* Is this legal tablet ? */
			String sXmlPlainContext = Decrypt_AES_3DES(pCipherContent, "LIST_KEY_PLACEHOLDER"); // Get original XML file content by decrypting
			CpXmlDom mXmlMachineList = new CpXmlDom(sXmlPlainContext);

			NodeList nodes = (NodeList) mXmlMachineList.Query(
					"/MachineList/Carepal[@machineId='" + mCarepalId + "']",
					XPathConstants.NODESET);
			if (nodes.getLength() > 0)
			{
				vResult = true;
			}
			else
			{
				vResult = false;
			}
		}
		catch (Exception e)
		{
			Log.e(
					SysName,
					SysName + JavName + "isLegalMachineId(), m=" + e.getMessage() + "s="
							+ e.getStackTrace() + "");
		}
		return vResult;
	}

	/* Get Screen Width /Pixels */
	public static int getScreenWidth(Activity pCurrentActivity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		pCurrentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/* Get Screen Height /Pixels */
	public static int getScreenHeight(Activity pCurrentActivity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		pCurrentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/* Copy Resource to File */
	private static boolean CopyRawResourceTo(int pId, String pFullFileName, Activity pCurrentActivity)
	{
		boolean vResult = false;
		try
		{
			InputStream iStream = pCurrentActivity.getResources().openRawResource(pId);
			OutputStream oStream = new FileOutputStream(pFullFileName);
			int bLength = 0;
			byte[] buffer = new byte[1024];

			// read returns -1 at the end of the stream. The result is true only after the whole
			// resource is written.
			while ((bLength = iStream.read(buffer)) > 0)
			{
				oStream.write(buffer, 0, bLength);
			}
			iStream.close();
			oStream.flush();
			oStream.close();
			vResult = true;
		}
		catch (Exception e)
		{
			Log.e(
					SysName,
					SysName + JavName + "CopyRawResourceTo(),m=" + e.getMessage() + "s="
							+ e.getStackTrace() + "");
		}
		return vResult;
	}

}
