package com.fenletor.media;

import android.net.Uri;

import java.io.File;

/**
 * One playlist entry: a local media file and the daily window ("HH:mm:ss") it may play in. An
 * entry made from a file name alone may play all day.
 */
public class PlayItem {
	private final File file;
	private final String duration;
	private final String animType;
	private final String startTime;
	private final String endTime;
	private boolean playing = false;

	public PlayItem(String file) {
		this(file, "", "", "00:00:00", "23:59:59");
	}

	public PlayItem(String path, String duration, String animType, String startTime, String endTime) {
		this.file = new File(path);
		this.duration = duration;
		this.animType = animType;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public String getFileName() {
		return file.getName();
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	/**
	 * True when the file is missing, not a plain file or cannot be read.
	 */
	public boolean isCorrupt() {
		return !file.isFile() || !file.canRead();
	}

	public File getFile() {
		return file;
	}

	public Uri getContentUri() {
		return Uri.fromFile(file);
	}
}
