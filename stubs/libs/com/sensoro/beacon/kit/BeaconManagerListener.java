// Stand-in for the Sensoro beacon SDK (com.sensoro.beacon.kit): callbacks from SensoroManager's
// beacon scan.
package com.sensoro.beacon.kit;

import java.util.ArrayList;

public interface BeaconManagerListener {
	void onNewBeacon(Beacon beacon);

	void onGoneBeacon(Beacon beacon);

	void onUpdateBeacon(ArrayList<Beacon> beacons);
}
