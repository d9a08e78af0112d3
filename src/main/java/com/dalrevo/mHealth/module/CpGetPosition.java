/*
 * Tracks the device position through a LocationManager. getLocation registers GPS and network
 * update listeners, seeds the held Location from the best provider's last known fix and returns
 * it. The listener keeps its first fix and later replaces it only with fixes that report positive
 * altitude, raising a new-location flag that getLocation clears. It also saves each nonzero
 * latitude and longitude pair as floats in shared preferences and mirrors every fix into static
 * strings. Because the saved coordinates are read through the context, getLatitudePosition and
 * getLongitudePosition still work after removeLocationListener has unregistered everything and
 * dropped the manager.
 */
package com.dalrevo.mHealth.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Iterator;

public class CpGetPosition {
	
	private static final String TAG = "CpGetPosition";
	/**
	 * Set when the listener replaces the held fix and cleared by each getLocation call that
	 * reaches the manager, so hasNewLoc reports a fix accepted since the last poll.
	 */
	private Boolean isNewLocation = false;
	/**
	 * Static, so all instances share these; they start empty and hold the latest coordinates as
	 * decimal text.
	 */
	public static String LA="";
	public static String LO="";
	
	
	/**
	 * Picks the typed getter in getSettingSharedPref; it is a separate type from MainActivity's
	 * enum of the same name.
	 */
	public enum SharePreferencesTypes{
		IntegerType,
		FloatType,
		StringType,
		BooleanType,
		LongType
	}
	
	private LocationListener locationListener = new LocationListener() {
		
		/**
		 * 位置改变是触发
		 */
		@Override
		public void onLocationChanged(Location location) {
			
			// A fix without altitude reports 0.0, so after the first fix such fixes never replace
			// the held one.
			if (mLocation == null) {
					mLocation = location;
					isNewLocation = true;
			} else {
				if (location.getAltitude() > 0 ) {
					mLocation = location;
					isNewLocation = true;
				}
			}
			
			// A coordinate of exactly 0 counts as no fix, as in Home; any other fix, in every
			// hemisphere, is saved as the last position.
			if (location.getLatitude() != 0 && location.getLongitude() != 0) {
				//儲存最後一次的位置資訊
				setSettingSharedPref(Definition.Settings.LatitudePosition, (float) location.getLatitude());
				setSettingSharedPref(Definition.Settings.LongitudePosition, (float) location.getLongitude());
			}

            // These are updated on every callback, including fixes the altitude check rejected and
            // zero coordinates.
            CpGetPosition.LO=String.valueOf(location.getLongitude());
            CpGetPosition.LA=String.valueOf(location.getLatitude());
			Log.i(TAG, " location inf: " + location.getLatitude() + ", " + 
					location.getLongitude() + ", " + 
					location.getAltitude() );
			Log.i(TAG, " location inf: " + toLatitudeGPSString(location.getLatitude()) + ", " + 
					toLongitudeGPSString(location.getLongitude()) + ", " + 
					location.getAltitude() );
		}
		
		/**
		 * Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数

出现以上三种状况时，Provider的extras的bundle会存在一个“satellites”的值，表示卫星数目。
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras ) {
			
			switch(status) 
			{
				case LocationProvider.OUT_OF_SERVICE:		Log.i(TAG, "当前GPS状态为服务区外状态");
						break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE: Log.i(TAG, "当前GPS状态为暂停服务状态");
						break;
				case LocationProvider.AVAILABLE: Log.i(TAG, "当前GPS状态为可见状态");
						break;
				default: break;
			}
			
			
			
		}
		
		/**
		 * 当Provider被用户启用时（GPS被启用）触发函数
		 */
		@Override
		public void onProviderEnabled(String provider) {
			// The returned location is discarded, so enabling a provider changes no state here.
			mLocMgr.getLastKnownLocation(provider);
			
		}
		
		/**
		 * 当Provider状态被用户禁用（GPS关闭）时触发函数
		 */
		@Override
		public void onProviderDisabled(String provider) {}

	};
	/**
	 * Registered by getLocation and removed by removeLocationListener; apart from logging, it only
	 * counts satellites on status events.
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i(TAG, "定位启动");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i(TAG, "定位结束");
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:			
				Log.i(TAG, "第一次定位");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.i(TAG, "卫星状态改变");
				// 获取当前状态		
				if(mLocMgr != null )
				{
					GpsStatus gpsStatus = mLocMgr.getGpsStatus(null);
					//  获取卫星颗数的默认最大值
					int maxSatellites = gpsStatus.getMaxSatellites();
					//  创建一个迭代器保存所有卫星  
					Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
					int count = 0;
					// The count is printed only and is never stored, so it affects no other
					// method.
					while (iters.hasNext() && count <= maxSatellites) {
						iters.next();
						count++;
					}					
					System.out.println("搜索到：" + count + "颗卫星");				
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Set to null by removeLocationListener, after which getLocation returns null and both enable
	 * checks return false.
	 */
	public LocationManager mLocMgr;
	private Context mContext;
	/**
	 * Best fix held so far; it stays null until the listener or a last-known location supplies
	 * one.
	 */
	private Location mLocation;
	
	public CpGetPosition(LocationManager pLocMgr, Context pContext) {
		mLocMgr = pLocMgr;
		mContext = pContext;
		mLocation = null;
	}
	
	/* 判斷Providers是否已被驅動 */
	private boolean isGPSenable() {
		if( mLocMgr != null ) 
			return mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		else
			return false; 
	}
	
	private boolean isNetworkGPSenable() {
		if( mLocMgr != null ) 
			return mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		else
			return false;
	}
	
