/*
 * Updates a network status area in the receiving activity: a Wi-Fi signal or Ethernet icon, the
 * last octet of the local IP, the SSID and the Wi-Fi channel. It walks every NetworkInfo. The
 * first Wi-Fi or Ethernet entry found connected, or Wi-Fi found connecting, fills the views and
 * stops later matches; if there is none, every view is hidden. Any exception stops the update and
 * is logged.
 */
package com.fenletor.gomenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.gomenu.network.NetworkHelper;

import java.util.List;

public class WifiConnectionChangeReceiver extends BroadcastReceiver  {
	private static final String TAG = WifiConnectionChangeReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The receiver must be registered with an Activity context whose layout holds these
			// four views; otherwise the cast or a null view throws, and the catch below logs it.
			Activity activity = (Activity) context;
			ImageView wifiIcon = (ImageView) activity.findViewById(R.id.wifiConnected);
			TextView ipAddress = (TextView) activity.findViewById(R.id.ipAddress);
			TextView ssid = (TextView) activity.findViewById(R.id.ssid);
			TextView channel = (TextView) activity.findViewById(R.id.channel);
			
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// With no Wi-Fi service only the icon is hidden; the text views keep their last
			// values.
			if (wifiManager == null) {
				wifiIcon.setVisibility(View.GONE);
			} else {
				boolean connected = false;
				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo[] info = connManager.getAllNetworkInfo();
				List<ScanResult> results = wifiManager.getScanResults();
				for (NetworkInfo n : info) {
					// Once an entry has filled the views, connected makes later entries skip.
					if (n.getType() == ConnectivityManager.TYPE_WIFI && !connected) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						
						int numberOfLevels = 5;
						int rssi = wifiInfo.getRssi();
						// Five levels give 0 to 4. An RSSI of -55 dBm or stronger gives 4 and
						// selects the drawable stat_sys_wifi_signal_4, while -100 or weaker gives
						// 0.
						int level = WifiManager.calculateSignalLevel(rssi, numberOfLevels);
						wifiIcon.setImageResource(context.getResources().getIdentifier(String.format("stat_sys_wifi_signal_%1$d", level), "drawable", context.getPackageName()));
						
						Log.d(TAG, rssi + "");
						
						// The icon is set even when this entry is neither connected nor
						// connecting; then connected stays false, and a later entry or the final
						// block decides visibility.
						if (n.isConnected()) {
							wifiIcon.setVisibility(View.VISIBLE);

							String localIpStr = NetworkHelper.getLocalIpAddress();
							if (localIpStr == null)
								localIpStr = "";
							int startIndex = localIpStr.lastIndexOf(".");
							if (startIndex >= 0)
								localIpStr = localIpStr.substring(startIndex + 1);
							ipAddress.setVisibility(View.VISIBLE);
							ipAddress.setText(localIpStr);
							ssid.setVisibility(View.VISIBLE);
							ssid.setText(wifiInfo.getSSID());
							// The channel comes from the scan result whose BSSID equals the
							// connected one; with no match the channel view keeps its previous
							// text and visibility.
							for(ScanResult r:results) {
								if (wifiInfo.getBSSID().equals(r.BSSID)) {
									channel.setText(context.getResources().getString(R.string.channel_label) + " " + NetworkHelper.convertFrequency2Channel(r.frequency));
									channel.setVisibility(View.VISIBLE);
								}
							}
							connected = true;
						} else if (n.isConnectedOrConnecting()) {
							wifiIcon.setVisibility(View.VISIBLE);
							
							ssid.setText(wifiInfo.getSSID());
							connected = true;
						}
					}
					// Ethernet counts only when connected, and it hides the SSID and channel
					// views, which apply only to Wi-Fi.
					if (n.getType() == ConnectivityManager.TYPE_ETHERNET && !connected) {
						wifiIcon.setImageResource(R.drawable.stat_sys_eithernet);
						if (n.isConnected()) {
							wifiIcon.setVisibility(View.VISIBLE);

							String localIpStr = NetworkHelper.getLocalIpAddress();
							if (localIpStr == null)
								localIpStr = "";
							int startIndex = localIpStr.lastIndexOf(".");
							if (startIndex >= 0)
								localIpStr = localIpStr.substring(startIndex + 1);
							ipAddress.setVisibility(View.VISIBLE);
							ipAddress.setText(localIpStr);
							ssid.setText("");
							ssid.setVisibility(View.GONE);
							channel.setText("");
							channel.setVisibility(View.GONE);
							connected = true;
						}
					}
				}
				if (!connected) {
					wifiIcon.setVisibility(View.GONE);
					ssid.setText("");
					ssid.setVisibility(View.GONE);
					ipAddress.setText("");
					ipAddress.setVisibility(View.GONE);
					channel.setText("");
					channel.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "wifi connection", e);
		}
	}
}
