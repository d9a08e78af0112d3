/*
 * Entry screen that hides the title bar, locks portrait orientation and shows its layout; its
 * click handler reads a stored startup flag and opens Home when the flag is set, otherwise
 * StartupInit.
 */
package com.dalrevo.mHealth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.dalrevo.mHealth.module.Definition.Settings;

public class MainActivity extends Activity {

	private String SysName = "mHealth:";
	private String JavName = "MainActivity:";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls have to stay in
		// this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove Title
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		setContentView(R.layout.activity_main);
	}
	
/** Called when the user clicks the Start Startup init. */
public void imgloginbuttom_OnClick(View view) {

	// A missing key reads as false, so the first launch, before anything stores the flag, goes to
	// StartupInit.
	Boolean havebeenStartup=(Boolean)getSettingSharedPref(Settings.havebeenStartup,SharePreferencesTypes.BooleanType);
	
	if(havebeenStartup)
	{
		startActivity(new Intent().setClass(this, Home.class));//移動至主要的操作頁面
	}
	else
	startActivity(new Intent().setClass(this, StartupInit.class));//移動至第一次操作頁面
  }

public enum SharePreferencesTypes{
	IntegerType,
	FloatType,
	StringType,
	BooleanType,
	LongType
}

/**
 * Reads pKey from the private preference file with the getter chosen by pType, defaulting to -1,
 * 0.0f, null or false; an exception is logged and yields null, as does a null pType.
 */
public Object getSettingSharedPref(String pKey, SharePreferencesTypes pType) {
	Object vReturn = null;
	
	try {
		
		SharedPreferences vSharedPref =
				getSharedPreferences(Settings.PreferenceName, Activity.MODE_PRIVATE);
			
		if(pType == SharePreferencesTypes.IntegerType) 
			vReturn = vSharedPref.getInt(pKey, -1);
		else if(pType == SharePreferencesTypes.FloatType)
			vReturn = vSharedPref.getFloat(pKey, 0.0f);
		else if(pType == SharePreferencesTypes.StringType)
			vReturn = vSharedPref.getString(pKey, null);
		else if(pType == SharePreferencesTypes.LongType)
			vReturn = vSharedPref.getLong(pKey, -1);
		else if(pType == SharePreferencesTypes.BooleanType)
			vReturn = vSharedPref.getBoolean(pKey, false);
		
	} catch (Exception e) {
		Log.e(SysName, SysName + JavName +
				"getSharePreferences()," +
				"m=" + e.getMessage() + 
				"s=" + e.getStackTrace());
	}
	
	return vReturn;
}



}
