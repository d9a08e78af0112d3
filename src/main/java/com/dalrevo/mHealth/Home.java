/*
 * Hosts the home screen, which binds a hardware-control service, turns the service's handler
 * messages into screen state and history records, and hands off to the trend, setup or exit
 * screens. onStart runs initial(), which reads device addresses and the GPS setting from shared
 * preferences and builds the three slave lists that the bind intent carries. Once bound, the
 * service posts messages to mHandler. mHandler saves temperature and ECG readings through
 * vHisWriter straight away, but buffers SpO2 samples in six parallel lists until a connectionless
 * message flushes them as one record. The trend, setup and logout transitions all go through
 * tdEnterHistory, which closes the service, waits for mHandler to see the destroy message, then
 * starts the target activity or exits.
 */
package com.dalrevo.mHealth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevo.carepalw.modules.CpHistory;
import com.dalrevo.carepalw.modules.CpHwCtrl_modify;
import com.dalrevo.mHealth.module.CpGetPosition;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the views, the bound service, the SpO2 buffers and the dialog state, which the handler,
 * the click methods and the tdEnterHistory thread all read and write.
 */
public class Home extends Activity
{
	/**
	 * These two prefixes are joined into the log tags and messages used throughout the class.
	 */
	private static String SysName = "mHealth:";
	private static String JavName = "Home:";

	/**
	 * Picks which typed getter getSharePreferences calls; each type falls back to its own default
	 * when the key is missing.
	 */
	public enum SharePreferencesTypes {IntegerType, FloatType, StringType, BooleanType, LongType};

	ImageView imgBEHis;          // 15 sec trend history button
	ImageView imgBOHis; 		// SpO2 trend history button
	ImageView imgBTHis; 		// Temperature history button
	ImageView imgSetting;       // setting button
	ImageView imgBody;          // body image
	TextView txtBodyDevice; 	// device title text
	TextView txtSpO2; 	        // Spo2
	TextView txtHr; 	        // Heart Rate
	ImageView imgCancel; 		// cancel button
	ProgressBar proHr; 	        // Heart Rate red bar
	ProgressBar proSpO2; 	    // SpO2 red bar
	LocationManager mLocMgr;
	/**
	 * Loaded from the PositionEnable preference in initial(), where an unset key reads as false;
	 * every handler branch tests it before asking mCpGetPosition for coordinates.
	 */
	Boolean mLocationEnable;

	/**
	 * These are filled by reflection on Build in initial(). If a lookup throws they keep these
	 * defaults, and the empty manufacturer then sends the path choice to the generic
	 * external-storage branch.
	 */
	private String mPadManufacturer = "";
    private String mPadModel = "";
    private String mExternalStoragePath = "";
    private String HistoryPath = "";
	private int mPadSdkVersion = 0;
	/**
	 * Static so the static getSharePreferences can read it. It is null until initial() assigns it,
	 * so an earlier call fails inside the try and returns null.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * True from onStart until the service sends moduleRestart. While it is true, every button
	 * method returns at once and Back falls through to the default key handling.
	 */
	Boolean mInital = true;
	/**
	 * Created in initial() only when location is enabled; onStop removes its listener and drops it
	 * so the next start builds a new one.
	 */
	CpGetPosition mCpGetPosition = null;
	/**
	 * Null until onServiceConnected assigns it, so anything that calls Close on it needs the
	 * binding to have completed.
	 */
	CpHwCtrl_modify vCpHwCtrl;
	private CpHistory vHisWriter; // write history data format to xml
	private ProgressDialog m_pDialog; // 進度條
	private ProgressDialog mSpO2DrawDialog; // 繪製波型圖用之進度條
    private String mLoginUsr;
    /**
     * The three lists run in parallel: index i in each describes the same device, and initial()
     * appends to all three together for each configured address.
     */
    private ArrayList<String> mBtSlaveList_Macs; // 藍芽連接子裝置位址列表
    private ArrayList<String> mBtSlaveList_Brand; // 藍芽連接子裝置商牌
    private ArrayList<String> mBtSlaveList_Model; // 藍芽連接子裝置型號

	/**
	 * Six parallel SpO2 buffers, one entry per receivedData sample. They are appended together in
	 * the handler and flushed and cleared together on connectionless, so index i in every list
	 * belongs to the same sample.
	 */
	private List<Double> aryOxygen = new ArrayList<Double>(); // 陣列氧值
	private List<Integer> aryHeartRate = new ArrayList<Integer>(); // 陣列心跳
	private List<String> aryDateTime  = new ArrayList<String>(); //陣列時間
	private List<String> aryLatitude = new ArrayList<String>(); // GPS 陣列緯度值
	private List<String> aryLongitude = new ArrayList<String>();// GPS 陣列經度值
	private List<Long> aryFetchTime = new ArrayList<Long>(); // 陣列取值時間
	
