/*
 * Holds one Wi-Fi network's SSID, password and security mode in package-visible fields set by the
 * constructor.
 */
package com.fenletor.gomenu.network;

public class WifiNetwork {
	String SSID;
	String password;
	String securityMode;
	
	public WifiNetwork(String SSID, String password, String securityMode) {
		this.SSID = SSID;
		this.password = password;
		this.securityMode = securityMode;
	}
}
