/*
 * Registers battery and Wi-Fi broadcast receivers on the given context and fills the activity's
 * shop code and app version views; unregisterReceiver later removes both receivers. The receivers
 * live in static fields shared by every instance. A receiver left by an earlier instance is
 * registered again with this context rather than replaced, and the first unregisterReceiver call
 * nulls both, so later calls do nothing. The context must be an Activity holding the shopCode and
 * appVersion views.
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
import android.util.Log;
import android.widget.TextView;

import com.fenletor.gomenu.BatteryInfoReceiver;
import com.fenletor.gomenu.R;
import com.fenletor.gomenu.WifiConnectionChangeReceiver;

@SuppressLint("NewApi")
public class AboutInfo {
	
	private static final String TAG = AboutInfo.class.getSimpleName();
	public static BatteryInfoReceiver mBatteryInfoReceiver;
	public static WifiConnectionChangeReceiver mWifiConnectionChangeReceiver;
	private Context mContext;
	private Activity mActivity;
	
	public AboutInfo(Context context) {
		
		// Any failure, such as a non-Activity context, a missing view or an unknown package, is
		// only logged and skips the steps after it. Receivers may therefore be registered while
		// the views stay empty.
		try {
			
			mContext = context;
			mActivity = (Activity)mContext;
			
			if (mBatteryInfoReceiver == null) {
				mBatteryInfoReceiver = new BatteryInfoReceiver();
			}
			IntentFilter batteryInfoReceiverFilter = new IntentFilter();
			batteryInfoReceiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(mBatteryInfoReceiver, batteryInfoReceiverFilter);
			
			if (mWifiConnectionChangeReceiver == null) {
				mWifiConnectionChangeReceiver = new WifiConnectionChangeReceiver();
			}
			IntentFilter wifiInfoReceiverFilter = new IntentFilter();
			wifiInfoReceiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			wifiInfoReceiverFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			wifiInfoReceiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifiInfoReceiverFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			wifiInfoReceiverFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			mContext.registerReceiver(mWifiConnectionChangeReceiver, wifiInfoReceiverFilter);
			
			SharedPreferences goMenuConfigPref = mActivity.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
			//show the shopcode
			TextView tv = (TextView) mActivity.findViewById(R.id.shopCode);
			tv.setText(goMenuConfigPref.getString(GoMenuConfig.PREF_SHOP_CODE, ""));
			
			PackageManager manager = mContext.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			// Each hyphen in the version name becomes a line break, so its parts stand on separate
			// lines.
			String version = info.versionName.replaceAll("-", "\n");
			tv = (TextView) mActivity.findViewById(R.id.appVersion);
			tv.setText(version);    		
			
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.e(TAG, "", nnfe);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		
	}

	public void unregisterReceiver() {
		if (mBatteryInfoReceiver != null) {
			// Uses this instance's context; Android throws IllegalArgumentException when the
			// receiver is not registered there.
			mContext.unregisterReceiver(mBatteryInfoReceiver);
			mBatteryInfoReceiver = null;
		}
		if (mWifiConnectionChangeReceiver != null) {
			mContext.unregisterReceiver(mWifiConnectionChangeReceiver);
			mWifiConnectionChangeReceiver = null;
		}		
	}

}
