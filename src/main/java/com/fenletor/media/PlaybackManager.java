/*
 * Acts as a process-wide singleton that keeps PlaybackControllers by tag and supplies the clock
 * they schedule against. getCurrentTime returns device time moved back by markUpInterval, which
 * setMarkUpTime derives so the clock reads a chosen time of day. ParseTime places an H:m or H:m:s
 * string on the date of that shifted clock.
 */
package com.fenletor.media;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackManager {
	private static final String TAG = "PlaybackManager";

	private static volatile PlaybackManager instance = null;

	private ConcurrentHashMap<String, PlaybackController> playbackControllers = null;
	public PlaybackManager() {
		playbackControllers = new ConcurrentHashMap<String, PlaybackController>();
	}

	/**
	 * Double-checked locking on a volatile field, so concurrent first calls create only one
	 * instance.
	 */
	public static PlaybackManager getInstance() {

		if (null == instance) {
			synchronized (PlaybackManager.class) {
				if (null == instance) {
					instance = new PlaybackManager();
				}
			}
		}

		return instance;
	}

	public ConcurrentHashMap<String, PlaybackController> getPlaybackControllers() {
		return playbackControllers;
	}

	public void setPlaybackControllers(ConcurrentHashMap<String, PlaybackController> playbackControllers) {
		this.playbackControllers = playbackControllers;
	}

	public PlaybackController getPlaybackController(String id) {
		return playbackControllers.get(id);
	}

	public void addPlaybackController(String tag, PlaybackController controller) {
		if(playbackControllers == null){
			playbackControllers = new ConcurrentHashMap<String, PlaybackController>();
		}
		playbackControllers.put(tag, controller);
	}

	public PlaybackController createPlaybackController(String tag) {
		PlaybackController controller = new PlaybackController();
		addPlaybackController(tag, controller);
		return controller;
	}
	/**
	 * Returns a fresh Calendar on each call, so callers may change it freely.
	 */
	public Calendar getCurrentTime() {
		return markupTime(Calendar.getInstance());
	}

	public Calendar ParseTime(String timeString){
		try {
			Calendar time = getCurrentTime();
			String year = Integer.toString(time.get(Calendar.YEAR));
			String month = String.format(Locale.ENGLISH, "%02d", (time.get(Calendar.MONTH) + 1));
			String day = String.format(Locale.ENGLISH, "%02d", (time.get(Calendar.DAY_OF_MONTH)));
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			String ParseDate = year + "-" + month + "-" + day;

			// "08:30" gains ":00" and "08:30:15" is used as is; any other part count leaves only
			// the date, which the pattern rejects, so null is returned.
			if (timeString.split(":").length == 2){
				ParseDate +=  " " + timeString + ":00";
			}else if (timeString.split(":").length == 3){
				ParseDate +=  " " + timeString;
			}
			time.setTime(format.parse(ParseDate));
			return time;
		} catch (Exception ex) {
			Log.e(TAG, "checkItemAvailable error" , ex);
		}

		return null;
	}

	private String markUpTime = "";
	private long markUpInterval = 0;

	/**
	 * With an interval of 3600000 ms, the returned time reads one hour earlier than the device
	 * clock.
	 */
	public Calendar markupTime(Calendar targetTime){
		if (markUpInterval != 0) {
			targetTime.setTimeInMillis(targetTime.getTimeInMillis() - markUpInterval);
		}
		return targetTime;
	}

	public String getMarkUpTime() {
		return markUpTime;
	}

	/**
	 * At device time 14:00, setting "10:00" stores an interval of 4 h, so getCurrentTime reads
	 * 10:00 and then advances normally. An empty string resets the interval to 0.
	 */
	public void setMarkUpTime(String markUpTime) {
		this.markUpTime = markUpTime;
		Calendar currentTime = Calendar.getInstance();
		if (!markUpTime.isEmpty()) {
			Calendar markupTime = ParseTime(markUpTime);
			this.markUpInterval = currentTime.getTimeInMillis() - markupTime.getTimeInMillis();
		} else {
			this.markUpInterval = 0;
		}
	}

}
