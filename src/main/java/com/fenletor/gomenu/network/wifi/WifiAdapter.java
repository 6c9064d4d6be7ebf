/*
 * Supplies rows for a list of Wi-Fi scan results, one row per ScanResult, showing the network's
 * SSID and a summary line. The list and an optional selected BSSID come from outside through
 * setResults and setSelectedBSSID, and setResults must be called before the list asks for a count.
 * The row matching the selected BSSID or the connected BSSID shows the live connection state,
 * mapped to text by changeState. Every other row shows the network's capabilities string.
 */
package com.fenletor.gomenu.network.wifi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenletor.gomenu.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
	
	/**
	 * Holds a row's two text views, so a recycled row can be refilled without looking them up
	 * again.
	 */
	private class ViewItem{
		TextView wifiSSID;
		TextView wifiSummary;
	}
	
	private static final String TAG = "WifiAdapter";
	private Context context;
	/**
	 * The constructor casts the given context, so the adapter must be built with an Activity;
	 * getView uses its layout inflater.
	 */
	private Activity activity;
	private List<ScanResult> results;
	/**
	 * BSSID the caller marks as chosen; a row with this BSSID shows connection state even when the
	 * device reports a different connected network.
	 */
	private String selectedBSSID;
	
	/**
	 * Constructor
	 * @param context
	 */
	public WifiAdapter(Context context) {
		this.context = context;
		this.activity = (Activity) context;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Reads straight from the list passed to setResults, so a later setResults call followed
		// by notifyDataSetChanged changes the row count.
		return results.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return results.get(position);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id refers to a place in the list rather than to a
		// particular network.
		return position;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem viewItem = null;
		
		// A new row is inflated and its holder stored as the view tag; a recycled row gets its
		// holder back from that tag.
		if(convertView == null){
			convertView = this.activity.getLayoutInflater().inflate(R.layout.wifi_row,null);
			
			viewItem = new ViewItem();
			viewItem.wifiSSID = (TextView)convertView.findViewById(R.id.wifi_ssid);
			viewItem.wifiSummary = (TextView)convertView.findViewById(R.id.wifi_summary);
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem)convertView.getTag();
		}
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = 
        		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo[] networkInfos = connManager.getAllNetworkInfo();
        
        // Only Wi-Fi entries are acted on; with no Wi-Fi entry the summary keeps whatever text the
        // recycled row already had.
        for(NetworkInfo networkInfo : networkInfos){
        	if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
        		// save a reference to the current wifi connection
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A row matches when its BSSID equals either the selected BSSID or the connected
                // one; a null on either side counts as no match for that side.
                if((this.selectedBSSID != null && this.selectedBSSID.equals(this.results.get(position).BSSID)) ||
                	(wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(this.results.get(position).BSSID))){
                	this.changeState(networkInfo.getDetailedState(), viewItem.wifiSummary);
                } else {
                	viewItem.wifiSummary.setText(this.results.get(position).capabilities);
                }
        	}
        }
  
        // The SSID is set on every call, including for recycled rows, so it follows the current
        // position.
        viewItem.wifiSSID.setText(this.results.get(position).SSID);
		
		return convertView;
	}
	
	/**
	 * Maps a detailed connection state to summary text; FAILED reads the same as DISCONNECTED, and
	 * SCANNING or any unlisted state leaves the text view unchanged.
	 */
	private void changeState(NetworkInfo.DetailedState state, TextView tv) {
		String detailedState = "";
		switch (state) {
			case OBTAINING_IPADDR: {
				detailedState = "obtaining IP address...";
				tv.setText(detailedState);
				break;
			}
			case SCANNING: {
				break;
			}
			case CONNECTING: {
				detailedState = "Connecting";
				tv.setText(detailedState);
				break;
			}
			case CONNECTED: {
				detailedState = "Connected";
				tv.setText(detailedState);
				break;
			}
			case DISCONNECTED:
			case FAILED: {
				detailedState = "Disconnected";
				tv.setText(detailedState);
				break;
			}
			case DISCONNECTING: {
				detailedState = "Disconnecting";
				tv.setText(detailedState);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Get results.
	 * @return
	 */
	public List<ScanResult> getResults() {
		return results;
	}
	
	/**
	 * Set results.
	 * @param results
	 */
	public void setResults(List<ScanResult> results) {
		// The list is kept by reference, not copied, so the caller must call notifyDataSetChanged
		// for a visible list to redraw.
		this.results = results;
	}
	
	public void setSelectedBSSID(String selectedBSSID) {
		this.selectedBSSID = selectedBSSID;
	}
}
