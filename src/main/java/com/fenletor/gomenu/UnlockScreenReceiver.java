/*
 * Reloads the current table's data when the screen turns on. Only ACTION_SCREEN_ON is handled.
 * reloadInProcess blocks further reloads on this receiver instance until 30 seconds after the
 * reload reports success, failure or cancel.
 */
package com.fenletor.gomenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.core.PointsoftWSClient;
import com.fenletor.gomenu.core.ResponseListener;

public class UnlockScreenReceiver extends BroadcastReceiver {
	private static final String TAG = UnlockScreenReceiver.class.getSimpleName();
	
	// BroadcastReceiver when unlock the screen
	boolean reloadInProcess = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if(intentAction.equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(TAG, "UnlockScreenReceiver start");
			if (!reloadInProcess) {
				reloadInProcess = true;
				SharedPreferences wsClientPrefs = context.getSharedPreferences("goMenuWSClient", PointsoftWSClient.PRIVATE_MODE);
				// Table number and people count come from the goMenuWSClient store; a missing
				// count becomes "0" and a missing table becomes "".
				GoMenuUIManager.processReload(context, 
						wsClientPrefs.getString("tableNum", ""), 
						""+wsClientPrefs.getInt("numOfPeople", 0), 
						new ResponseListener() {
							
							@Override
							public void responseSuccessfully() {
								unlockReloadInProcess();
							}
							
							@Override
							public void responseFailed(String exception) {
								unlockReloadInProcess();
							}
							
							@Override
							public void onCancelled() {
								unlockReloadInProcess();
							}
						});
			}
		}
	}

	private void unlockReloadInProcess(){
		// new Handler() uses the Looper of the thread running the callback. The flag clears 30 s
		// later, not at once, which spaces out reloads.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {

	        @Override
	        public void run() {
	            reloadInProcess = false;
	        }
	    };

	    handler.postDelayed(runnable, 30000);
	}
}
