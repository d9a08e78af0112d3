/*
 * A bound Android service that searches for Bluetooth devices named in the binding intent,
 * connects to the first one found, and relays its measurements to a handler set by the client.
 * onBind stores three parallel lists of MAC, brand and model, checks the adapter and starts
 * TdInitial, which registers the discovery receiver, sets the state to opened and starts the scan
 * loop. When the receiver matches a MAC, the state moves to btSlaveConnecting and the device is
 * opened. The device module reports back through mHdrReveivedData, which repackages each message
 * and passes it on through sendHandler. The shared mState field gates every thread and callback,
 * and TdDelayAndRestart returns the service from a connection to scanning.
 */
package com.dalrevo.carepalw.modules;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalrevo.carepalw.modules.dev.CpDevModuleNr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CpHwCtrl_modify extends Service{

	//*******************************************************
	//* module identify
	//*******************************************************
	private String SysName = "carepalw:";
	private String JavName = "CpHwCtrl.java:";
	/**
	 * Base for the message codes below: each code is this number plus an offset from 1 to 16, so
	 * with a base of 100, packetGet is 116 and initialComplete is 101.
	 */
	private static int mModuleNr = CpDevModuleNr.NrCpHwCtrl;

	
	//*******************************************************
	//* Enumeration
	//*******************************************************

    //module state
	public enum StateTypes
	{
		/**
		 * Main cycle seen in this class: opened while scanning, btSlaveConnecting after a MAC
		 * match, receivingData after the device reports success, closing during a restart, then
		 * back to opened; destroy is set by TdClose and none by onDestroy.
		 */
		none,  
		opened,
		btSlaveConnecting,
		receivingData,
		closing,
	    destroy,
	    dataReUploading;
	}   
	
	//handler messages
	public enum HandlerMessages
	{
		/**
		 * These codes are used in both directions: the device module posts them to
		 * mHdrReveivedData, and sendHandler forwards them under the same code to the client's
		 * mHandler.
		 */
		packetGet (mModuleNr+16),
		formaterror (mModuleNr+15),
		destroy (mModuleNr+14),
		btSlaveScanDisable (mModuleNr+13),
		btSlaveScanEnable (mModuleNr+12),
		connectionless (mModuleNr+11),
		receivedData (mModuleNr+10),
		receivedData15sec (mModuleNr+9),
		receivedData30sec (mModuleNr+8),
		btSlaveConnectSuccess (mModuleNr+7),
		btSlaveConnectFail (mModuleNr+6),
		btSlaveConnecting (mModuleNr+5),
		moduleRestart (mModuleNr+4),
		btNotSupport (mModuleNr+3),
		btNotEnable (mModuleNr+2),
		initialComplete (mModuleNr+1);
		
		
		private final int value;
		
		private HandlerMessages(int value){
            this.value = value;
		}
		
		public int value()
		{
			return value;
		}
	}
	
	//parameters
	public enum Parameter
	{
		/**
		 * Bundle keys are built with toString(), which gives the constant's name rather than
		 * value(), so renaming a constant changes the key that both sender and receiver must use.
		 */
		dataStringTempUnit(1),
		dataBtDoubleTemperature(2),
		dataBeIntarraylistRawData(3),
		dataBeIntHeartRate(4),
		dataBoIntHeartRate(5),
		dataBoDoubleOxygen(6),
		dataBoLongFetchTime(7),
		dataIntFactor(8),
		dataStringMeasureDate(9),
		StringModel(10),
		StringBrand(11);
		
		private final int value;
		
		private Parameter (int value){
            this.value = value;
		}
		
		public int value()
		{
			return value;
		}
	}
	
	//factors
	public enum FactorTypes
	{
		/**
		 * value() is the factor number carried under dataIntFactor in bundles and returned by
		 * getFactor.
		 */
		BodyTemperature(2),
		BloodOxygen(1),
		ECG(0);
		
		private final int value;
		
		private FactorTypes(int value){
            this.value = value;
		}
		
		public int value()
		{
			return value;
		}
		
		/**
		 * Linear search over the three constants; any number other than 0, 1 or 2 throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static FactorTypes getFactorType(int pIndex) {
			for (FactorTypes i : FactorTypes.values()) {
				if (i.value == pIndex) {
					return i;
				}
			}
			throw new IllegalArgumentException("Leg not found. Amputated?");
		}
	}
	
	//interfaces
	private enum InterfaceTypes
	{
		BluetoothSlave, none;
	}
	
	
	//*******************************************************
	//* inner class modules
	//*******************************************************
	CpHwCtrl_BtSlave_modify mCpHwCtrl_BtSlave;
	
	
	//*******************************************************
	//* variables and Property
	//*******************************************************
	private BluetoothAdapter mBluetoothAdapter;
    /**
     * Parallel lists read from the binding intent: index i of each list describes the same device,
     * so all three must have the same length and order.
     */
    private List<String> mBtSlaveList_Macs;
    private List<String> mBtSlaveList_Brand;
    private List<String> mBtSlaveList_Model;
	

	/**
	 * getService hands the client this service instance, through which it sets mHandler and calls
	 * measuringcancel, StartFoundDev or Close.
	 */
	private DataBinder mBinder = new DataBinder();
 	public class DataBinder extends Binder {
 		public CpHwCtrl_modify getService() {
 			return CpHwCtrl_modify.this;
 		}
 	}

 	/**
 	 * Client handler for all outgoing messages; while it is null, sendHandler drops every message.
 	 */
 	public Handler mHandler = null;
 	
    /**
     * Brand and model of the last device opened; the discovery receiver skips a device with this
     * same brand and model while the freeze window lasts, whatever its MAC.
     */
    private String mFreezeDeviceBrand = ""; 
    private String mFreezeDeviceModel = "";
	/**
	 * Set when a restart finishes; at -1 the test mFreezeTime + mFreezeDelay > now fails from the
	 * start, so nothing is frozen before the first restart.
	 */
	private long mFreezeTime = -1;
	/**
	 * Freeze window in milliseconds: if a restart ends at time T, the same brand and model found
	 * at T+10000 is skipped, and at T+31000 it is opened again.
	 */
	private int mFreezeDelay = 30000;
 	private StateTypes mState = StateTypes.none;
 	public StateTypes getState()
 	{
 		return this.mState;
 	}
 	

	/**
	 * Static flags that stop a second restart or scan thread from doing its work: a thread that
	 * finds its flag set returns at once without waiting.
	 */
	private static boolean isTdDelayAndRestartRunning = false;
	private static boolean isScanBtSlaveRunning = false;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the service, and its state checks see mState as the worker threads left it.
	 */
	private Handler mHdrReveivedData = new Handler() {  
         @Override
         public void handleMessage(Message msg) {
        	 super.handleMessage(msg);
             // Measurement messages are forwarded only in receivingData; ones arriving in any
             // other state are dropped.
             if (msg.what == HandlerMessages.receivedData.value() && mState == StateTypes.receivingData) {
            	 int vFactor = msg.getData().getInt(Parameter.dataIntFactor.toString());
            	 Log.i(SysName, SysName+JavName+"mHdrReveivedData.handleMessage() ReceivedData, vFactor="+vFactor);

            	 if (vFactor == FactorTypes.BloodOxygen.value())
            	 {
            		 double dataBoDoubleOxygen = msg.getData().getDouble(Parameter.dataBoDoubleOxygen.toString());
            		 int dataBoIntHeartRate = msg.getData().getInt(Parameter.dataBoIntHeartRate.toString());
            		 long FetchTime = msg.getData().getLong(Parameter.dataBoLongFetchTime.toString());
            		 String inStringMeasureDate = msg.getData().getString(Parameter.dataStringMeasureDate.toString());
            		 
			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.BloodOxygen.value());
			    	 vBundle.putDouble(Parameter.dataBoDoubleOxygen.toString(), dataBoDoubleOxygen);
			    	 vBundle.putInt(Parameter.dataBoIntHeartRate.toString(),dataBoIntHeartRate);
           		 	 vBundle.putString(Parameter.dataStringMeasureDate.toString(), inStringMeasureDate);
           		     vBundle.putLong(Parameter.dataBoLongFetchTime.toString(), FetchTime);           		 
			    	 sendHandler(HandlerMessages.receivedData, vBundle);
            	 }
            	 else if (vFactor == FactorTypes.BodyTemperature.value())
            	 {
            		 double dataBtDoubleTemperature = msg.getData().getDouble(Parameter.dataBtDoubleTemperature.toString());
            		 String inStringMeasureDate = msg.getData().getString(Parameter.dataStringMeasureDate.toString());
            		 String Unit = msg.getData().getString(Parameter.dataStringTempUnit.toString());
            		 // The temperature unit is kept in the shared preferences rather than in the
            		 // forwarded bundle, which carries only factor, temperature and date; commit
            		 // writes synchronously on the handler thread.
            		 SharedPreferences settings = getSharedPreferences("PREF_DEMO", MODE_PRIVATE);
   			         SharedPreferences.Editor PE = settings.edit();
            		 PE.putString("TempUnit", Unit);
   			         PE.commit();
   			         
			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.BodyTemperature.value());
			    	 vBundle.putDouble(Parameter.dataBtDoubleTemperature.toString(), dataBtDoubleTemperature);           		 
           		 	 vBundle.putString(Parameter.dataStringMeasureDate.toString(), inStringMeasureDate);          		 
			    	 sendHandler(HandlerMessages.receivedData, vBundle);
            	 }
            	 else if (vFactor == FactorTypes.ECG.value())
            	 {
            		 ArrayList<Integer> dataBeIntarraylistRawData = msg.getData().getIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString());
            		 int dataBeIntHeartRate = msg.getData().getInt(Parameter.dataBeIntHeartRate.toString());
            		 String inStringMeasureDate = msg.getData().getString(Parameter.dataStringMeasureDate.toString());

			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.ECG.value());
			    	 vBundle.putIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString(), dataBeIntarraylistRawData);
			    	 vBundle.putInt(Parameter.dataBeIntHeartRate.toString(),dataBeIntHeartRate);
           		 	 vBundle.putString(Parameter.dataStringMeasureDate.toString(), inStringMeasureDate);
			    	 sendHandler(HandlerMessages.receivedData, vBundle);
            	 }
             }
             else if (msg.what == HandlerMessages.receivedData15sec.value() && mState == StateTypes.receivingData) {
            	 int vFactor = msg.getData().getInt(Parameter.dataIntFactor.toString());
            	 Log.i(SysName, SysName+JavName+"mHdrReveivedData.handleMessage() ReceivedData, vFactor="+vFactor);
            	 
            	 if (vFactor == FactorTypes.ECG.value())
            	 {
            		 ArrayList<Integer> dataBeIntarraylistRawData = msg.getData().getIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString());
            		 int dataBeIntHeartRate = msg.getData().getInt(Parameter.dataBeIntHeartRate.toString());
            		 String inStringMeasureDate = msg.getData().getString(Parameter.dataStringMeasureDate.toString());

			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.ECG.value());
			    	 vBundle.putIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString(), dataBeIntarraylistRawData);
			    	 vBundle.putInt(Parameter.dataBeIntHeartRate.toString(),dataBeIntHeartRate);
           		 	 vBundle.putString(Parameter.dataStringMeasureDate.toString(), inStringMeasureDate);
			    	 sendHandler(HandlerMessages.receivedData15sec, vBundle);
            	 }
             }        
             else if (msg.what == HandlerMessages.receivedData30sec.value() && mState == StateTypes.receivingData) {
            	 int vFactor = msg.getData().getInt(Parameter.dataIntFactor.toString());
            	 Log.i(SysName, SysName+JavName+"mHdrReveivedData.handleMessage() ReceivedData, vFactor="+vFactor);
            	 
            	 if (vFactor == FactorTypes.ECG.value())
            	 {
            		 ArrayList<Integer> dataBeIntarraylistRawData = msg.getData().getIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString());
            		 int dataBeIntHeartRate = msg.getData().getInt(Parameter.dataBeIntHeartRate.toString());
            		 String inStringMeasureDate = msg.getData().getString(Parameter.dataStringMeasureDate.toString());
            		 
			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.ECG.value());
			    	 vBundle.putIntegerArrayList(Parameter.dataBeIntarraylistRawData.toString(), dataBeIntarraylistRawData);
			    	 vBundle.putInt(Parameter.dataBeIntHeartRate.toString(),dataBeIntHeartRate);
           		 	 vBundle.putString(Parameter.dataStringMeasureDate.toString(), inStringMeasureDate);
			    	 sendHandler(HandlerMessages.receivedData30sec, vBundle);
            	 }
             }
             else if (msg.what == HandlerMessages.connectionless.value()) {
            	 int vFactor = msg.getData().getInt(Parameter.dataIntFactor.toString());
            	 // Only a blood oxygen disconnect is forwarded with its factor; TdDelayAndRestart
            	 // later sends its own connectionless message with no bundle, so the client can
            	 // get this code twice.
            	 if (vFactor == FactorTypes.BloodOxygen.value())
            	 {
			    	 Bundle vBundle = new Bundle();
	        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.BloodOxygen.value());
               	     sendHandler(HandlerMessages.connectionless, vBundle);
            	 }
            	 
            	 // Once receiving, a lost connection leads to a restart after 5000 ms; with the
            	 // restart's own waits, scanning resumes about 11 s later.
            	 if (mState == StateTypes.receivingData)
            		 new TdDelayAndRestart(5000).start();
             }
             else if (msg.what == HandlerMessages.btSlaveConnectSuccess.value())
             {
            	 // A success arriving in any state other than btSlaveConnecting is ignored.
            	 if (mState == StateTypes.btSlaveConnecting)
            	 {
            		 int vFactor = msg.getData().getInt(Parameter.dataIntFactor.toString());
            		 // The three branches differ only in the factor they echo; an unknown factor
            		 // leaves the state at btSlaveConnecting and tells the client nothing.
            		 if (vFactor == FactorTypes.BloodOxygen.value())
            		 {
                		 mState = StateTypes.receivingData;
				    	 Bundle vBundle = new Bundle();
		        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.BloodOxygen.value());
	               	     sendHandler(HandlerMessages.btSlaveConnectSuccess, vBundle);
            		 }
            		 else if (vFactor == FactorTypes.ECG.value())
            		 {
                		 mState = StateTypes.receivingData;
				    	 Bundle vBundle = new Bundle();
		        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.ECG.value());
	               	     sendHandler(HandlerMessages.btSlaveConnectSuccess, vBundle);
            		 }
            		 else if (vFactor == FactorTypes.BodyTemperature.value())
            		 {
                		 mState = StateTypes.receivingData;
				    	 Bundle vBundle = new Bundle();
		        		 vBundle.putInt(Parameter.dataIntFactor.toString(),FactorTypes.BodyTemperature.value());
	               	     sendHandler(HandlerMessages.btSlaveConnectSuccess, vBundle);
            		 }
            	 }
            	 
             }
             else if (msg.what == HandlerMessages.btSlaveConnectFail.value())
             {          	 
            	 // A failed connection restarts with no initial delay, so the restart's 5 s and 1
            	 // s waits still apply before scanning resumes.
            	 if (mState == StateTypes.btSlaveConnecting)
            	 {
            		 new TdDelayAndRestart().start();
            	 }              		 
             }   
             else if (msg.what == HandlerMessages.formaterror.value())
             {               	
            	 // Clearing the freeze fields lets the receiver open the same brand and model
            	 // again without waiting out the freeze window.
            	 mFreezeDeviceBrand = "";
            	 mFreezeDeviceModel = "";
           	     sendHandler(HandlerMessages.formaterror, null);    	 
             } 
             else if (msg.what == HandlerMessages.packetGet.value())
             {               	
           	     sendHandler(HandlerMessages.packetGet, null);    	 
             } 
         }
    };
    

	/**
	 * Builds a new Message with the code and optional bundle and posts it to mHandler; exceptions
	 * from posting are logged and swallowed.
	 */
	private void sendHandler(HandlerMessages pType, Bundle pData)
	{
		if (mHandler != null)
		{
			try
			{
				Message vMsg = new Message();
				if (pData != null)
					vMsg.setData(pData);
				vMsg.what = pType.value();
				mHandler.sendMessage(vMsg);
			}
			catch (Exception e)
			{
				Log.e(SysName, SysName+JavName+"sendHandler()"+",m="+e.getMessage()+"s="+e.getStackTrace());
			}
		}
	}
	
	
	//*******************************************************
	//* Event handler
	//*******************************************************	
	@Override
    public IBinder onBind(Intent intent){	
		try{
			Log.i(SysName, SysName+JavName+"onBind()");
	        // getStringArrayListExtra returns null when an extra is absent, so the intent must
	        // carry all three lists for the receiver to work.
	        mBtSlaveList_Macs = intent.getStringArrayListExtra("mBtSlaveList_Macs"); 
	        mBtSlaveList_Brand = intent.getStringArrayListExtra("mBtSlaveList_Brand"); 
	        mBtSlaveList_Model = intent.getStringArrayListExtra("mBtSlaveList_Model");
	        
	        // TdInitial starts before mCpHwCtrl_BtSlave is assigned, but the receiver acts only
	        // after TdInitial sets opened about 1 s later, by which time the device module exists.
	        if(checkBluetooth()){
	        		new TdInitial().start();
	        		mCpHwCtrl_BtSlave = new CpHwCtrl_BtSlave_modify(mHdrReveivedData);
	        }
		}
	    catch (Exception e)
	    {
	    	Log.e(SysName, SysName+JavName+"sendHandler()"+",m="+e.getMessage()+"s="+e.getStackTrace());
	    }
        return mBinder;
    }
	
    
	//*******************************************************
	//* Function
	//*******************************************************	
	private boolean checkBluetooth(){
		boolean isBluetoothReady = false;
		// Returns true only when an adapter exists and is enabled, possibly after one enable
		// attempt; a missing adapter sends btNotSupport, and a failed enable or any exception
		// sends btNotEnable.
		BluetoothAdapter vBtAdapter = BluetoothAdapter.getDefaultAdapter();  
		if (vBtAdapter == null) {
			Log.i(SysName, SysName+JavName+"checkBluetooth(),m=Devcie don't support Bluetooth.");
			sendHandler(HandlerMessages.btNotSupport,null);    	
		}
		else{
			try{
				if (vBtAdapter.isEnabled()){
					Log.i(SysName, SysName+JavName+"checkBluetooth(),m=Bluetooth initial finished.");
					isBluetoothReady = true;
				}
				else{
					// enable() is asynchronous, so the adapter is checked once after a 2 s wait on
					// the calling thread; if it is still off, the service reports btNotEnable and
					// never starts TdInitial.
					vBtAdapter.enable();
					Thread.sleep(2000);
					if (vBtAdapter.isEnabled()){
						Log.i(SysName, SysName+JavName+"checkBluetooth(),m=Bluetooth initial finished.");
						isBluetoothReady = true;
					}
					else{
						Log.i(SysName, SysName+JavName+"checkBluetooth(),m=Bluetooth has not enable.");
						sendHandler(HandlerMessages.btNotEnable,null);  
					}
				}	
			} 
			catch(Exception e){
				Log.e(SysName, SysName+JavName+"checkBluetooth(), btInitialFail, m="+e.getMessage()+"s="+e.getStackTrace());
				sendHandler(HandlerMessages.btNotEnable,null);  
			}
		}
		return isBluetoothReady; 					
	}
	
	/**
	 * Only ACTION_FOUND is registered; discovery start and finish broadcasts are not listened for,
	 * because the scan loop drives discovery by time.
	 */
	private void registerBroadcastReceiver(){
		Log.i(SysName, SysName+JavName+"regBorcast()");
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mBtDiscoveryReceiver, filter); 
    }
	
	/**
	 * Matches the model string by substring in a fixed order and ignores the brand; an unknown
	 * model yields -1, which is then sent to the client as the factor.
	 */
	private int getFactor(String pBrand, String pModel) {
	    int vSysGetFactor = -1;
		    if (pModel.contains("Fingertip Pulse(BT)") || pModel.contains("HemOxi Care(BT)"))
		    	vSysGetFactor = FactorTypes.BloodOxygen.value();
		    else if (pModel.contains("Cardio Care"))
		    	vSysGetFactor = FactorTypes.ECG.value();
		    else if (pModel.contains("ETH-102"))
		    	vSysGetFactor = FactorTypes.BodyTemperature.value();
		    
	    return vSysGetFactor;
	} 
	
    private final BroadcastReceiver mBtDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            // Found devices are considered only in opened, so nothing is matched while connecting,
            // receiving, restarting or closing.
            if (BluetoothDevice.ACTION_FOUND.equals(action) && mState == StateTypes.opened) {
	            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            	String vDevMac = device.getAddress();  		
	            	// Compares the found MAC with every entry of the MAC list; brand and model are
	            	// taken from the same index.
	            	for (int i = 0; i < mBtSlaveList_Macs.size(); i++){
	            		if (mBtSlaveList_Macs.get(i).equals(vDevMac))
            			{
		            		String vBrand = mBtSlaveList_Brand.get(i);            	   
		            		String vModel = mBtSlaveList_Model.get(i); 
		            		Date timeNow = new Date();
		            		// the last connected device is ignored until the freeze delay has passed
		            		if (mFreezeDeviceBrand.equals(vBrand) && mFreezeDeviceModel.equals(vModel) && mFreezeTime+mFreezeDelay > timeNow.getTime())
		            		{
		            			Log.i(SysName, SysName+JavName+"mBtDiscoveryReceiver.ACTION_FOUND() Freeze, Brand="+mFreezeDeviceBrand+", Model="+mFreezeDeviceModel);
		            		}
		            		else
		            		{
		            			Log.i(SysName, SysName+JavName+"mBtDiscoveryReceiver.ACTION_FOUND() Match, vBrand="+vBrand+", vModel="+vModel+", vDevMac="+vDevMac);
		            			// Discovery is cancelled here and again a few lines below; both
		            			// come before opening the device.
		            			closeOtherInterface(InterfaceTypes.BluetoothSlave);	
		            			// Leaving opened makes the receiver ignore further finds and ends
		            			// the TdScanBtSlave loop after its current cycle.
		            			mState = StateTypes.btSlaveConnecting; 
            	        		mFreezeDeviceBrand = vBrand; 
            	        		mFreezeDeviceModel = vModel;
		                        mBluetoothAdapter.cancelDiscovery();
		            			mCpHwCtrl_BtSlave.OpenBtSlaveDev(vBrand, vModel, vDevMac);
	            		    	Bundle vBundle = new Bundle();
				        		vBundle.putString(Parameter.StringBrand.toString(),vBrand);
				        		vBundle.putString(Parameter.StringModel.toString(),vModel);
				        		// The factor sent with btSlaveConnecting comes from the model
				        		// name, while the factor in later messages comes from the device
				        		// module.
				        		vBundle.putInt(Parameter.dataIntFactor.toString(), getFactor(vBrand, vModel)); 
			            	    sendHandler(HandlerMessages.btSlaveConnecting, vBundle);  
		            		}
            			}
            		}
            	}
        }
    };
    
	
	@Override
	public void onDestroy() {
		Log.i(SysName, SysName+JavName+"onDestroy()");
		super.onDestroy();	 
		// TdInitial registers the receiver just before it takes the adapter; without Bluetooth it
		// never ran.
		if (mBluetoothAdapter != null) {
			unregisterReceiver(mBtDiscoveryReceiver);	
			mBluetoothAdapter.cancelDiscovery();
		}
		// Moving to none ends the scan loop and makes the receiver and data handler ignore later
		// input.
		mState = StateTypes.none;
	}	
	
	/**
	 * Only the BluetoothSlave interface exists, and for it this just stops discovery.
	 */
	private void closeOtherInterface(InterfaceTypes pInterface){
		if (pInterface == InterfaceTypes.BluetoothSlave)
		{
			mBluetoothAdapter.cancelDiscovery();
		}	
	}
	
	/**
	 * Starts a restart with no delay; if a restart is already running, the new thread returns at
	 * once and this call has no effect.
	 */
	public void measuringcancel()
    {
		new TdDelayAndRestart().start();
    }
    
	/**
	 * Waits 50 ms on the caller's thread, then starts a scan thread, which does nothing if another
	 * scan loop is still running.
	 */
	public void StartFoundDev()
    {
		try
		{
			Thread.sleep(50);
		}
		catch(Exception e)
		{					
		}	
		new TdScanBtSlave().start();
    }
	
	/**
	 * Runs startDiscovery on its own thread and silently ignores any exception.
	 */
	class TdBtAdapterStart extends Thread{
		 @Override
		 public void run(){
		 		try{
	            	mBluetoothAdapter.startDiscovery();
		 		}
		 		catch(Exception e)
    	 		{
    	 			
    	 		}
		 }
	}
	
	/**
	 * Runs cancelDiscovery on its own thread and silently ignores any exception.
	 */
	class TdBtAdapterStop extends Thread{
		 @Override
		 public void run(){
		 		try{
		 			mBluetoothAdapter.cancelDiscovery();
		 		}
		 		catch(Exception e)
    	 		{
    	 			
    	 		}
		 }
	}

    /**
     * Order matters: the receiver is registered before the adapter is stored, the state becomes
     * opened before scanning starts so the loop condition holds, and initialComplete is followed
     * 100 ms later by moduleRestart.
     */
    private class TdInitial extends Thread
    {
        @Override
        public void run()
        {
        	Log.i(SysName, SysName+JavName+"TdInitial.run()");
    		registerBroadcastReceiver(); 
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		try
    		{
    			Thread.sleep(1000);
    		}
    		catch(Exception e)
    		{					
    		}
    		mState = StateTypes.opened;
    		try
    		{
    			Thread.sleep(50);
    		}
    		catch(Exception e)
    		{					
    		}	
    		StartFoundDev();
    		sendHandler(HandlerMessages.initialComplete, null);    
    		try
    		{
    			Thread.sleep(100);
    		}
    		catch(Exception e)
    		{					
    		}	
         	sendHandler(HandlerMessages.moduleRestart, null); 
         	
        } 
    }
    
    /**
     * Repeats discovery cycles of about 8 s; the state is checked only between cycles, so the loop
     * may run up to one more cycle after the state leaves opened.
     */
    class TdScanBtSlave extends Thread{
		 @Override
		 public void run(){
			 // If an older loop is still running when a restart sets opened again, that loop just
			 // continues and this thread exits on the flag.
			 if (isScanBtSlaveRunning == false)
		     {
				 isScanBtSlaveRunning = true;
					Log.i(SysName, SysName+JavName+"TdScanBtSlave() start");
					
					try
					{
						Thread.sleep(50);
					}
					catch(Exception e)
					{					
					}	
					
					// discover for 5 s, pause for 3 s, as long as no device is connected
					while (mState == StateTypes.opened)
	    	        {	
						new TdBtAdapterStart().start();
						try
						{
							Thread.sleep(5000);
						}
						catch(Exception e)
						{					
						}	
						new TdBtAdapterStop().start();
						try
						{
							Thread.sleep(3000);
						}
						catch(Exception e)
						{					
						}	
	    	        }
	            
					Log.i(SysName, SysName+JavName+"TdScanBtSlave() end");
					 isScanBtSlaveRunning = false;
		         }
		 }
	}
    
	 
    /**
     * Closes the current device and returns to scanning: optional delay, closing, close and
     * notify, 5 s wait, opened, 1 s wait, scan, set freeze time, moduleRestart; with delay d,
     * scanning resumes after about d + 6 s.
     */
    private class TdDelayAndRestart extends Thread
    {
    	private long delaytime = 0;
        public TdDelayAndRestart()
        {
        	delaytime = 0;
        }
        public TdDelayAndRestart(long v)
        {
        	delaytime = v;
        }
	    @Override
	    public void run(){
	    	if (isTdDelayAndRestartRunning == false)
	        {
	    		isTdDelayAndRestartRunning = true;
	    		try
	    		{	    			
	    			Thread.sleep(delaytime);
	    		}
	    		catch(InterruptedException e)
	    		{
	    			
	    		}
	        	// Setting closing before Close() makes the data handler drop measurements still in
	        	// flight from the device being shut.
	        	mState = StateTypes.closing;
	            mCpHwCtrl_BtSlave.Close();         
	            sendHandler(HandlerMessages.connectionless, null);
	            
	            try
	        	{
	        		Thread.sleep(5000);
	        	}
	    		catch(Exception e)
		  		{
		  			
		  		}
	            
	        	// Returning to opened before StartFoundDev is required, because the scan loop runs
	        	// only while the state is opened.
	        	mState = StateTypes.opened;
	        	
	            try{
	    			Thread.sleep(1000);
	    		}
	    		catch(Exception e)
	    		{					
	    		}	
	            
	            StartFoundDev();
	            // The freeze window starts here, after scanning has restarted, so the device that
	            // was just closed is skipped for the next 30 s.
	            mFreezeTime = new Date().getTime();
	            sendHandler(HandlerMessages.moduleRestart, null);  
	            // The flag is cleared only on this path, after the whole sequence has finished.
	            isTdDelayAndRestartRunning = false;
	        }	
	    }
    }
    
    /**
     * Returns at once; TdClose stops discovery and the device, waits 5 s, then sends destroy,
     * while unregistering the receiver is left to onDestroy.
     */
    public void Close()
    {
		new TdClose().start();
    }
    
    private class TdClose extends Thread
    {
        @Override
        public void run()
        {    						    
			// destroy is set first so the scan loop ends and the receiver ignores later finds
			// while the device is being closed.
			mState = StateTypes.destroy;
        	new TdBtAdapterStop().start();
			try
			{
				mCpHwCtrl_BtSlave.Close();
			}
    		catch(Exception e)
	  		{
	  			
	  		}			
			
			try
			{
				Thread.sleep(5000);
			}
			catch (Exception e) 
	        { 
				Log.e(SysName, SysName+JavName+"TdClose.run()"+", m="+e.getMessage()+"s="+e.getStackTrace());
			}		
			// Sent after the 5 s wait even if closing the device threw, since that exception is
			// swallowed above.
			sendHandler(HandlerMessages.destroy, null);
        } 
    }
}
