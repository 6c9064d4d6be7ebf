/*
 * Reboots the device on a repeating alarm. setSchedule registers a wake-up alarm that broadcasts
 * to this receiver, onReceive performs the reboot through Utils while holding a wake lock, and
 * cancelSchedule removes the alarm. Both build the same intent, so they refer to one
 * PendingIntent.
 */
package com.fenletor.gomenu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.fenletor.gomenu.core.Utils;

import java.util.Calendar;

public class ScheduleRebootReceiver extends BroadcastReceiver {
    private static final String TAG = ScheduleRebootReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the reboot is requested; it is
        // released only if rebootDevice returns.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire();
        Log.i(TAG, TAG + ": receive start");
        Utils.rebootDevice(context);
        Log.i(TAG, TAG + ": receive end");
        wakeLock.release();
    }
    
    public void setSchedule(Context context, Calendar realCal, long rebootPeriod) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleRebootReceiver.class);
        // Calling setSchedule again replaces the earlier alarm, since AlarmManager matches alarms
        // by an equal PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, realCal.getTimeInMillis(), rebootPeriod, pendingIntent);
        Log.d(TAG, "set repeating alarm on : " + realCal.getTime());
        Log.d(TAG, "now : " + Calendar.getInstance().getTime());
    }
    
    public void cancelSchedule(Context context) {
        Intent intent = new Intent(context, ScheduleRebootReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
}