	//盡可能連結上hardware control service
	private ServiceConnection scnCpHwCtrl = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once bound, the service gets this activity's handler so its messages reach the UI
			// thread; vCpHwCtrl stays null until this runs.
			vCpHwCtrl = ((CpHwCtrl_modify.DataBinder)service).getService();
			vCpHwCtrl.mHandler = mHandler;
		}				
		// Nothing is reset here, so vCpHwCtrl keeps pointing at the last service instance after
		// the link drops.
		@Override 
		public void onServiceDisconnected(ComponentName name)
		{	
		}
	};
	
	// After an ECG recording is saved: the toast, then the ECG trend
	private Runnable mEcgSaved = new Runnable()
	{
		// Posted on mHandler, so it runs on the UI thread two seconds after an ECG record has been
		// handed to the history writer.
		public void run()
		{
			Toast.makeText(Home.this, getResources().getString(R.string.mfactor_be)+" "+getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			//Enter to Ecg Trend Graph!
			startProgressDialog("Loading...");
			new tdEnterHistory("be").start();
		}
	};
	
	/**
	 * Handshake between the handler and tdEnterHistory: the destroy message sets it, the thread
	 * polls it, and onStart clears it. volatile makes the UI thread's write visible to the polling
	 * thread.
	 */
	private volatile boolean mHwCtrlDestoried = false;   // 是否關閉HW控制(Service)的指標變數
	/**
	 * Both flags are sent to History_Trend as isAuto or notAuto. A measurement that opens the
	 * trend sets its flag to true, and only the matching history button sets it back to false.
	 */
	boolean isAutoEnterBoHistory = false;   // 是否自動進入歷史趨勢圖(SpO2)
	boolean isAutoEnterBtHistory = false;   // 是否自動進入歷史趨勢圖(Temperature)
	/**
	 * Counts SpO2 samples for the drawing dialog's message; connectionless resets it to zero.
	 */
	private long receiveCount = 0;    // SpO2 receive times
	// thread for receiveing data from other thread
	private Handler mHandler = new Handler() 
	{
		// Dispatches on msg.what, compared against the service's message values, and then on the
		// factor carried in the bundle. The handler was created on the activity's thread, so every
		// branch touches views and dialogs directly.
		@Override
		public void handleMessage(Message msg) 
		{	
			// initialComplete causes no change on this screen.
			if(msg.what == CpHwCtrl_modify.HandlerMessages.initialComplete.value())
			{
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.moduleRestart.value())
			{
				// Returns the screen to its idle state and clears mInital, which is the only place
				// that enables the buttons and the Back prompt.
				txtBodyDevice.setText("Please turn on your device.");
				imgBody.setImageResource(R.drawable.img_body_empty);
				if(m_pDialog != null && m_pDialog.isShowing() == true)
					m_pDialog.cancel();
				if(mSpO2DrawDialog != null && mSpO2DrawDialog.isShowing() == true)
					mSpO2DrawDialog.cancel();
				mInital = false;
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.btSlaveConnecting.value())
			{
				// Each known factor shows the same connecting text; an unrecognised factor leaves
				// the screen unchanged.
				Bundle vBundle = msg.getData();
				int vFactor = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				if(vFactor == CpHwCtrl_modify.FactorTypes.BloodOxygen.value())
				{
					txtBodyDevice.setText("Connecting...");
				}
				else if(vFactor == CpHwCtrl_modify.FactorTypes.BodyTemperature.value())
				{
					txtBodyDevice.setText("Connecting...");
				}
				else if(vFactor == CpHwCtrl_modify.FactorTypes.ECG.value())
				{
					txtBodyDevice.setText("Connecting...");
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.packetGet.value())
			{
				// startProgressDialog reuses m_pDialog when it exists, so repeated packets only
				// update the message.
				startProgressDialog("Receiving data...");			
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.receivedData15sec.value())
			{
				// Only the ECG factor is handled for this message; any other factor it carries is
				// ignored.
				Bundle vBundle = msg.getData();
				int vFactorType = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				if(vFactorType == CpHwCtrl_modify.FactorTypes.ECG.value())
				{
					txtBodyDevice.setText("ECG");
					imgBody.setImageResource(R.drawable.img_body_ecg);
					startProgressDialog("Loading...");
    					
					//Unpack
					ArrayList<Integer> dataBeIntarraylistRawData = vBundle.getIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString());
					int dataBeIntHeartRate = vBundle.getInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString());
					String vMsDate = vBundle.getString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString());
					// GPS位置字串
		            String sLatitude = "";
					String sLongitude = "";
					// The position is used only when location is on and both coordinates are
					// nonzero. A zero on either axis, or location turned off, leaves both strings
					// empty.
					if(mLocationEnable && mCpGetPosition != null)
					{
						if(mCpGetPosition.getLatitudePosition()!= 0 && mCpGetPosition.getLongitudePosition() != 0)
						{
							sLatitude = mCpGetPosition.getLatitudePosition().toString();
	            			sLongitude = mCpGetPosition.getLongitudePosition().toString();
	            		}
					}		  	            	
					// Parses year/month/day hour:minute:second text. If vMsDate does not fit this
					// form, ParseException skips the write, but postDelayed below still queues the
					// saved toast and the trend.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");		
					
					try {
                        Date dMsDate = sdf.parse(vMsDate);

                        
                        //程式中解析原始資料後再寫成檔案
                        String ecgfname = mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+".raw";
                        // The raw attribute names the same file as ecgfname without the .raw
                        // ending; e.g. user user1, heart rate 72 and epoch time 1000 ms give
                        // user1_ecg_72_1000. Unlike the receivedData ECG branch, lot holds the
                        // fixed text 15 here rather than a longitude.
                        vHisWriter.Add("<rec type=\"be\" msDate=\""+vMsDate+"\" hr=\""+dataBeIntHeartRate+"\""+" raw=\""+mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+"\" lat=\""+sLatitude+"\" lot=\""+"15"+"\"/>", dataBeIntarraylistRawData,  ecgfname, dMsDate);
                    } catch (ParseException e) {
                        Log.e(SysName+JavName, "Date parse error.");
                    }
			
					//Loading, data saving: the toast and the trend follow 2 s later, while the screen
					// keeps drawing
					postDelayed(mEcgSaved, 2000);
                    Log.e("xavier", "new tdEnterHistory(be).start();");
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.receivedData30sec.value())
			{
				// Follows the same ECG path as the 15-second branch, except that the record's lot
				// attribute carries the fixed text 30.
				Bundle vBundle = msg.getData();
				int vFactorType = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				if(vFactorType == CpHwCtrl_modify.FactorTypes.ECG.value())
				{
					txtBodyDevice.setText("ECG");
					imgBody.setImageResource(R.drawable.img_body_ecg);
					startProgressDialog("Loading...");
    					
					//Unpack
					ArrayList<Integer> dataBeIntarraylistRawData = vBundle.getIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString());
					int dataBeIntHeartRate = vBundle.getInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString());
					String vMsDate = vBundle.getString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString());
					// GPS位置字串
		            String sLatitude = "";
					String sLongitude = "";
					if(mLocationEnable && mCpGetPosition != null)
					{
						if(mCpGetPosition.getLatitudePosition()!= 0 && mCpGetPosition.getLongitudePosition() != 0)
						{
							sLatitude = mCpGetPosition.getLatitudePosition().toString();
	            			sLongitude = mCpGetPosition.getLongitudePosition().toString();
	            		}
					}		  	            	
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");		
					
					try {
                        Date dMsDate = sdf.parse(vMsDate);

                        
                        //程式中解析原始資料後再寫成檔案
                        String ecgfname = mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+".raw";
                        vHisWriter.Add("<rec type=\"be\" msDate=\""+vMsDate+"\" hr=\""+dataBeIntHeartRate+"\""+" raw=\""+mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+"\" lat=\""+sLatitude+"\" lot=\""+"30"+"\"/>", dataBeIntarraylistRawData,  ecgfname, dMsDate);
                    } catch (ParseException e) {
                        Log.e(SysName+JavName, "Date parse error.");
                    }
			
					//Loading, data saving: the toast and the trend follow 2 s later, while the screen
					// keeps drawing
					postDelayed(mEcgSaved, 2000);
                    Log.e("xavier", "new tdEnterHistory(be).start();");
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.receivedData.value())
			{
				// Carries one reading per message. SpO2 readings are buffered until the device
				// disconnects, while temperature and ECG readings are written at once.
				Bundle vBundle = msg.getData();
				int vFactorType = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				if(vFactorType == CpHwCtrl_modify.FactorTypes.BloodOxygen.value())
				{
					txtBodyDevice.setText("Blood Oxygen");
					imgBody.setImageResource(R.drawable.img_body_spo2);
					
					//Unpack
					double dBoData = 0;
					// Incremented before the dialog text is set below, so the first sample already
					// shows 1 data received.
					receiveCount++;
					// The plain progress dialog is cancelled and nulled so that the next
					// startProgressDialog call builds a fresh one.
					if(m_pDialog != null && m_pDialog.isShowing() == true)
					{
				        m_pDialog.cancel();
				        m_pDialog = null;
					}
					startSpO2Dialog(); // progress dialog for drawing graph
					dBoData = vBundle.getDouble(CpHwCtrl_modify.Parameter.dataBoDoubleOxygen.toString());
					int dataBoIntHeartRate = vBundle.getInt(CpHwCtrl_modify.Parameter.dataBoIntHeartRate.toString());
					String vMsDate = vBundle.getString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString());
					long FetchTime = vBundle.getLong(CpHwCtrl_modify.Parameter.dataBoLongFetchTime.toString());	            	
					// GPS位置字串
		            String sLatitude = "";
					String sLongitude = "";
					if(mLocationEnable && mCpGetPosition != null)
					{
						if(mCpGetPosition.getLatitudePosition()!= 0 && mCpGetPosition.getLongitudePosition() != 0)
						{
							sLatitude = mCpGetPosition.getLatitudePosition().toString();
	            			sLongitude = mCpGetPosition.getLongitudePosition().toString();
						}
					}
                                    
					// e.g. after the third sample the text reads Receiving data...(3 data
					// received).
					mSpO2DrawDialog.setMessage("Receiving data..." + "("+receiveCount + " data received)");
    					
					// Every list gets exactly one entry per sample, which keeps their sizes equal;
					// the flush loop relies on this when it indexes the other lists by aryOxygen's
					// size.
					aryOxygen.add(dBoData);
					aryHeartRate.add(dataBoIntHeartRate);
					aryDateTime.add(vMsDate);
					aryLatitude.add(sLatitude);
					aryLongitude.add(sLongitude);
					aryFetchTime.add(FetchTime);
				}
				else if(vFactorType == CpHwCtrl_modify.FactorTypes.BodyTemperature.value())
				{
					// Temperature is saved immediately as one record per message, and then the
					// trend screen is opened with the temperature auto flag set.
					if(m_pDialog != null && m_pDialog.isShowing() == true)
					{
				        m_pDialog.cancel();
				        m_pDialog = null;
					}
					startProgressDialog("Receiving data...");
					double dataBtDoubleTemperature = vBundle.getDouble(CpHwCtrl_modify.Parameter.dataBtDoubleTemperature.toString());
					String vMsDate = vBundle.getString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString());    	          
		            String sLatitude = ""; // GPS座標(緯度)字串
		            String sLongitude = "";// GPS座標(經度)字串						            
					if(mLocationEnable && mCpGetPosition != null)
					{
						if(mCpGetPosition.getLatitudePosition()!= 0 && mCpGetPosition.getLongitudePosition() != 0)
						{
							sLatitude = mCpGetPosition.getLatitudePosition().toString();
	            			sLongitude = mCpGetPosition.getLongitudePosition().toString();
	            		}
					}		  	            	
					// time format
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					
					try 
					{
						Date dMsDate = sdf.parse(vMsDate);
    	                     
	                    // e.g. a reading of 36.5 is written as temp="36.5", with lat and lot left
	                    // empty when no position was taken.
	                    vHisWriter.Add("<rec type=\"bt\" msDate=\""+vMsDate+"\" temp=\""+dataBtDoubleTemperature+"\" lat=\""+sLatitude+"\" lot=\""+sLongitude+"\"/>", dMsDate);
					} catch (ParseException e) {
						Log.e(SysName+JavName, "Date parse error.");
					}
						
					// The toast shows even when the date failed to parse and no record was
					// written.
					Toast.makeText(Home.this, getResources().getString(R.string.mfactor_bt)+" "+getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
                        
                    // Enter to Temperature Trend Graph
					startProgressDialog("Loading...");
					// Set before the thread starts so that tdEnterHistory reads true when it
					// builds the extras.
					isAutoEnterBtHistory = true;
                    new tdEnterHistory("bt").start();
				}
				else if(vFactorType == CpHwCtrl_modify.FactorTypes.ECG.value())
				{
					// This is the same ECG save path as the timed messages, but here lot carries
					// the longitude string.
					txtBodyDevice.setText("ECG");
					imgBody.setImageResource(R.drawable.img_body_ecg);
					startProgressDialog("Loading...");
    				
					//Unpack
					ArrayList<Integer> dataBeIntarraylistRawData = vBundle.getIntegerArrayList(CpHwCtrl_modify.Parameter.dataBeIntarraylistRawData.toString());
					int dataBeIntHeartRate = vBundle.getInt(CpHwCtrl_modify.Parameter.dataBeIntHeartRate.toString());
					String vMsDate = vBundle.getString(CpHwCtrl_modify.Parameter.dataStringMeasureDate.toString());
					// GPS位置字串
					String sLatitude = "";
					String sLongitude = "";
					if(mLocationEnable && mCpGetPosition != null)
					{
						if(mCpGetPosition.getLatitudePosition()!= 0 && mCpGetPosition.getLongitudePosition() != 0)
						{
							sLatitude = mCpGetPosition.getLatitudePosition().toString();
							sLongitude = mCpGetPosition.getLongitudePosition().toString();
						}
					}		  	            	
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");		
					
					try {
						Date dMsDate = sdf.parse(vMsDate);

                    
						//程式中解析原始資料後再寫成檔案
						String ecgfname = mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+".raw";
						vHisWriter.Add("<rec type=\"be\" msDate=\""+vMsDate+"\" hr=\""+dataBeIntHeartRate+"\""+" raw=\""+mLoginUsr+"_ecg_"+dataBeIntHeartRate+"_"+String.valueOf(dMsDate.getTime())+"\" lat=\""+sLatitude+"\" lot=\""+sLongitude+"\"/>", dataBeIntarraylistRawData,  ecgfname, dMsDate);
					} catch (ParseException e) {
						Log.e(SysName+JavName, "Date parse error.");
					}
		
					//Loading, data saving: the toast and the trend follow 2 s later, while the screen
					// keeps drawing
					postDelayed(mEcgSaved, 2000);
					Log.e("xavier", "new tdEnterHistory(be).start();");
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.btSlaveConnectSuccess.value())
			{
				// Shows the body image for the connected device's factor; an unknown factor leaves
				// the screen unchanged.
				Bundle vBundle = msg.getData();
				int vFactorType = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				if(vFactorType == CpHwCtrl_modify.FactorTypes.BloodOxygen.value())
				{
					txtBodyDevice.setText("Please take a measurement");
					imgBody.setImageResource(R.drawable.img_body_spo2);
				}
				else if(vFactorType == CpHwCtrl_modify.FactorTypes.BodyTemperature.value())
				{
					txtBodyDevice.setText("Please take a measurement");
					imgBody.setImageResource(R.drawable.img_body_temp);
				}
				else if(vFactorType == CpHwCtrl_modify.FactorTypes.ECG.value())
				{
					txtBodyDevice.setText("Please take a measurement");
					imgBody.setImageResource(R.drawable.img_body_ecg);
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.btSlaveConnectFail.value())
			{
				// Unlike moduleRestart, a failed connection leaves mInital as it is, so a screen
				// that has not initialised stays locked.
				txtBodyDevice.setText("Please turn on your device");
				imgBody.setImageResource(R.drawable.img_body_empty);
				if(m_pDialog != null && m_pDialog.isShowing() == true)
					m_pDialog.cancel();
				if(mSpO2DrawDialog != null && mSpO2DrawDialog.isShowing() == true)
					mSpO2DrawDialog.cancel();
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.connectionless.value())
			{
				// Marks the end of a session. The dialogs give way to a disconnecting spinner, and
				// for the oximeter the buffered samples become one history record.
				receiveCount = 0; // clear receive times
				if(m_pDialog != null && m_pDialog.isShowing() == true)
					m_pDialog.cancel();
				if(mSpO2DrawDialog != null && mSpO2DrawDialog.isShowing() == true)
					mSpO2DrawDialog.cancel();
				// m_pDialog was only cancelled above, not nulled, so this call reuses it with the
				// new message.
				startProgressDialog("Device disconnecting...");	
				
				Bundle vBundle = msg.getData();
				int vFactorType = vBundle.getInt(CpHwCtrl_modify.Parameter.dataIntFactor.toString());
				// An oximeter that drops its link before any sample leaves nothing to save.
				if(vFactorType == CpHwCtrl_modify.FactorTypes.BloodOxygen.value() && !aryDateTime.isEmpty())
    			{
					// Each list is flattened into one space-separated string; e.g. oxygen 97.0 and
					// 98.0 with heart rates 70 and 72 give oxy="97 98 " and hr="70 72 ", each with
					// a trailing space.
					String strOxygen = "";
					String strHeartRate = "";
					String strFetchTime = "";
					
					for(int i=0; i < aryOxygen.size();i++)
					{
						strOxygen += aryOxygen.get(i).toString().replace(".0","")+" ";
						strHeartRate += aryHeartRate.get(i).toString() + " ";
						strFetchTime += aryFetchTime.get(i).toString() + " ";
					}				
					// time formatter
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");			

					try
					{
						// The record date is parsed from the first sample, while msDate below is
						// the last sample's string.
						Date dMsDate = sdf.parse(aryDateTime.get(0));
    	                   
						// Latitude and longitude are taken from the first sample only, so later
						// positions in the session are not recorded.
						vHisWriter.Add("<rec type=\"bo\" " +
			                "msDate=\"" + aryDateTime.get(aryDateTime.size() -1) + "\" " +
			                "oxy=\"" + strOxygen + "\" " +
			                "hr=\"" + strHeartRate + "\" " +
			                "fetchtime=\"" + strFetchTime + "\" " +
			                "lat=\"" + aryLatitude.get(0) + "\"" +
			                " lot=\"" + aryLongitude.get(0) + "\"/>",dMsDate);
					} 
					catch (ParseException e) 
					{
						Log.e(SysName+JavName, "Date parse error.");
					}
			              
					Toast.makeText(Home.this, getResources().getString(R.string.mfactor_bo)+" "+getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
                        
					// data clear
					aryOxygen.clear();
					aryHeartRate.clear();
					aryDateTime.clear();
					aryLatitude.clear();
					aryLongitude.clear();
					aryFetchTime.clear();
						
					// Set before the thread starts so its extras carry isAuto for SpO2.
					isAutoEnterBoHistory = true;
                    new tdEnterHistory("bo").start();
    			}
				 // This runs for every factor, including an oximeter session that buffered no
				 // samples.
				 txtBodyDevice.setText("Please turn on your device.");
				 imgBody.setImageResource(R.drawable.img_body_empty);
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.formaterror.value())
			{
				// Drops the SpO2 dialog entirely so the next reading creates a fresh one; the
				// buffered samples and receiveCount are kept.
				if(m_pDialog != null && m_pDialog.isShowing() == true)
					m_pDialog.cancel();
				if(mSpO2DrawDialog != null)
				{
					mSpO2DrawDialog.cancel();
					mSpO2DrawDialog = null;
				}
			}
			else if(msg.what == CpHwCtrl_modify.HandlerMessages.destroy.value())
			{
				// Dismisses both dialogs, then raises mHwCtrlDestoried, which releases the
				// tdEnterHistory thread waiting on it.
				if(m_pDialog != null && m_pDialog.isShowing() == true)
				{
					m_pDialog.cancel();
					m_pDialog = null;
				}
				if(mSpO2DrawDialog != null)
				{
					mSpO2DrawDialog.cancel();
					mSpO2DrawDialog = null;
				}
				
				mHwCtrlDestoried = true;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back only prompts for logout once initialisation has finished, and then the prompt alone
	    // decides; before that the default handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && !mInital)
	    {
			// Choosing yes shows a non-cancelable spinner and starts the logout thread, which
			// closes the service and then ends the process; choosing cancel only closes the
			// prompt.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.menu_measuring_messagetitle))
			.setMessage(getResources().getString(R.string.menu_measuring_logouttext))
			.setPositiveButton(getResources().getString(R.string.menu_measuring_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialoginterface, int i)
				{
					m_pDialog = new ProgressDialog(Home.this);
					m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_pDialog.setMessage(getResources().getText(R.string.activity_mainmeasuring_logout));
					m_pDialog.setIndeterminate(false);
					m_pDialog.setCancelable(false);					
					m_pDialog.show();
					
					new tdEnterHistory("logout").start();
				}
			})
			.setNegativeButton(getResources().getString(R.string.menu_measuring_cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {					
				}
			})
			.show();
			// Returning true consumes the key, so the default Back handling does not run while the
			// prompt decides.
			return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView. View lookup and the service
        // binding wait for onStart.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.home);  
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Order matters here: the flag and mInital are reset first, then initial() builds the
		// slave lists, which have to exist before they are put into the bind intent.
		mHwCtrlDestoried = false;
		mInital = true;		
		initial();
		Intent intent = new Intent(this, CpHwCtrl_modify.class);
		intent.putStringArrayListExtra("mBtSlaveList_Macs", mBtSlaveList_Macs);
		intent.putStringArrayListExtra("mBtSlaveList_Brand", mBtSlaveList_Brand);
		intent.putStringArrayListExtra("mBtSlaveList_Model", mBtSlaveList_Model);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
		// hands it mHandler.
		bindService(intent, scnCpHwCtrl, Context.BIND_AUTO_CREATE);
	}
	
	@Override 
	protected void onStop()
	{
		super.onStop();
		// The service is closed (once it has bound), unbound and stopped; mCpGetPosition is released
		// so a new one is created on the next onStart.
		if(vCpHwCtrl != null)
			vCpHwCtrl.Close();
		// Clean up and close all resources.
		unbindService(scnCpHwCtrl);
		Intent intent = new Intent(this, CpHwCtrl_modify.class);
		stopService(intent);
		if(mCpGetPosition != null)
		{
			mCpGetPosition.removeLocationListener();
			mCpGetPosition = null;
		}
	}
	
	/**
	 * Converts decimal degrees to degrees, minutes and seconds with a hemisphere letter, flipping
	 * the sign first so the truncation works on a positive value; e.g. -25.5 becomes 25° 30' .00"
	 * S, since 0.5 degrees is 30 minutes with no seconds left over.
	 */
	private String toLatitudeGPSString(double pValue)
	{
		String NS = "N";
		if(pValue < 0)
		{
			pValue *= -1;
			NS = "S";
		}
		DecimalFormat df =new DecimalFormat(".00");
		int iDegree = (int)pValue;
		int iMins = (int)((pValue-iDegree)*60);
		double dSec = ((pValue-iDegree)*60 - iMins)*60;
		return String.valueOf(iDegree)+"° "+String.valueOf(iMins) + "' " + df.format(dSec)+"\" "+NS;
	}
	
	/**
	 * Uses the same arithmetic as toLatitudeGPSString, with E or W as the letter; e.g. 121.25
	 * gives 121° 15' .00" E.
	 */
	private String toLongitudeGPSString(double pValue)
	{
		String EW = "E";
		if(pValue < 0)
		{
			pValue *= -1;
			EW = "W";
		}
		DecimalFormat df =new DecimalFormat(".00");
		int iDegree = (int)pValue;
		int iMins = (int)((pValue-iDegree)*60);
		double dSec = ((pValue-iDegree)*60 - iMins)*60;
		return String.valueOf(iDegree)+"° "+String.valueOf(iMins) + "' " + df.format(dSec)+"\" "+EW;
	}
	
    /**
     * Initial parameters
     */
	private void initial()
	{       
        imgBOHis = (ImageView)findViewById(R.id.imgBOHis);
        imgBTHis = (ImageView)findViewById(R.id.imgBTHis);
        imgBEHis = (ImageView)findViewById(R.id.imgBEHis); // 15 sec ECG trend history(cardio care)
        imgBody = (ImageView)findViewById(R.id.imgDevice);
        imgCancel = (ImageView)findViewById(R.id.imgCancel);
        imgSetting = (ImageView)findViewById(R.id.imgSetting);
        txtBodyDevice = (TextView)findViewById(R.id.tvwDeviceTitle);
        // Must run before any getSharePreferences call, because that static method reads this
        // field.
        mSharedPreferences = Home.this.getSharedPreferences("dalrevo_mHealth", Activity.MODE_PRIVATE);
        // GPS
        mLocMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mLocationEnable = (Boolean)getSharePreferences("PositionEnable", SharePreferencesTypes.BooleanType);
        
        // The location helper is created only here. Its first fix, if there is one, is only
        // logged.
        if(mLocationEnable)
        {
            mCpGetPosition = new CpGetPosition(mLocMgr, Home.this);
            Location loc = mCpGetPosition.getLocation();
            if (loc != null)
            {
                Log.i(SysName,SysName+","+JavName+" location inf: "+loc.getLatitude()+", "+loc.getLongitude()+", "+loc.getAltitude());
                Log.i(SysName,SysName+","+JavName+" location inf: "+this.toLatitudeGPSString(loc.getLatitude())+", "+this.toLongitudeGPSString(loc.getLongitude())+", "+loc.getAltitude());
            }
        }
        // A fixed user name that prefixes ECG file names, keys the history writer and is passed to
        // the trend screens.
        mLoginUsr = "user1";
    	// Each address that is set adds one device to the slave lists below.
    	String bemac = (String)Home.getSharePreferences("BeMacAddress", SharePreferencesTypes.StringType); // ECG MAC address
    	String btmac = (String)Home.getSharePreferences("BtMacAddress", SharePreferencesTypes.StringType); // temperature MAC address
    	String bomac = (String)Home.getSharePreferences("BoMacAddress", SharePreferencesTypes.StringType); // SpO2 MAC address
    	
        // 設定為啟用，檢查定位服務是否開啟
        if(mLocationEnable && !mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
   			new AlertDialog.Builder(this).setTitle("Message").setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？").setCancelable(false)
   			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
   			{
   				public void onClick(DialogInterface dialog, int which) 
   				{
   					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); // 進入設定位服務頁面
   				}		 
   			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
   			{
   				public void onClick(DialogInterface dialog, int which) 
   				{	
   					 Toast.makeText(Home.this, "未開啟定位服務，將無法取得定位資訊。", Toast.LENGTH_LONG).show();
   					 setSettingSharedPref("PositionEnable", false);
   					 mLocationEnable = false;
   					 // 0 is an int literal, so these calls resolve to the float overload and store
   					 // 0.0.
   					 setSettingSharedPref("LastLatitude",  0);
	                 setSettingSharedPref("LastLongitudePosition", 0);
   				}
   			}).show();
	    }
         
        // bluetooth slaves set up(temperature, ECG and SpO2)
       	mBtSlaveList_Macs = new ArrayList<String>();
       	mBtSlaveList_Brand = new ArrayList<String>();
        mBtSlaveList_Model = new ArrayList<String>();
       	// dalrevo device
        if (btmac.length() > 0)
        {
            // ETH-102
        	mBtSlaveList_Model.add("ETH-102");
            mBtSlaveList_Macs.add(btmac);
            mBtSlaveList_Brand.add("dalreVo");
        }    	
        //cardio care(ECG)
        if (bemac.length() > 0)
        {
            mBtSlaveList_Model.add("Cardio Care(15sec)");
            mBtSlaveList_Macs.add(bemac);
            mBtSlaveList_Brand.add("dalreVo");
        } 
        // SpO2 bluetooth
        if (bomac.length() > 0)
        {
            mBtSlaveList_Model.add("HemOxi Care(BT)");
            mBtSlaveList_Macs.add(bomac);
            mBtSlaveList_Brand.add("dalreVo"); 
        }          
        
        // A new history writer is made on each start, keyed by the user name; the handler writes
        // every record through it.
        vHisWriter = new CpHistory(mLoginUsr);

		// The Build fields are read by reflection. A failure is only printed, which leaves any
		// earlier fields set and the later ones at their defaults.
		Class<Build.VERSION> build_version_class  = Build.VERSION.class;
    	Class<Build> build_class  = Build.class;

    	StringBuilder externalsavepath =  new StringBuilder();
    
	
    	// Find the os's version number
    	try {
    		mPadSdkVersion = (Integer) build_version_class.getField("SDK_INT").get(new Build.VERSION());
    	
    		// find the pad's manufacturer
    		mPadManufacturer = (String) build_class.getField("MANUFACTURER").get(new Build());
    	
    		// find the pad's model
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
		// A matching device uses a fixed storage root; every other device builds the path from the
		// external storage directory.
		if (mPadManufacturer.equals("asus") && mPadModel.equals("Nexus 7")) {
			mExternalStoragePath = "/storage/sdcard0"+"/mhealth";			
			HistoryPath = mExternalStoragePath + "/his";			
			SharedPreferences settings=getSharedPreferences("PREF_DEMO",MODE_PRIVATE);
			Editor PE=settings.edit();
			// The history path is stored under "PREF_DEMO", not "dalrevo_mHealth".
			PE.putString("HistoryPath",HistoryPath);
			PE.commit();
		} else {
			
			// The builder already ends in mhealth and a second /mhealth is appended; e.g. with
			// root /sdcard the history path is /sdcard/mhealth/mhealth/his.
			externalsavepath.append(Environment.getExternalStorageDirectory().getPath()).append(File.separator).append("mhealth");
			mExternalStoragePath = externalsavepath.toString()+"/mhealth";
			HistoryPath = mExternalStoragePath + "/his";
			// Both branches store the path in the same way, so only the root differs.
			SharedPreferences settings=getSharedPreferences("PREF_DEMO",MODE_PRIVATE);
			Editor PE=settings.edit();
			PE.putString("HistoryPath",HistoryPath);
			PE.commit();
		}			
	}
	
	/**
     * system button click event
     * @param v
     */
    public void imgCancel_OnClick(View v)
    {
		if(mInital)
			return;
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.menu_measuring_messagetitle))
			.setMessage(getResources().getString(R.string.menu_measuring_logouttext))
			.setPositiveButton(getResources().getString(R.string.menu_measuring_yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialoginterface, int i)
				{
					m_pDialog = new ProgressDialog(Home.this);
					m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_pDialog.setMessage(getResources().getText(R.string.activity_mainmeasuring_logout));
					m_pDialog.setIndeterminate(false);
					m_pDialog.setCancelable(false);
					m_pDialog.show();
						
					new tdEnterHistory("logout").start();
				}
			})
			.setNegativeButton(getResources().getString(R.string.menu_measuring_cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();
		}      
    }
        
    /**
     * SpO2 history trend button click event
     * @param v
     */
    public void imgBOHis_OnClick(View v) 
    {   
    	if(mInital)
			return;
		else
		{
    		m_pDialog = new ProgressDialog(this);
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage("Loading...");
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
			isAutoEnterBoHistory = false;
    		new tdEnterHistory("bo").start(); // enter SpO2 trend graph	
    	}					
    }   
    
    /**
     * Temperature history trend button click event
     * @param v
     */
    public void imgBTHis_OnClick(View v) 
    {
    	if(mInital)
			return;
		else
		{
    		m_pDialog = new ProgressDialog(this);
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage("Loading...");
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
			isAutoEnterBtHistory = false;
    		new tdEnterHistory("bt").start(); // enter temperature trend graph	
    	}   	
    }    
    
    /**
     * 15s ECG History Trend button click event
     * @param v
     */
    public void imgBEHis_OnClick(View v) 
    {
    	if(mInital)
			return;
		else
		{
    		m_pDialog = new ProgressDialog(this);
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage("Loading...");
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
						
			new tdEnterHistory("be").start();
    	}
    }   
    
    /**
     * setting button click event
     * @param v
     */
    public void imgSetting_OnClick(View v) 
    {
    	// The service is closed only once initialisation has finished and the click goes on to setup.
    	if(mInital)
			return;
		else
		{   			
    		// vCpHwCtrl is closed here and closed again in the thread's run().
    		vCpHwCtrl.Close();
    		m_pDialog = new ProgressDialog(this);
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage("Loading...");
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
						
    		new tdEnterHistory("st").start();
    	}   
    }
    
    /**
     * Start Progress Dialog
     * @param context
     */
    private void startProgressDialog(String context)
    {
    	if(m_pDialog == null)
    	{
    		m_pDialog = new ProgressDialog(this); // Progress Dialog
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage(context);
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
    	}
    	else
    	{
    		m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		m_pDialog.setMessage(context);
    		m_pDialog.setIndeterminate(false);
    		m_pDialog.setCancelable(false);
    		m_pDialog.show();
    	}
    }    
    
    /**
     * Start Progress Dialog(SpO2)
     */
    private void startSpO2Dialog()
    {
    	if(mSpO2DrawDialog == null)
    	{
    		mSpO2DrawDialog = new ProgressDialog(this);
    		mSpO2DrawDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mSpO2DrawDialog.setMessage("Receive data...");
    		mSpO2DrawDialog.setIndeterminate(false);
    		mSpO2DrawDialog.setCancelable(false);
    		mSpO2DrawDialog.show();
    	}
    	else
    	{
    		mSpO2DrawDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mSpO2DrawDialog.setMessage("Receive data...");
    		mSpO2DrawDialog.setIndeterminate(false);
    		mSpO2DrawDialog.setCancelable(false);
    		mSpO2DrawDialog.show();
    	}
    }
	
    /**
     * Set Shared data(boolean)
     * @param pKey
     * @param pValue
     */
	private void setSettingSharedPref(String pKey, boolean pValue)
	{
		try
		{
			SharedPreferences vSharedPref = Home.this.getSharedPreferences("dalrevo_mHealth", Activity.MODE_PRIVATE);
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			vSharedPrefEdt.putBoolean(pKey, pValue);
			vSharedPrefEdt.commit();
		}
		catch(Exception ex)
		{
			
		}
	}
	
   /**
    *  Set Shared data(Float)
    * @param pKey
    * @param pValue
    */
	private void setSettingSharedPref(String pKey, float pValue)
	{
		try
		{
			SharedPreferences vSharedPref = Home.this.getSharedPreferences("dalrevo_mHealth", Activity.MODE_PRIVATE);
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			vSharedPrefEdt.putFloat(pKey, pValue);
			vSharedPrefEdt.commit();
		}
		catch(Exception ex)
		{
			
		}
	}
		 
	
	/**
     * Get Shared data
     * @param pKey
     * @param pType
     * @return
     */
    public static Object getSharePreferences(String pKey, SharePreferencesTypes pType)
    {
    	Object o = null;
    	try
    	{
    		if(pType == SharePreferencesTypes.IntegerType)
    		{
    			o = mSharedPreferences.getInt(pKey, -1);
    		}
    		else if(pType == SharePreferencesTypes.FloatType)
    		{
    			o = mSharedPreferences.getFloat(pKey, 0);
    		}
    		else if(pType == SharePreferencesTypes.StringType)
    		{	       		
    			o = mSharedPreferences.getString(pKey, null);
    		}
    		else if(pType == SharePreferencesTypes.LongType)
    		{
    			o = mSharedPreferences.getLong(pKey, -1);
    		}
    		else if(pType == SharePreferencesTypes.BooleanType)
    		{
    			o = mSharedPreferences.getBoolean(pKey, false);
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e(SysName, SysName+JavName+"getSharePreferences(),m=" + ex.getMessage() + "s=" + ex.getStackTrace());
    	}
    	
    	return o;
    }
    
    /**
     * gateway the other activity
     *
     */
	private class tdEnterHistory extends Thread
    {
        /**
         * One of be, st, logout, bo or bt; any value other than be, st and logout opens
         * History_Trend.
         */
        private String mFactor;

        /**
         * @param pFactor target to enter after the service is closed
         */
        public tdEnterHistory(String pFactor)
        {
            mFactor = pFactor;
        }
 
        public void run() {
        	// The wait below ends only when mHwCtrlDestoried is true, and only mHandler's destroy
        	// branch sets it after onStart has cleared it.
        	vCpHwCtrl.Close();
        	// 監視Hardware Control service的關閉狀態
        	while (mHwCtrlDestoried == false);
        	if(m_pDialog != null && m_pDialog.isShowing() == true)
            {
                m_pDialog.cancel();
            }
			// The SpO2 dialog is also nulled so the next SpO2 reading builds a new one.
			if(mSpO2DrawDialog != null && mSpO2DrawDialog.isShowing() == true)
			{
            	mSpO2DrawDialog.cancel();
            	mSpO2DrawDialog = null;				    
			}
                        
        	// be opens the ECG trend with only the factor and the user.
        	if (mFactor.equals("be")) 
        	{
        		Intent intHis = new Intent();  						
		        Bundle bunHis = new Bundle(); 
		        bunHis.putString( "factor", mFactor);
				bunHis.putString( "usr", mLoginUsr);								                
				intHis.putExtras(bunHis);
				Home.this.startActivity(intHis.setClass(Home.this, History_Trend_be.class));			           			            						
			} 
        	else if (mFactor.equals("st"))
        	{
        		Home.this.startActivity(new Intent().setClass(Home.this, StartupInit.class));
			}
        	else if (mFactor.equals("logout"))
        	{
        		// Ends the whole process, so nothing after this call runs.
        		System.exit(0); // exit the process
			}
        	else 
        	{
        		Intent intHis = new Intent();  						
		        Bundle bunHis = new Bundle(); 
				bunHis.putString( "factor", mFactor); // measurement factor
				bunHis.putString( "usr", mLoginUsr); // user name
				// Each flag is sent as the text isAuto or notAuto; e.g. after an automatic SpO2
				// save the bundle holds isAutoEnterBo=isAuto, and isAutoEnterBt holds whatever it
				// was last set to.
				if(isAutoEnterBoHistory)
				{
					bunHis.putString("isAutoEnterBo", "isAuto");
				}
				else
				{
					bunHis.putString( "isAutoEnterBo", "notAuto");
				}
				if(isAutoEnterBtHistory)
				{
					bunHis.putString("isAutoEnterBt", "isAuto");
				}
				else
				{
					bunHis.putString( "isAutoEnterBt", "notAuto");
				}
				intHis.putExtras(bunHis);
				Home.this.startActivity(intHis.setClass(Home.this, History_Trend.class));			            						
	        }
	    }
	}
}
