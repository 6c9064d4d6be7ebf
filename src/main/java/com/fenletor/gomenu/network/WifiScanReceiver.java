/*
 * Keeps checking the Wi-Fi link on a timer by sending itself a broadcast through a one-shot alarm.
 * The constructor registers the receiver for WIFI_SCAN_ACTION and schedules the first alarm. Each
 * delivery runs onReceive, which pings the supplicant, asks WifiManager to reassociate when the
 * ping fails, and then sets the next alarm. The chain continues only as long as each delivery
 * reschedules.
 */
package com.fenletor.gomenu.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.gomenu.core.GoMenuConfig;

import java.util.Calendar;

public class WifiScanReceiver extends BroadcastReceiver {
	private static final String TAG = WifiScanReceiver.class.getSimpleName();

	public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";

	/**
	 * Fallback delay in milliseconds, used by the no-argument scheduleNextScan.
	 */
	private static long SCAN_INTERVAL = GoMenuConfig.DEF_SCHEDULE_PING_INTERVAL * 1000L;
	long interval;
	AlarmManager am;
	PendingIntent pi;
	WifiManager wifiManager;
	Context mContext;

	public WifiScanReceiver(Context context) {
		mContext = context;
		wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		mContext.registerReceiver(this, new IntentFilter(WIFI_SCAN_ACTION));

		SharedPreferences pref = mContext.getSharedPreferences(
				"goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		// The preference holds seconds, and multiplying by 1000 gives milliseconds, so a stored 30
		// becomes 30000.
		interval = 1000 * pref.getLong(GoMenuConfig.PREF_SCHEDULE_PING_INTERVAL, GoMenuConfig.DEF_SCHEDULE_PING_INTERVAL);
		Log.d(TAG, "interval " + interval);
		scheduleNextScan(interval);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {

			if (wifiManager.getConnectionInfo() != null) {
				if (wifiManager.pingSupplicant()) {
					scheduleNextScan(interval);

				} else {
					Log.d(TAG, "ping fail");
					wifiManager.reassociate();
					// The next check is set whether or not reassociate succeeded, so the checks
					// go on while the connection is broken.
					scheduleNextScan(interval);
				}
			} else {
				// With no connection info no ping is made, but the next check is still set.
				scheduleNextScan(interval);
			}
		} catch (Exception e) {

		}
	}

	public void scheduleNextScan() {
		scheduleNextScan(SCAN_INTERVAL);
	}

	/**
	 * am.set schedules a single alarm at the current wall-clock time plus nextTrigger milliseconds
	 * and wakes the device if needed; for example, 30000 fires about thirty seconds after the
	 * call.
	 */
	public void scheduleNextScan(long nextTrigger) {
		Calendar cal = Calendar.getInstance();

		// The request code is the current time in milliseconds cast to int, so calls made at
		// different moments use different request codes.
		pi = PendingIntent.getBroadcast(mContext,
				(int) cal.getTimeInMillis(), new Intent(WIFI_SCAN_ACTION), 0);

		// Schedule the next scan after the given delay
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + nextTrigger, pi);
	}
}
