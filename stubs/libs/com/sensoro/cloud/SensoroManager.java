// Stand-in for the Sensoro beacon SDK (com.sensoro.cloud): the beacon scanning service. This
// machine has no beacon hardware, so a started scan never reports a beacon; the manager keeps
// its listener and running state only.
package com.sensoro.cloud;

import android.content.Context;

import com.sensoro.beacon.kit.BeaconManagerListener;

public class SensoroManager {
	private static SensoroManager instance;

	private final Context context;
	private BeaconManagerListener listener;
	private boolean running;

	private SensoroManager(Context context) {
		this.context = context;
	}

	public static synchronized SensoroManager getInstance(Context context) {
		if (instance == null) {
			instance = new SensoroManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public void setBeaconManagerListener(BeaconManagerListener listener) {
		this.listener = listener;
	}

	public BeaconManagerListener getBeaconManagerListener() {
		return listener;
	}

	public void startService() throws Exception {
		running = true;
	}

	public void stopService() {
		running = false;
	}

	public boolean isServiceRunning() {
		return running;
	}
}
