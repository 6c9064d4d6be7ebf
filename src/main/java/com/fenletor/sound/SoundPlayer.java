package com.fenletor.sound;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks the called pickup numbers and the alert messages with the platform TextToSpeech.
 * Anything asked for before the engine is ready is queued and spoken once it is. Nothing is
 * spoken until init(Context) has been called.
 */
public class SoundPlayer implements TextToSpeech.OnInitListener {
	private static final String TAG = SoundPlayer.class.getSimpleName();

	private static SoundPlayer instance;

	private TextToSpeech tts;
	private boolean ready = false;
	private boolean failed = false;
	private final List<String> pending = new ArrayList<String>();

	private SoundPlayer() {
	}

	public synchronized static SoundPlayer getInstance() {
		if (null == instance) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	/**
	 * Starts the speech engine once; later calls do nothing.
	 */
	public synchronized void init(Context context) {
		if (tts == null) {
			tts = new TextToSpeech(context.getApplicationContext(), this);
		}
	}

	@Override
	public synchronized void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			Log.e(TAG, "TextToSpeech init failed: " + status);
			failed = true;
			pending.clear();
			return;
		}
		ready = true;
		for (String text : pending) {
			speak(text);
		}
		pending.clear();
	}

	public void playCallNoSound(String number) {
		if (number == null || number.trim().isEmpty())
			return;
		speak(number.trim());
	}

	/**
	 * Speaks the non-empty parts in order: code, location, message.
	 */
	public void playAlertSound(String code, String location, String msg) {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] {code, location, msg}) {
			if (part != null && !part.trim().isEmpty()) {
				if (text.length() > 0)
					text.append(", ");
				text.append(part.trim());
			}
		}
		if (text.length() > 0)
			speak(text.toString());
	}

	@SuppressWarnings("deprecation")
	private synchronized void speak(String text) {
		if (tts == null || failed) {
			Log.w(TAG, "No speech engine, cannot speak: " + text);
			return;
		}
		if (!ready) {
			pending.add(text);
			return;
		}
		// The app switches locale at run time, so follow the current one.
		int result = tts.setLanguage(Locale.getDefault());
		if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
			Log.w(TAG, "Language not supported: " + Locale.getDefault());
		}
		tts.speak(text, TextToSpeech.QUEUE_ADD, null);
	}
}
