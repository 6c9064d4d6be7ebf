/*
 * Turns an AlarmManager alarm into a timeout callback. The context constructor registers this
 * receiver for TIMEOUT_ACTION, and setTimeout schedules a wake-up alarm that broadcasts that
 * action after the given delay. onReceive then passes the timeout to the OnTimeoutListener.
 * Callers construct with a context, set the listener, call setTimeout, and call stop when the work
 * ends.
 */
package com.fenletor.gomenu.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ExecuteTimeoutReceiver extends BroadcastReceiver {
	private static final String TAG = ExecuteTimeoutReceiver.class.getSimpleName();
	// 設定預設超時時間(毫秒)
	private final static long DEF_TIMEOUT = 35 * 1000;
	
	public static final String TIMEOUT_ACTION = "com.fenletor.gomenu.TIMEOUT";
	
	PendingIntent pi;
	AlarmManager am;
	
	private Context mContext;
	private OnTimeoutListener mOnTimeoutListener;
	
	public interface OnTimeoutListener {
		/**
		 * Called when time out.
		 */
		public void onTimeout();
	}
	
	public ExecuteTimeoutReceiver() {
    	
    }
	
	/**
	 * 初始化超時廣播
	 */
	public ExecuteTimeoutReceiver(Context context) {
		mContext = context;
		am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		try {
			mContext.registerReceiver(this, new IntentFilter(TIMEOUT_ACTION));
		} catch (Exception e) {
			// If registering fails, stop unregisters the receiver and cancels any alarm, then
			// registration is tried once more; a second failure propagates to the caller.
			stop();
			mContext.registerReceiver(this, new IntentFilter(TIMEOUT_ACTION));
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "timeout!");
		if (mOnTimeoutListener != null) {
			mOnTimeoutListener.onTimeout();
		}
	}
	
	public void setTimeout() {
		setTimeout(DEF_TIMEOUT);
	}

	public void setTimeout(long timeOut) {
		// The current time is both the alarm base and, cut to int, the request code, so each call
		// makes a distinct PendingIntent. pi keeps only the newest one, so stop cancels only the
		// last alarm.
		Calendar time = Calendar.getInstance();
		Intent intent = new Intent(TIMEOUT_ACTION);
		//加入AlarmManager, 超時丟出廣播
		pi = PendingIntent.getBroadcast(mContext,
				(int) time.getTimeInMillis(), intent, 0);
		am.set(AlarmManager.RTC_WAKEUP,
			time.getTimeInMillis() + timeOut, pi);
		Log.d(TAG,
				String.format("if execution not finish within %1$dms, system will stop the current execution!",  timeOut));
	}
	
	/**
	 * Cancels the alarm once setTimeout has created pi, and unregisters the receiver that the
	 * constructor registered; exceptions such as a repeated unregister are ignored.
	 */
	public void stop() {
		try {
			if (pi != null) {
				Log.d(TAG, "stop count time out");
				am.cancel(pi);
			}
			mContext.unregisterReceiver(this);
		} catch (Exception e) {
			
		}
		
	}
	
	public void setOnTimeoutListener(OnTimeoutListener listener) {
		mOnTimeoutListener = listener;
	}
}
