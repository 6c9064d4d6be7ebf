/*
 * Runs the scheduled menu update. A repeating wake-up alarm set by setSchedule broadcasts to
 * onReceive, which checks whether scheduled updates are enabled in "goMenuConfig". If so, it
 * toggles Wi-Fi through NetworkHelper, clears GoMenuUIManager's dialog list and launches
 * ScheduleUpdateDummyActivity to do the download. cancelSchedule removes the alarm through an
 * identical PendingIntent.
 */
package com.fenletor.gomenu;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.fenletor.gomenu.core.GoMenuConfig;
import com.fenletor.gomenu.core.GoMenuUIManager;
import com.fenletor.gomenu.network.NetworkHelper;

import java.util.Calendar;

@SuppressLint("Wakelock")
public class ScheduleUpdateReceiver extends BroadcastReceiver {
	private final String TAG = ScheduleUpdateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The wake lock covers only this method: it is released once the activity has been
		// started, not when the download finishes.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		wakeLock.acquire();
		SharedPreferences goMenuConfigPref = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		// When updates are disabled the alarm still fires, but only the wake lock is taken and
		// released.
		if (goMenuConfigPref.getBoolean(GoMenuConfig.PREF_SCHEDULE_UPDATE_ENABLE, GoMenuConfig.DEF_SCHEDULE_UPDATE_ENABLE)) {
			Toast.makeText(context, "Start Update", Toast.LENGTH_LONG).show();
			Log.d(TAG, "Start Update");
			NetworkHelper.toggleWifiEnabled(context);
			Intent newIntent = new Intent(context, ScheduleUpdateDummyActivity.class);
			// A receiver's context is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GoMenuUIManager.clearDialogList();
			context.startActivity(newIntent);
		}
		wakeLock.release();
	}

    /**
     * Fires at realCal wall-clock time, waking the device, and repeats every updatePeriod ms.
     */
    public void setSchedule(Context context, Calendar realCal, long updatePeriod) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleUpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, realCal.getTimeInMillis(), updatePeriod, pendingIntent);
        Log.d(TAG, "set repeating alarm on : " + realCal.getTime());
    }
    
    public void cancelSchedule(Context context) {
        // Must match the intent in setSchedule, with the same component, request code 0 and flags
        // 0, for cancel to find the alarm.
        Intent intent = new Intent(context, ScheduleUpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
