/*
 * Lists a user's stored ECG records of type "be" from XML history files on external storage, draws
 * the waveform of the chosen record, and lets the user delete the record or e-mail its chart.
 * onCreate runs initial (paths, buttons and the history file list), then loadHistory (parses
 * records into parallel lists and fills the horizontal list), then draws the first record. Each
 * draw reads that record's .raw hex file on a worker thread, converts it to samples and posts them
 * to a main-thread Handler. The Handler exports a PNG chart and shows it scaled to the screen
 * width. mSelectedindex links the list, delete and share actions, and rawdataOutter keeps the last
 * drawn samples for sharing.
 */
package com.dalrevo.mHealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrevo.carepalw.modules.CpCharting_BE;
import com.dalrevo.carepalw.modules.CpCharting_BE_newView;
import com.dalrevo.carepalw.modules.CpHistory;
import com.dalrevo.carepalw.modules.CpXmlDom;
import com.dalrevo.carepalw.modules.GellaryAdapter_his;
import com.dalrevo.carepalw.modules.HListViewAdapter_history;
import com.dalrevo.carepalw.modules.HorizontalListView;
import com.dalrevo.mHealth.module.CpGetPosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

public class History_Trend_be extends Activity {

	/**
	 * Set by the loader threads from the record's lot attribute and read by the static
	 * getBitmapFromSDCard, so it must be assigned before the Handler scales the chart.
	 */
	private static String EcgType = "";
	private String SysName = "carepalw:";
	private String JavName = "History_Trend_be.java:";
	private String mPadManufacturer = "";
	private String mPadModel = "";
	private int mPadSdkVersion = 0;
	
	/**
	 * Screen size in pixels, stored in onCreate; the static bitmap scaler uses vWidth as the
	 * target width.
	 */
	static int vWidth;
	static int vHeight;
	//data list
	private String mExternalStoragePath = "";
	private String HistoryPath = "";
	private String mLoginUsr = "";
	/**
	 * History XML file names in reverse sort order, with raw ECG data files left out; loadHistory
	 * reads them in this order.
	 */
	private String[] mHistoryFilesWithoutRawData = null;
	private Bundle mBundle = null;
	private List<Date> dates=null; 	
	private List<Double> values=null;
	/**
	 * Parallel to dates and values: index i of each list describes the same record, in the order
	 * loadHistory found them.
	 */
	private List<String> vRaw = null;
	private List<String> vEcgType = null;
	/**
	 * Replaced by "<raw attribute>.raw" before each file read.
	 */
	private String fname = "note.raw";
	private File historyfile;
	private String DataStr = ""; 
	/**
	 * Count of records parsed without error; it sizes every list array built in loadHistory.
	 */
	int recLength;
	
	/**
	 * Stays 0 until the first draw, so the first setSelectedX call scrolls to 0.
	 */
	private int mHlvWidth = 0;
	/**
	 * onCreate and StartDelete draw a chart only when this is true.
	 */
	private boolean hasHistory = false;
	
	//widget
	private ImageView img;
	SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	HorizontalListView hlvDevices = null;
	HListViewAdapter_history hlvAdapter = null;
	ImageView btnDelete = null;
		ImageView btnShare = null;
		/**
		 * Set by a loader thread when reading the raw file throws IOException; the thread then
		 * charts zeros instead of parsed samples.
		 */
		boolean isNullCheck = false;
	
	GellaryAdapter_his glyAdapter = null;
	Gallery glyAccounts = null;
	
	//static variable
	private final static int READ_BLOCK_SIZE = 300000;
	private int mScreenHeigh;
	/**
	 * Index into vRaw, vEcgType, dates and values for the record being charted, deleted or shared.
	 */
	private int mSelectedindex;
	
	//mail
	Boolean mAlwaysSend1, mAlwaysSend2, mAlwaysSend3;
	/**
	 * Filled by the share button; an address whose AlwaysSend flag is false is set to "", but its
	 * slot in the recipient array remains.
	 */
	String mailAdds1, mailAdds2, mailAdds3;
	
