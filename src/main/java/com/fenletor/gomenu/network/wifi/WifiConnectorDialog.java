/*
 * Shows a dialog listing nearby Wi-Fi networks and refreshes it on a repeating alarm while the
 * dialog is open. After building the dialog, show registers two receivers. The first handles the
 * app's own scan action: it starts a scan, hands the stored results to the adapter and schedules
 * the next alarm. The second handles platform Wi-Fi broadcasts and copies the scan results into
 * the shared results field. Dismissing the dialog unregisters both receivers and cancels the
 * pending alarm. Tapping a network hands it to an external connector app.
 */
package com.fenletor.gomenu.network.wifi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenletor.gomenu.AlertBuilder;
import com.fenletor.gomenu.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class WifiConnectorDialog {
	
	/**
	 * Custom broadcast action carried by each alarm; the scan receiver registered in show listens
	 * for it.
	 */
	public static final String WIFI_SCAN_ACTION = "com.fenletor.gomenu.SCAN";
	/**
	 * Delay in milliseconds between scans after the first one, which show schedules with no delay.
	 */
	private static long SCAN_INTERVAL = 5000;

	/**
	 * Shared helper instance; the volatile field and the double check in getInstance ensure only
	 * one instance is created across threads.
	 */
	private static volatile WifiConnectorDialog instance;
	int size = 0;
	/**
	 * Latest scan results, replaced by the result receiver and passed to the adapter on each scan
	 * tick.
	 */
	List<ScanResult> results = new ArrayList<ScanResult>();
	
	String ITEM_KEY = "key";
	ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
	
	WifiAdapter adapter;
	BroadcastReceiver wifiScanReceiver;
	BroadcastReceiver wifiResultReceiver;
	/**
	 * PendingIntent of the most recently scheduled alarm; dismissal cancels this one.
	 */
	PendingIntent pi;
	WifiManager wifi;
	long interval;
	ListView lv;
	AlarmManager am;
	Context mContext;
	
	public static WifiConnectorDialog getInstance(Context context) {
		if (instance == null) {
			synchronized (WifiConnectorDialog.class) {
				if (instance == null) {
					instance = new WifiConnectorDialog();
				}
			}
		}
		// The context is replaced on every call, so show, the receivers and the alarms use
		// whichever context was passed last; it must be an Activity for show to work.
		instance.mContext = context;
		return instance;
	}

	/**
	 * Call this method to show the wifi config dialog.
	 */
	public void show() 
	{
		// Requires an activity context to inflate the dialog layout.
		Activity activity = ((Activity)mContext);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View v = layoutInflater.inflate(R.layout.wifi_connector, null);
		lv = (ListView) v.findViewById(R.id.list);
		wifi = (WifiManager) this.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// If Wi-Fi is off, it is switched on before scanning starts, and a toast tells the user.
		if(wifi.isWifiEnabled()== false){
            Toast.makeText(mContext, "wifi is disabled..making it enabled", Toast.LENGTH_LONG).show();
            wifi.setWifiEnabled(true);
        }
		
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		adapter = new WifiAdapter(mContext);
		// The adapter starts with whatever results the shared instance kept from an earlier
		// showing, which is an empty list the first time.
		adapter.setResults(results);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's ScanResult comes from the adapter, so it is the result shown
				// at that position.
				launchWifiConnecter((Activity)mContext, (ScanResult) adapter.getItem(position));
			}
		});
		
		this.wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // scan runs before rescheduling, so each tick starts one scan and queues the next
                // tick SCAN_INTERVAL later.
                scan();
                scheduleNextScan();
            }
        };
        
        this.wifiResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Runs when a scan completes and on any of the Wi-Fi state actions registered below.
            	results = wifi.getScanResults();
                size = results.size();
            }
        };
        
		AlertBuilder builder = new AlertBuilder(mContext);
		builder.setView(v)
		.setTitle(R.string.wifi_settings);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.setNegativeButton(R.string.action_search, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			});
		
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Unregisters both receivers that show registers after the dialog is shown.
				mContext.unregisterReceiver(wifiScanReceiver);
				mContext.unregisterReceiver(wifiResultReceiver);
				if (am != null)
				{
					// Cancelling pi stops the refresh loop, because the next alarm is only
					// scheduled from the scan receiver.
					am.cancel(pi);
				}
			}
		
		});
		builder.create().show();
		
		// Register the receivers only once the dialog is shown.
		
        this.mContext.registerReceiver(wifiScanReceiver,
                new IntentFilter(WIFI_SCAN_ACTION));
		
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		
		this.mContext.registerReceiver(wifiResultReceiver, intentFilter);
		
        // A zero delay makes the first alarm fire right away, which starts the scan loop.
        scheduleNextScan(0);
	}
	
	private void scan(){
		// startScan only requests a scan; its results arrive later through the result receiver, so
		// the list set below comes from the previous completed scan.
		wifi.startScan();
                
        try {
            adapter.setResults(results);
            
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void scheduleNextScan() {
		scheduleNextScan(SCAN_INTERVAL);
	}

	public void scheduleNextScan(long interval) {
		Calendar cal = Calendar.getInstance();
		// The current time, truncated to int, serves as the request code, so each alarm gets its
		// own PendingIntent instead of reusing an earlier one.
		pi = PendingIntent.getBroadcast(mContext, (int)cal.getTimeInMillis(),
				new Intent(WIFI_SCAN_ACTION),
				0);
		// RTC_WAKEUP fires at wall-clock time and can wake the device; with the default interval,
		// for example, the alarm goes off 5000 ms after the current time.
		am.set(AlarmManager.RTC_WAKEUP,
				(cal.getTimeInMillis() + interval),
				pi);
	}
	
	/**
	 * Tries the store listing first; if no app handles it, tries a web download page, and if that
	 * also fails it only shows a toast.
	 */
	private static void downloadWifiConnecter(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("market://details?id=com.farproc.wifi.connecter"));
		try {
			activity.startActivity(i);
			Toast.makeText(activity, "Please install this app.", Toast.LENGTH_LONG)
					.show();
		} catch (ActivityNotFoundException anfe) {
			try {
				i.setData(Uri
						.parse("http://code.google.com/p/android-wifi-connecter/downloads/list"));
				activity.startActivity(i);
				Toast.makeText(activity,
						"Please download the apk and install it manully.",
						Toast.LENGTH_LONG).show();
			} catch (ActivityNotFoundException anfe2) {
				Toast.makeText(activity,
						"Fatel error! No web browser app in your device!!!",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Sends the chosen ScanResult as an extra with the connector app's connect-or-edit action; if
	 * no activity handles it, the user is sent to download that app.
	 */
	private static void launchWifiConnecter(Activity activity, ScanResult hotspot) {
		Intent it = new Intent(
				"com.farproc.wifi.connecter.action.CONNECT_OR_EDIT");
		it.putExtra("com.farproc.wifi.connecter.extra.HOTSPOT", hotspot);
		try {
			activity.startActivity(it);
		} catch (ActivityNotFoundException exp) {
			Toast.makeText(activity, "Wifi Connecter is not installed.",
					Toast.LENGTH_LONG).show();
			downloadWifiConnecter(activity);
		}
	}

}
