/*
 * Keeps one process-wide idle countdown. getInstance(context) creates the singleton and reloads
 * the idle delay from preferences, and startIdleTimer posts a single delayed task. When the task
 * fires, the listener gets idleTimeoutOccurred and the timer stops. User interaction restarts the
 * countdown only while one is running, and the Handler binds to the looper of the thread calling
 * startIdleTimer.
 */
package com.fenletor.gomenu.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

public class IdleTimer implements ActiveActivityUserInteractionCallbackListener {
	
	private static final String TAG = IdleTimer.class.getSimpleName();
	private static IdleTimer instance;

	IdleTimerCallbackListener idleTimerCallbackListener = null;
	Handler idleHandler = null;
	Context context;
	private int time_ms_to_go_idle;
	
	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public synchronized static IdleTimer getInstance() {
		return instance;		
	}
	
	public synchronized static IdleTimer getInstance(Context context) {
		if (instance == null) {
			instance = new IdleTimer();
		} 
		instance.context = context;
		
		SharedPreferences goMenuConfig = context.getSharedPreferences("goMenuConfig", GoMenuConfig.PRIVATE_MODE);
		int time_sec_to_go_idle = goMenuConfig.getInt(GoMenuConfig.PREF_IDLE_TIME_SECOND, GoMenuConfig.DEF_IDLE_TIME_SECOND);
		// Seconds from preferences become milliseconds, e.g. 90 becomes 90000.
		instance.time_ms_to_go_idle = time_sec_to_go_idle * 1000;
		return instance;		
	}
	
	
	public void stopIdleTimer(){
		if (idleHandler != null) {
			idleHandler.removeCallbacksAndMessages(null);
	        idleHandler = null;
	        
	        Log.d(TAG, "STOP TIMER");
		}
		
	}
	
	public boolean startIdleTimer() {
		
		// Returns false when this call started a new countdown and true when one was already
		// running.
		boolean isTimerStarted = true;
		if (idleHandler == null) {
			isTimerStarted = false;
	        idleHandler = new Handler();
	        Runnable runnable = new Runnable() {					
				@Override
				public void run() {
	
					// Without a listener the timer is not stopped, so idleHandler stays set and
					// startIdleTimer does nothing until stopIdleTimer runs.
					if (idleTimerCallbackListener != null) {
						idleTimerCallbackListener.idleTimeoutOccurred();
						stopIdleTimer();
					}				
				}
			};
	        idleHandler.postDelayed(runnable, time_ms_to_go_idle);
	        Log.d(TAG,"START TIMER");
		} 

        return isTimerStarted;
		
	}
	
	public void resetIdleTimer() {
		stopIdleTimer();
		startIdleTimer();
	}


	public IdleTimerCallbackListener getIdleTimerCallbackListener() {
		return idleTimerCallbackListener;
	}

	public void setIdleTimerCallbackListener(
			IdleTimerCallbackListener idleTimerCallbackListener) {
		this.idleTimerCallbackListener = idleTimerCallbackListener;
	}

	@Override
	public void activeActivityUserInteractionOccurred() {
		if (idleHandler != null) {
			Log.d(TAG,"RESET TIMER");
			resetIdleTimer();
		}		
	}

}