	/* 是否有新的位置資訊 */
	public boolean hasNewLoc(){ 
		return isNewLocation;
	}
	
	/* 釋放物件資源 */
	public void removeLocationListener() {
		// Needs a non-null manager, so this can run only once per instance; afterwards getLocation
		// returns null.
		mLocMgr.removeGpsStatusListener(listener);
		mLocMgr.removeUpdates(locationListener);
		mLocMgr = null;
	}
	
	/* 只獲取最後一筆座標資訊，此值不會因Location物件釋出而清除 */
	public Float getLongitudePosition() {
		// Gives 0.0f while nothing has been saved yet, and null only if reading the preferences
		// threw.
		return (Float)getSettingSharedPref(Definition.Settings.LongitudePosition, SharePreferencesTypes.FloatType);
	}
	
	public Float getLatitudePosition() {
		return (Float)getSettingSharedPref(Definition.Settings.LatitudePosition, SharePreferencesTypes.FloatType);
	}
	
	/* 獲取位置資訊物件 */
	public Location getLocation() {
		
		Location temp_loc;
		
		// When neither GPS nor the network provider is enabled, this returns null without
		// registering any listener.
		if(mLocMgr != null && (isGPSenable() || isNetworkGPSenable() ))
		{
			
			String locationProvider = mLocMgr.getBestProvider(getCriteria(), true);
			mLocMgr.addGpsStatusListener(listener);  
			//至少間隔1秒且位置更動超過1M
			// only from the providers this device has
			if (mLocMgr.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,locationListener);  
			if (mLocMgr.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				mLocMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,1,locationListener);  
				
			temp_loc = mLocMgr.getLastKnownLocation(locationProvider);
			
			//先找到位置時像
			if (this.mLocation == null && temp_loc != null) {
				this.mLocation = temp_loc;
			} else {
				//接著找高度不為零的，以取得最準確的位置資訊
				if ((this.mLocation != null && temp_loc != null) && temp_loc.getAltitude() > 0) {
					this.mLocation = temp_loc;
				}
			}			
			// Cleared even when no fix was found, so a later true from hasNewLoc means the
			// listener accepted a fix after this call.
			isNewLocation = false;
			
			return mLocation;
		}
		else
			return null;
	}
	
	/* 定位條件：需要海拔資訊 */
	private Criteria getCriteria(){  
		Criteria criteria = new Criteria();  
		//設置定位精確度 Criteria.ACCURACY_COARSE比較粗略，Criteria.ACCURACY_FINE則比較精細  
		criteria.setAccuracy(Criteria.ACCURACY_FINE);  
		//設置是否要求速度  
		criteria.setSpeedRequired(false);  
		// 設置是否允許運營商收費  
		criteria.setCostAllowed(false);  
		//設置是否需要方位信息  
		criteria.setBearingRequired(false);  
		//設置是否需要海拔信息  
		criteria.setAltitudeRequired(true);  
		// 設置對電源的需求  
		criteria.setPowerRequirement(Criteria.POWER_LOW);  
		return criteria;  
	}
	
	/**
	 * Formats a latitude as degrees, whole minutes and seconds to two decimals; a negative value
	 * is negated first, so the letter S carries the sign, e.g. -33.5 gives 33°30'0.00" S.
	 */
	private String toLatitudeGPSString(double pValue) {
		String NS = "N";
    	
    	if(pValue < 0) {
    		pValue *= -1;
    		NS = "S";
    	}
    	
    	DecimalFormat df = new DecimalFormat("0.00");
    	
    	// Example: 25.0375 gives 25 degrees, 0.0375*60 = 2.25 so 2 minutes, then 0.25*60 = 15
    	// seconds, giving 25°2'15.00" N.
    	int iDegree = (int)pValue; 
    	int iMins = (int)((pValue - iDegree)* 60.0);
    	double dSec = (((pValue - iDegree)* 60.0) - iMins) * 60.0;
    	
    	return String.valueOf(iDegree) + "°" + 
    			iMins + "'" +
    			df.format(dSec) + "\" " + NS;
    }
	
	/**
	 * Same conversion with E or W; -121.5 gives 121 degrees, 0.5*60 = 30 minutes and 0 seconds, so
	 * 121°30'0.00" W.
	 */
	private String toLongitudeGPSString(double pValue) {
		String EW = "E";
		
		if(pValue < 0) {
			pValue *= -1;
			EW = "W";
		}
		
		DecimalFormat df = new DecimalFormat("0.00");
		
		int iDegree = (int)pValue; 
		int iMins = (int)((pValue - iDegree)* 60.0);
		double dSec = (((pValue - iDegree)* 60.0) - iMins) * 60.0;
		
		return String.valueOf(iDegree) + "°" + 
				iMins + "'" +
				df.format(dSec) + "\" " + EW;
	}

	/**
	 * Writes one float under pKey with a synchronous commit; any exception is swallowed, so a
	 * failed save keeps the previous value.
	 */
	private void setSettingSharedPref(String pKey, float pValue) {
		try {
			SharedPreferences vSharedPref =
					mContext.getSharedPreferences(
							Definition.Settings.PreferenceName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor vSharedPrefEdt = vSharedPref.edit();
			
			vSharedPrefEdt.putFloat(pKey, pValue);
			
			vSharedPrefEdt.commit();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same typed read as in MainActivity but through mContext and without logging; failures and a
	 * null pType give null.
	 */
	private Object getSettingSharedPref(String pKey, SharePreferencesTypes pType) {
		Object vReturn = null;
		
		try {			
			SharedPreferences vSharedPref =
					mContext.getSharedPreferences(Definition.Settings.PreferenceName, Context.MODE_PRIVATE);
				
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

		}
		
		return vReturn;
	}

}
