package com.fenletor.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the list of MQTT topics the service subscribes to. The list is stored in its own
 * SharedPreferences file, so a restarted MQTTService subscribes to the same topics again.
 * Order is kept and duplicates are dropped; an empty list is an empty array, never null.
 */
public class MQTTTopicFactory {
	private static final String TAG = MQTTTopicFactory.class.getSimpleName();

	private static final String PREF_NAME = "mqttTopic";
	private static final String PREF_TOPIC = "topic";

	private static MQTTTopicFactory instance;
	private SharedPreferences pref;

	private MQTTTopicFactory(Context context) {
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public synchronized static MQTTTopicFactory getInstance(Context context) {
		if (null == instance) {
			instance = new MQTTTopicFactory(context);
		}
		return instance;
	}

	public synchronized String[] getTopic() {
		Set<String> topics = readTopics();
		return topics.toArray(new String[topics.size()]);
	}

	/**
	 * Replaces the stored list with the given topics.
	 */
	public synchronized void setTopic(String[] topic) {
		Set<String> topics = new LinkedHashSet<String>();
		addAll(topics, topic);
		saveTopics(topics);
	}

	/**
	 * Adds the given topics after the stored ones; topics already stored are not added twice.
	 */
	public synchronized void appendTopic(String[] topic) {
		Set<String> topics = readTopics();
		addAll(topics, topic);
		saveTopics(topics);
	}

	private static void addAll(Set<String> topics, String[] topic) {
		if (topic == null)
			return;
		for (String t : topic) {
			if (t != null)
				topics.add(t);
		}
	}

	private Set<String> readTopics() {
		Set<String> topics = new LinkedHashSet<String>();
		String stored = pref.getString(PREF_TOPIC, null);
		if (stored == null)
			return topics;
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				topics.add(array.getString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Stored topic list unreadable", e);
		}
		return topics;
	}

	private void saveTopics(Set<String> topics) {
		JSONArray array = new JSONArray();
		for (String t : topics) {
			array.put(t);
		}
		pref.edit().putString(PREF_TOPIC, array.toString()).commit();
	}
}
