// Stand-in for the Sensoro beacon SDK (com.sensoro.beacon.kit): one beacon as reported to a
// BeaconManagerListener. In this stand-in no beacon is ever detected.
package com.sensoro.beacon.kit;

public class Beacon {
	private final String serialNumber;
	private final int light;

	public Beacon(String serialNumber, int light) {
		this.serialNumber = serialNumber;
		this.light = light;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/** Light sensor reading (lux); 0 when dark or not measured. */
	public int getLight() {
		return light;
	}
}
