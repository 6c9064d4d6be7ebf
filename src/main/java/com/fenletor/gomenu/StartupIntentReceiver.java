/*
 * Starts SplashScreen whenever this receiver gets a broadcast, without checking the action.
 * FLAG_ACTIVITY_NEW_TASK is set because a receiver's context is not an activity.
 */
package com.fenletor.gomenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenletor.gomenu.core.GoMenuUIManager;

public class StartupIntentReceiver extends BroadcastReceiver {
	private static final String TAG = StartupIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive on boot!");
		Intent startIntent = new Intent(context, SplashScreen.class);
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GoMenuUIManager.clearDialogList();
 		context.startActivity(startIntent);
	}
}
