/*
 * Fills an overlay in the activity with table number, head count, shop code and app version from
 * shared preferences, and registers battery and Wi-Fi receivers for it. refreshOverlayInfo rereads
 * the table number and head count, and unregisterReceiver removes both receivers. The receivers
 * sit in static fields shared by all instances, separate from AboutInfo's fields of the same
 * names. The context must be an Activity whose layout holds the shopCode view, plus the
 * numOfPeople view whenever a head count is stored.
 */
package com.fenletor.gomenu.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.fenletor.gomenu.BatteryInfoReceiver;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.WifiConnectionChangeReceiver;

@SuppressLint("NewApi")
public class OptionMenuOverlayInfo {

	public static BatteryInfoReceiver mBatteryInfoReceiver;
	public static WifiConnectionChangeReceiver mWifiConnectionChangeReceiver;
	private Context mContext;
	private Activity mActivity;
	
	public OptionMenuOverlayInfo(Context context) {
		
		mContext = context;
		mActivity = (Activity)mContext;
		// A new battery receiver is made on every construction, unlike the Wi-Fi receiver below,
		// so the static field then refers only to this instance's receiver.
		mBatteryInfoReceiver = new BatteryInfoReceiver();
		mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		SharedPreferences goMenuWSClient = mActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		//set table number to each page view
		if (mActivity.findViewById(R.id.tableNumber) != null) {
			// Reached only when the layout has the table number view; an empty stored number hides
			// the whole table number row.
			if(!goMenuWSClient.getString("tableNum", "").isEmpty()){
				String table = goMenuWSClient.getString("tableNum", "");
				TextView tv = (TextView) mActivity.findViewById(R.id.tableNumber);
				tv.setText(table);
			} else {
				mActivity.findViewById(R.id.tableNumLayout).setVisibility(View.GONE);
			}
		}
		
		// A head count of zero, the default, leaves the view's existing text.
		if(goMenuWSClient.getInt("numOfPeople", 0) != 0) {
			int numOfPeople = goMenuWSClient.getInt("numOfPeople", 0);
			TextView tv = (TextView) mActivity.findViewById(R.id.numOfPeople);
			tv.setText("" + numOfPeople);
		}
		
		SharedPreferences goMenuConfigPref = mActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		//show the shopcode
		TextView tv = (TextView) mActivity.findViewById(R.id.shopCode);
		tv.setText(goMenuConfigPref.getString(GoMenuConfig.PREF_SHOP_CODE, ""));
		
		// Version failures are printed and skipped, so the Wi-Fi receiver below is still
		// registered.
		try {
			// set the app version
			PackageManager manager = mContext.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			String version = info.versionName.replaceAll("-", "\n");
			tv = (TextView) mActivity.findViewById(R.id.appVersion);
			tv.setText(version);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// An existing Wi-Fi receiver, possibly left by an earlier instance, is registered again
		// with this context instead of being replaced.
		if (mWifiConnectionChangeReceiver == null) {
			mWifiConnectionChangeReceiver = new WifiConnectionChangeReceiver();
		}
		IntentFilter wifiInfoReceiverFilter = new IntentFilter();
		// Signal strength changes (RSSI_CHANGED_ACTION) are not included.
		wifiInfoReceiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiInfoReceiverFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		wifiInfoReceiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiInfoReceiverFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiConnectionChangeReceiver, wifiInfoReceiverFilter);
	}
	
	/**
	 * Rereads table number and head count; an empty or zero value leaves the current text in place
	 * instead of hiding views. As in the constructor, a layout without the table number view is
	 * left as it is.
	 */
	public void refreshOverlayInfo() {
		SharedPreferences goMenuWSClient = mActivity.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
		//set table number to each page view
		TextView tv;
		if(!goMenuWSClient.getString("tableNum", "").isEmpty() && mActivity.findViewById(R.id.tableNumber) != null) {
			String table = goMenuWSClient.getString("tableNum", "");
			tv = (TextView) mActivity.findViewById(R.id.tableNumber);
			tv.setText(table);
		}
		
		if(goMenuWSClient.getInt("numOfPeople", 0) != 0) {
			int numOfPeople = goMenuWSClient.getInt("numOfPeople", 0);
			tv =  (TextView) mActivity.findViewById(R.id.numOfPeople);
			tv.setText("" + numOfPeople);
		}
	}

	public void unregisterReceiver() {
		if (mBatteryInfoReceiver != null) {
			// Both fields are static, so the first instance to call this nulls them and later
			// calls on other instances do nothing.
			mContext.unregisterReceiver(mBatteryInfoReceiver);
			mBatteryInfoReceiver = null;
		}
		
		if (mWifiConnectionChangeReceiver != null) {
			mContext.unregisterReceiver(mWifiConnectionChangeReceiver);
			mWifiConnectionChangeReceiver = null;
		}		
	}
}
