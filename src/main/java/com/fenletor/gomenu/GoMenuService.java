package com.fenletor.gomenu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.fenletor.gomenu.network.WifiScanReceiver;

/**
 * Background service that keeps the Wi-Fi alive. The WifiScanReceiver it creates registers
 * itself for WIFI_SCAN_ACTION and re-arms its alarm every schedulePingInterval seconds (from
 * goMenuConfig); unregistering it here ends that chain.
 */
public class GoMenuService extends Service {
	private static final String TAG = GoMenuService.class.getSimpleName();

	private WifiScanReceiver wifiScanReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		wifiScanReceiver = new WifiScanReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (wifiScanReceiver != null) {
			try {
				unregisterReceiver(wifiScanReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Receiver not registered", e);
			}
			wifiScanReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