	//dialog
	ProgressDialog m_pDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: initial must build HistoryPath and the file list before loadHistory
		// reads them, and loadHistory must set hasHistory and the lists before DrawFirstChart uses
		// index 0.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.history_trend_be);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Kept in static fields because getBitmapFromSDCard is static.
		vWidth = dm.widthPixels;
		vHeight = dm.heightPixels;
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// mReceiver is a field initializer, so it already exists here; it is unregistered in
		// onDestroy.
		registerReceiver(mReceiver, filter);
		
		// Index 0 is the first record loadHistory adds: the last rec of the first file in the
		// reversed list.
		mSelectedindex = 0;
	    initial();
	    loadHistory();
	    if(hasHistory){
	    	DrawFirstChart();
	    }
	}
	
	/**
	 * Decodes the exported chart PNG and scales it to the screen width, with the height depending
	 * on EcgType. Any exception, including a failed decode, gives null.
	 */
	private static Bitmap getBitmapFromSDCard(String file){
		try { 
			Bitmap bitmap = BitmapFactory.decodeFile(file);
			// 得到图片的宽，高
			int b_w = bitmap.getWidth();
			int b_h = bitmap.getHeight();
			float scaleWidth = 0, scaleHeight = 0;
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			// Example: vWidth 720 gives 720x504 for "15" and 720x864 for "30"; the factors are
			// target size over bitmap size.
			if(EcgType.equals("15")){
				scaleWidth = vWidth;// scale to the screen width
				scaleHeight = (float) (vWidth * 0.7);
				matrix.postScale(scaleWidth / b_w, scaleHeight / b_h); 
			}
			else if(EcgType.equals("30")){
				scaleWidth = vWidth;// scale to the screen width
				scaleHeight = (float) (vWidth * 1.2);				
				matrix.postScale(scaleWidth / b_w, scaleHeight / b_h); 
			}
			// For any other EcgType the matrix stays identity, so the copy keeps the decoded size.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, b_w, b_h, matrix,
					true);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Closes the screen when the display turns off; screen-on and user-present are received but
	 * ignored.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				History_Trend_be.this.finish();
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			
			} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			
			}
	
		}
	
	}
	
	/**
	 * Field initializers run before onCreate, so the receiver exists when registerReceiver is
	 * called.
	 */
	BroadcastReceiver mReceiver = new MyReceiver();
	
	@Override
	protected void onDestroy() {
	
		// A loading or e-mail dialog may still be showing when the activity ends.
		if (m_pDialog != null){
        	m_pDialog.dismiss();
        }
		
		super.onDestroy();
		unregisterReceiver(mReceiver);
		
		// Frees the chart view's bitmap, if it holds one.
		if(((CpCharting_BE_newView) findViewById(R.id.cteEcgCharting)).mBitmap != null){
			((CpCharting_BE_newView) findViewById(R.id.cteEcgCharting)).mBitmap.recycle();
		}
	}
	
	/**
	 * Opens a spinner that cannot be cancelled and stores it in m_pDialog; the Handler or
	 * onDestroy dismisses it.
	 */
	private void ShowDialog(String pTitle, String pMessage){    	
    	m_pDialog= new ProgressDialog(this);
    	m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	m_pDialog.setTitle(pTitle);
    	m_pDialog.setMessage(pMessage);
    	m_pDialog.setIndeterminate(false);
    	m_pDialog.setCancelable(false);
    	m_pDialog.show();   	
    }
	
	/**
	 * Charts record 0: shows the loading dialog, then reads and converts its raw file on a new
	 * thread and hands the samples to the Handler. This is the same work as onItemClick with
	 * position 0.
	 */
	private void DrawFirstChart(){
		ShowDialog(getResources().getString(R.string.history_trend_be_ecgcharting), getResources().getString(R.string.history_trend_be_loading));
		new Thread(new Runnable() {		
			@Override
			public void run() {		
				isNullCheck = false;
				// The raw attribute names the data file; StartDelete builds it as user + "_ecg_" +
				// hr + "_" + millis.
				fname = vRaw.get(0).toString() + ".raw";
				EcgType = vEcgType.get(0).toString();
			
				// Without mounted storage the activity closes and nothing is charted; onDestroy
				// dismisses the dialog.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					finish();
				} else {
					//讀取記錄檔案
					try {
						File sdCardDir = new File(HistoryPath); // 取得外儲的路徑
						// mkdir creates only the last path level.
						if (!sdCardDir.exists()) {
							sdCardDir.mkdir();
						}
						historyfile = new File(sdCardDir, fname);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						FileInputStream fin = new FileInputStream(historyfile);
						InputStreamReader inStream = new InputStreamReader(fin);
						// Reads up to 300000 chars per call and appends each chunk to DataStr
						// until read returns -1.
						char[] buff = new char[READ_BLOCK_SIZE];
						DataStr = "";
						int rsz = 0;
						while ((rsz = inStream.read(buff)) > 0) {
							String readString = String.copyValueOf(buff, 0, rsz);
							DataStr += readString;
							buff = new char[READ_BLOCK_SIZE];
						}
						inStream.close();
					} catch (IOException e) {
						// A missing file lands here as FileNotFoundException, an IOException
						// subtype.
						isNullCheck = true;
						e.printStackTrace();
					}
					
					ArrayList<String> AllData = new ArrayList<String>();
					Integer[] ecgData = null;
					if (!isNullCheck) {
						// At most 23040 characters are used, read as three-character hex groups,
						// so there are at most 7680 samples.
						int currentSize = 3840 * 6;
						for (int i = 0; i < currentSize && i <= DataStr.length() - 3; i += 3) {
							try {
								AllData.add(DataStr.substring(i, i + 3));
							} catch (Exception e) {
							}
						}
						ecgData = new Integer[AllData.size()];
						for (int i = 0; i < AllData.size(); i++) {
							try {
								// Each group is inverted against 4096: "800" (2048) gives 2048,
								// "FFF" (4095) gives 1, "000" gives 4096. A group that fails to
								// parse leaves a null entry.
								ecgData[i] = (4096 - Integer.parseInt(AllData.get(i).toString(), 16));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}else {
						// 3840 * 2 = 7680 zeros, the same count as a full-length parsed record.
						ecgData = new Integer[3840 * 2];
						for (int i = 0; i < ecgData.length; i++) {
							ecgData[i] = 0;
						}
					}
					
					//handler
					Message message = handler.obtainMessage(1, ecgData);
					// The Handler was created on the main thread, so the chart and view work runs
					// there and not on this worker.
					handler.sendMessage(message);
				}	
			}
		}).start();
		// Runs on the main thread right after the worker starts, not after the chart is shown.
		mHlvWidth = hlvDevices.getMeasuredWidth();
	}
	
	/**
	 * Reads the "usr" extra, wires the delete and share buttons, picks the storage paths and
	 * builds the reversed history file list. The intent must carry extras.
	 */
	private void initial(){
		mBundle = getIntent().getExtras();
		
		mLoginUsr = mBundle.getString("usr");
		btnDelete = (ImageView) findViewById(R.id.btnDeleteECG);
		btnShare = (ImageView) findViewById(R.id.btnShareECG);
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// Shows the selected record's time and heart rate in the confirmation dialog.
				OpenDialog("Date :"+sdf.format(dates.get(mSelectedindex)).toString()+"\r\nHeart Rate :"+values.get(mSelectedindex));
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read on each click, so preference changes apply without reopening the screen.
				mAlwaysSend1 = (Boolean) Home.getSharePreferences("AlwaysSend1",
						Home.SharePreferencesTypes.BooleanType);
				mAlwaysSend2 = (Boolean) Home.getSharePreferences("AlwaysSend2",
						Home.SharePreferencesTypes.BooleanType);
				mAlwaysSend3 = (Boolean) Home.getSharePreferences("AlwaysSend3",
						Home.SharePreferencesTypes.BooleanType);
				mailAdds1 = (String) Home.getSharePreferences("EmailAddress1",
						Home.SharePreferencesTypes.StringType);
				mailAdds2 = (String) Home.getSharePreferences("EmailAddress2",
						Home.SharePreferencesTypes.StringType);
				mailAdds3 = (String) Home.getSharePreferences("EmailAddress3",
						Home.SharePreferencesTypes.StringType);
				if(!mAlwaysSend1) {
					mailAdds1 = "";
				}
				if(!mAlwaysSend2) {
					mailAdds2 = "";
				}
				if(!mAlwaysSend3) {
					mailAdds3 = "";					
				}
				CpCharting_BE mCanvasViewCharting = new CpCharting_BE(History_Trend_be.this);
				Date dMsDate = dates.get(mSelectedindex);
				String warningecgimgpath = HistoryPath + "/warning_ecg_"
						+ String.valueOf(dMsDate.getTime()) + ".png";
				// Re-exports the last charted samples to the same PNG path the Handler used, so
				// sharing needs a chart already drawn.
				mCanvasViewCharting.Export(
						rawdataOutter,
						warningecgimgpath);
			
				// show dialog	
				
	        	m_pDialog= new ProgressDialog(History_Trend_be.this);
	        	m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	m_pDialog.setTitle("Preparing to send e-mail...");
	        	m_pDialog.setMessage("It will take a few second, please wait.");
	        	m_pDialog.setIndeterminate(false);
	        	m_pDialog.setCancelable(false);
	        	m_pDialog.show();
				
	        	// The dialog opened above is cancelled when the mail thread starts.
	        	new TdCreateEmail(warningecgimgpath).start();
				
			}
		});
		

		// Reads SDK_INT, MANUFACTURER and MODEL by reflection; for static fields the instance
		// passed to get is ignored.
		Class<?> build_version_class = Build.VERSION.class;
		
		Class<?> build_class = Build.class;
		
		StringBuilder externalsavepath = new StringBuilder();
		
		try {
			
			// If reflection fails, the fields keep "" and 0, so the default path branch below is
			// used.
			mPadSdkVersion = (Integer) build_version_class.getField("SDK_INT").get(new Build.VERSION());
			mPadManufacturer = (String) build_class.getField("MANUFACTURER").get(new Build());
			mPadModel = (String) build_class.getField("MODEL").get(new Build());
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}	
		
		// the Nexus 7 uses a different external storage path
		if(mPadManufacturer.equals("asus") && mPadModel.equals("Nexus 7") ){
			
			mExternalStoragePath = "/storage/sdcard0/mhealth";
			HistoryPath = mExternalStoragePath + "/his";
		
		}else{
			
			externalsavepath.append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append("mhealth");
			// The folder name appears twice: with a storage root of /sdcard the result is
			// /sdcard/mhealth/mhealth/his.
			mExternalStoragePath = externalsavepath.toString()+ "/mhealth" ;
			HistoryPath = mExternalStoragePath + "/his";	
		}
		
		((ImageView) findViewById(R.id.history_icon)).setImageResource(R.drawable.his_ecg);
		((ImageView) findViewById(R.id.history_icon_small1))
				.setImageResource(R.drawable.icon1);
		((ImageView) findViewById(R.id.history_icon_small2))
				.setImageResource(R.drawable.icon2);
				
		//read his file name
		File fl = new File(HistoryPath);
		// Names accepted by CpFileFilter for the login user; list returns null if the folder is
		// missing, and the loop guards for that.
		String[] mHistoryFiles = fl.list(new CpFileFilter(mLoginUsr));
		
		List<String> tempHis = new ArrayList<String>();
		for (int i = 0; mHistoryFiles != null && i < mHistoryFiles.length; i++) {
			// Raw ECG data files carry "_ecg_" in their names and are not XML history, so they are
			// left out.
			if(mHistoryFiles[i].indexOf("ecg") == -1){
				tempHis.add(mHistoryFiles[i]);
			}
		}
		mHistoryFilesWithoutRawData = new String[tempHis.size()];
		Collections.sort(tempHis);
		for (int i = 0; i < mHistoryFilesWithoutRawData.length;i++) {
			// Fills the array from the end of the sorted list: sorted [a, b, c] becomes [c, b, a].
			mHistoryFilesWithoutRawData[i] = tempHis.get(mHistoryFilesWithoutRawData.length - 1 - i);
		}
		
		mBundle = getIntent().getExtras();
	}
	
	/**
	 * Confirmation dialog: OK runs StartDelete and Cancel closes it without changes.
	 */
	private void OpenDialog(String Text)
	{
	AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		
		//設定對話盒標題
		MyAlertDialog.setTitle("The following record will be delete");
		
		//設定對話盒訊息
		MyAlertDialog.setMessage(Text +"\r\n"+"Do you really want to delete this record?");
		
		//設定鈕的onClick
		DialogInterface.OnClickListener OkClickYes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				StartDelete();
			}
		};
		
		
		//設定鈕的onClick
		DialogInterface.OnClickListener OkClickNo = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//如果按下"否"按鈕，什麼都不做
			}
		};
		
		//設定對話盒的"是"(YES)按鈕
		MyAlertDialog .setPositiveButton("OK", OkClickYes);
		//設定對話盒的"否"(NO)按鈕
		MyAlertDialog .setNeutralButton("Cancel", OkClickNo );
		//顯示對話盒
		MyAlertDialog.show();
	}
	/**
	 * Tries to remove the selected record twice: first with lot "15" + LO, then with lot "30" +
	 * LO. CpHistory removes the lines that hold the record's time; the markup only tells it the
	 * record's type.
	 */
	private void StartDelete()
	{
		// The history is opened under a fixed user string, not mLoginUsr.
		CpHistory cp = new CpHistory("user1");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		boolean isempty = false;		
			try{	
				// The markup is rebuilt from the selected record's time, heart rate and raw name,
				// plus the current position values.
				isempty = cp.Remove(
						"<rec type=\"be\" msDate=\""+sdf.format(dates.get(mSelectedindex)).toString()+"\" hr=\""+String.valueOf(values.get(mSelectedindex))+"\" raw=\""+mLoginUsr+"_ecg_"+String.valueOf(values.get(mSelectedindex))+"_"+String.valueOf(dates.get(mSelectedindex).getTime())+"\" "+"lat=\""+CpGetPosition.LA+"\" lot=\"15"+CpGetPosition.LO+"\"/>",dates.get(mSelectedindex));
			}catch(Exception e){
				
			}
			// The second attempt runs only if the first one returned false or threw.
			if(!isempty){
				try{
					isempty = cp.Remove(
							"<rec type=\"be\" msDate=\""+sdf.format(dates.get(mSelectedindex)).toString()+"\" hr=\""+String.valueOf(values.get(mSelectedindex))+"\" raw=\""+mLoginUsr+"_ecg_"+String.valueOf(values.get(mSelectedindex))+"_"+String.valueOf(dates.get(mSelectedindex).getTime())+"\" "+"lat=\""+CpGetPosition.LA+"\" lot=\"30"+CpGetPosition.LO+"\"/>",dates.get(mSelectedindex));
					
				}catch(Exception e){
					
				}
			}
			// Reloads as the screen opens: the file list anew (Remove deletes a day file it leaves
			// empty) and the newest record chosen and drawn. loadHistory closes the screen when no
			// record is left on any day.
			initial();
			// Must be reset before loadHistory, which uses it for the list scroll position and
			// which DrawFirstChart relies on.
			mSelectedindex = 0;
			loadHistory();
			if(hasHistory){
				DrawFirstChart();
			}
		
	}
	
	/**
	 * For the "be" factor only: parses every matching rec of each history file into parallel lists
	 * and fills the horizontal list. For any other factor nothing is loaded and hasHistory stays
	 * as it was.
	 */
	private void loadHistory(){
		// Precondition: the intent extras hold a "factor" string.
		if (mBundle.getString("factor").equals("be")) {
			// xml 
			recLength = 0;
			vRaw = new ArrayList<String>();
			vEcgType = new ArrayList<String>();

			List<Double> vHr = new ArrayList<Double>();
			List<Date> vTime = new ArrayList<Date>();

			for (int j = 0; j < mHistoryFilesWithoutRawData.length; j++) {
				CpXmlDom xmlHistory;
				try {
					xmlHistory = new CpXmlDom(HistoryPath, "/" + mHistoryFilesWithoutRawData[j].toString());

					// Selects the rec elements whose type equals the factor extra, here "be".
					NodeList nodes = (NodeList) xmlHistory.Query("/history/rec[@type='" + mBundle.getString("factor") + "']", XPathConstants.NODESET);
				
					// Walks each file's records from last to first, so later entries in a file
					// come first.
					for (int i = nodes.getLength() - 1; i >= 0; i--) {
						try{
								// All four values are read before any list takes one, so a bad
								// record leaves the lists in step.
								String raw = nodes	.item(i)
												.getAttributes()
												.getNamedItem("raw")
												.getNodeValue().toString();
		
								String lot = nodes	.item(i)
													.getAttributes()
													.getNamedItem("lot")
													.getNodeValue().toString();					
		
								double hr = Double.parseDouble(
											nodes	.item(i)
													.getAttributes()
													.getNamedItem("hr")
													.getNodeValue());
		
								SimpleDateFormat msDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								Date temp = msDate.parse(nodes	.item(i)
																.getAttributes()
																.getNamedItem("msDate")
																.getNodeValue());
								vRaw.add(raw);
								vEcgType.add(lot);
								vHr.add(hr);
								vTime.add(temp);
								
								recLength++;
						}catch(Exception e){
							// A record with a missing attribute or bad number or date is logged
							// and skipped; recLength counts only complete records.
							Log.e("carepalw", "" + e.getMessage());
						}
					}
				} catch (XPathExpressionException e1) {
					e1.printStackTrace();
					// An invalid query stops the scan of the remaining files but keeps the records
					// already read.
					break;
				}
			}

			// finish does not end this method, so return is needed, and hasHistory false stops the
			// caller from drawing.
			if(recLength <= 0){
				Toast.makeText(this, getResources().getString(R.string.history_trend_emptyreading), Toast.LENGTH_SHORT).show();
				finish();
				hasHistory = false;
				return;
			}
			
			hasHistory = true;
			
			dates = new ArrayList<Date>();
			values = new ArrayList<Double>();

			// Copies each Date so the dates list does not share objects with vTime.
			for (int i = 0; i < recLength; i++) {
				dates.add(new Date(vTime.get(i).getTime()));
				values.add(vHr.get(i));
			}

			// set value to hlistview
			String[] historyCount = new String[recLength];
			String[] deviceNames = new String[recLength];
			String[] deviceValues = new String[recLength];
			String[] deviceFieldNames1 = new String[recLength];
			String[] deviceFieldValues1 = new String[recLength];
			String[] deviceFieldNames2 = new String[recLength];
			String[] deviceFieldValues2 = new String[recLength];

			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd a hh:mm");

			for (int i = 0; i < recLength; i++) {

				historyCount[i] = String.valueOf(i + 1) + ". ";
				deviceNames[i] = sdFormat.format(dates.get(i)).toString();
				deviceFieldNames1[i] = getResources().getString(R.string.history_trend_historylist_hr);

				// A heart rate of 255 is shown as "---"; any other value is shown as its double
				// text, such as "72.0", followed by the bpm label.
				if (values.get(i) == 255) {
					deviceFieldValues1[i] = "--- " + getResources().getString(R.string.history_trend_historylist_bpm);
				} else {
					deviceFieldValues1[i] = String.valueOf(values.get(i)) + " "
							+ getResources().getString(R.string.history_trend_historylist_bpm);
				}

				deviceFieldNames2[i] = "";
				deviceFieldValues2[i] = "";
				// Non-empty tags that the item listeners read back through getValue.
				deviceValues[i] = "be_history" + i;
			}
			
			hlvDevices = (HorizontalListView) findViewById(R.id.listview);									
			// Scrolls to mSelectedindex times mHlvWidth; before the first draw that width is 0, so
			// the list starts at 0.
			hlvDevices.setSelectedX(mSelectedindex * mHlvWidth);		
			hlvAdapter = new HListViewAdapter_history(History_Trend_be.this,
	                historyCount,
	                deviceNames,
	                deviceValues,
	                deviceFieldNames1,
	                deviceFieldValues1,
	                deviceFieldNames2,
	                deviceFieldValues2);
			hlvDevices.setAdapter(hlvAdapter);

			hlvDevices.setOnItemClickListener(hlvDevices_setOnItemClickListener);
			hlvDevices.setOnItemSelectedListener(hlvDevices_setOnItemSelectedListener);
		}
	}

	/**
	 * Selection only moves mSelectedindex; the chart is redrawn on click, not here.
	 */
	private AdapterView.OnItemSelectedListener hlvDevices_setOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if (hlvAdapter.getValue(position) != ("")) {				
				mSelectedindex = position;					
			} 
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	int Select_his = 0;	
	/**
	 * Charts the clicked record with the same read-and-convert steps as DrawFirstChart, using
	 * position in place of 0.
	 */
	private AdapterView.OnItemClickListener hlvDevices_setOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The index is set before the worker starts so that the Handler's dates lookup uses
			// the clicked record.
			if (hlvAdapter.getValue(position) != ("")) {
				mSelectedindex = position;				
				ShowDialog(getResources().getString(R.string.history_trend_be_ecgcharting), getResources().getString(R.string.history_trend_be_loading));	
				
				new Thread(new Runnable() {		
					@Override
					public void run() {
						isNullCheck = false;
						// fname, EcgType, DataStr, historyfile and isNullCheck are activity fields
						// shared with DrawFirstChart's worker.
						fname = vRaw.get(position).toString() + ".raw";
						EcgType = vEcgType.get(position).toString();
					
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							finish();
						} else {
							//讀取記錄檔案
							try {
								File sdCardDir = new File(HistoryPath); // 取得外儲的路徑
								if (!sdCardDir.exists()) {
									sdCardDir.mkdir();
								}
								historyfile = new File(sdCardDir, fname);
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								FileInputStream fin = new FileInputStream(historyfile);
								InputStreamReader inStream = new InputStreamReader(fin);
								char[] buff = new char[READ_BLOCK_SIZE];
								DataStr = "";
								int rsz = 0;
								while ((rsz = inStream.read(buff)) > 0) {
									String readString = String.copyValueOf(buff, 0, rsz);
									DataStr += readString;
									buff = new char[READ_BLOCK_SIZE];
								}
								inStream.close();
							} catch (IOException e) {
								isNullCheck = true;
								e.printStackTrace();
							}
							
							ArrayList<String> AllData = new ArrayList<String>();
							Integer[] ecgData = null;
							if (!isNullCheck) {
								int currentSize = 3840 * 6;
								for (int i = 0; i < currentSize && i <= DataStr.length() - 3; i += 3) {
									try {
										AllData.add(DataStr.substring(i, i + 3));
									} catch (Exception e) {
										Log.e("", "");
									}
								}
								ecgData = new Integer[AllData.size()];
								for (int i = 0; i < AllData.size(); i++) {
									try {
										ecgData[i] = (4096 - Integer.parseInt(AllData.get(i).toString(), 16));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}else {
								ecgData = new Integer[3840 * 2];
								for (int i = 0; i < ecgData.length; i++) {
									ecgData[i] = 0;
								}
							}
							
							//handler
							Message message = handler.obtainMessage(1, ecgData);
							handler.sendMessage(message);
						}	
					}
				}).start();
						
				// Repeats the assignment made before the thread started.
				mSelectedindex = position;		

				mHlvWidth = hlvDevices.getMeasuredWidth();				
			}
		}
	};
	Integer[] rawdataOutter;
	/**
	 * Main-thread receiver for the workers' samples: what == 1 exports the chart PNG, then shows
	 * it scaled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// message 1 carries the ECG samples to chart
			if (msg.what == 1) {
				if (m_pDialog != null){
		        	m_pDialog.dismiss();
		        }
				
				// Kept so the share button can export the same samples again.
				rawdataOutter = (Integer[]) msg.obj;					
				
				img = (CpCharting_BE_newView) findViewById(R.id.cteEcgCharting);
				
				CpCharting_BE mCanvasViewCharting = new CpCharting_BE(History_Trend_be.this);
	
				Date dMsDate = dates.get(mSelectedindex);
	
				// One PNG per record, named by its time in milliseconds; each draw or share
				// overwrites it.
				String warningecgimgpath = HistoryPath + "/warning_ecg_"
						+ String.valueOf(dMsDate.getTime()) + ".png";
	
				mCanvasViewCharting.Export(
						rawdataOutter,
						warningecgimgpath);
				
				// getBitmapFromSDCard reads EcgType, which the worker set before posting, and may
				// return null, which leaves the view empty.
				img.setImageBitmap(getBitmapFromSDCard(warningecgimgpath));
				
				Message message = handler.obtainMessage(2, null);
				handler.sendMessage(message);
			}

		};
	};
	

	// thread to send mail
	class TdCreateEmail extends Thread {
		public String EcgImgPath;
		
		/**
		 * Holds the chart PNG path for the attachment; the body reads the selected record's date
		 * and heart rate when run.
		 */
		public TdCreateEmail(String warningecgimgpath) {	   
			EcgImgPath = warningecgimgpath;
		}
		
		@Override
		public void run() {
			super.run();
			 
			try
	         {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");				
				// Closes the "Preparing to send e-mail" dialog that the share button opened.
				m_pDialog.cancel();
	            //新增一個intent物件
	            Intent it = new Intent();
	            //設定intent的Action等於ACTION_SEND
	            it.setAction(Intent.ACTION_SEND);
            	
            	it.setType("text/html");
            	// Disabled slots are sent as empty strings.
            	String to[] = {mailAdds1,mailAdds2, mailAdds3};
            	it.putExtra(Intent.EXTRA_EMAIL, to);
	       
            
            	it.putExtra(Intent.EXTRA_SUBJECT, "[Notice]ECG Record");
	            it.putExtra(
	            		Intent.EXTRA_TEXT,
	            		Html.fromHtml(
	            		
	            				"<!DOCTYPE html> "+
	            				"<html> "+
	            				"<head> "+
						"<title><h1>Hello, This is ECG record.</h1></title> "+
	            				"<link rel=\"stylesheet\" href=\"style.css\" media=\"screen\" /> "+ 
	            				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> "+
	            				"</head> "+
	            				"<body> "+
	            				"<div align=\"center\"> "+ 
	            				"<div align=\"center\"> "+
	            				"<h4>Measuring Date/Time:</h4> <h1>"+sdf.format(dates.get(mSelectedindex))+
	            				"</h1><h4>HR(bpm)</h4> <h1>"+
	            				String.valueOf(values.get(mSelectedindex))+"</h1></div> "+
	            				"<div align=\"center\"> " +
	            				"<br/><p>Notice:</p><p>Please note the information in this e-mail does not substitute for advice or information provided by your physician.</p> "+
	            				"<p>Please consult your physician for further information on specific medical condtions or symptoms that you may have. </p> "+
								"<p style=\"text-align:right:\">Thanks for using ExampleCo My HealthCare App. </p> <br/><br/><br/><p>ExampleCo</p><a href=\"http://www.exampleco.example\">http://www.exampleco.example</a></div> </div> "+ 
	            				"</body> "+
	            				"</html>"
	            		)
	            			);
	            	// The chart PNG is attached as a file URI.
	            	it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+EcgImgPath));
	            	// This replaces the earlier text/html type, so the intent goes out as
	            	// image/png.
	            	it.setType("image/png");
	            //啟動intent
	            startActivity(Intent.createChooser(it, "please choose the application to perfrom e-mail action"));
	         }
	         catch(Exception e)
	         {
	            e.printStackTrace();
	         }		
		}
		
	}
	

}
