package com.fenletor.gomenu.network;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenletor.gomenu.core.GoMenuConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Wi-Fi helpers: the device IPv4 address, the shop's Wi-Fi networks from wificonfig.xml, the
 * channel of a frequency and a Wi-Fi off/on toggle.
 *
 * wificonfig.xml (GoMenuConfig.LOCAL_PROJECT_DIR + WIFI_CONFIG_FILE_NAME) lists the networks as
 * <pre>
 * &lt;wificonfig&gt;
 *   &lt;wifi ssid="shop" password="secret" securityMode="WPA"/&gt;
 * &lt;/wificonfig&gt;
 * </pre>
 * securityMode is WPA (also WPA2/PSK), WEP or anything else for an open network. SplashScreen
 * also moves a downloaded wificonfig*.json to that name, so JSON content in the same shape,
 * {"wificonfig":{"wifi":[{"ssid":"shop","password":"secret","securityMode":"WPA"}]}}, is read too.
 */
public class NetworkHelper {
	private static final String TAG = "NetworkHelper";

	private static List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
	private static final HashMap<Integer, Integer> channelMapping = new HashMap<Integer, Integer>();

	/**
	 * The first IPv4 address of an interface that is up and not loopback, e.g. "192.168.1.23";
	 * null when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isLoopback() || !networkInterface.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getLocalIpAddress", e);
		}
		return null;
	}

	/**
	 * Reads the shop's Wi-Fi networks from wificonfig.xml. A missing or unreadable file leaves
	 * the list empty.
	 */
	public static void setWifiNetwork(Context context) {
		List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
		File f = new File(GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.WIFI_CONFIG_FILE_NAME);
		if (f.exists()) {
			try {
				byte[] data = new byte[(int) f.length()];
				FileInputStream stream = new FileInputStream(f);
				try {
					int read = 0;
					while (read < data.length) {
						int count = stream.read(data, read, data.length - read);
						if (count < 0) break;
						read += count;
					}
				} finally {
					stream.close();
				}
				String content = new String(data, "UTF-8").trim();
				if (content.startsWith("{")) {
					JSONArray list = new JSONObject(content).getJSONObject("wificonfig").getJSONArray("wifi");
					for (int i = 0; i < list.length(); i++) {
						JSONObject e = list.getJSONObject(i);
						networks.add(new WifiNetwork(e.getString("ssid"), e.optString("password"), e.optString("securityMode")));
					}
				} else {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(data));
					NodeList nList = doc.getElementsByTagName("wifi");
					for (int i = 0; i < nList.getLength(); i++) {
						Element e = (Element) nList.item(i);
						networks.add(new WifiNetwork(e.getAttribute("ssid"), e.getAttribute("password"), e.getAttribute("securityMode")));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "read wifi config error : " + e.toString());
			}
		} else {
			Log.d(TAG, "Wifi config file not exist");
		}
		wifiNetworks = networks;
	}

	/**
	 * Adds every network read by setWifiNetwork to the Wi-Fi configuration and enables it.
	 */
	public static void addWifiConfigures(WifiManager wifiManager) {
		for (WifiNetwork network : wifiNetworks) {
			if (network.SSID == null || network.SSID.isEmpty()) {
				continue;
			}
			WifiConfiguration conf = new WifiConfiguration();
			conf.SSID = "\"" + network.SSID + "\"";
			String mode = network.securityMode == null ? "" : network.securityMode.toUpperCase();
			if (mode.contains("WPA") || mode.contains("PSK")) {
				conf.preSharedKey = "\"" + network.password + "\"";
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			} else if (mode.contains("WEP")) {
				conf.wepKeys[0] = "\"" + network.password + "\"";
				conf.wepTxKeyIndex = 0;
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			} else {
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			}
			int netId = wifiManager.addNetwork(conf);
			Log.d(TAG, "add wifi " + network.SSID + " : " + netId);
			if (netId != -1) {
				wifiManager.enableNetwork(netId, false);
			}
		}
	}

	/**
	 * Fills the frequency (MHz) to channel table: 2.4 GHz channels 1-14 and 5 GHz channels 32-177.
	 * The table is computed, so res is not read.
	 */
	public static void setChannelMapping(Resources res) {
		synchronized (channelMapping) {
			channelMapping.clear();
			for (int channel = 1; channel <= 13; channel++) {
				channelMapping.put(2407 + channel * 5, channel);
			}
			channelMapping.put(2484, 14);
			for (int channel = 32; channel <= 177; channel++) {
				channelMapping.put(5000 + channel * 5, channel);
			}
		}
	}

	/**
	 * For example 2412 gives 1 and 5180 gives 36; -1 for a frequency outside the table.
	 */
	public static int convertFrequency2Channel(int frequency) {
		synchronized (channelMapping) {
			if (channelMapping.isEmpty()) {
				setChannelMapping(null);
			}
			Integer channel = channelMapping.get(frequency);
			return channel != null ? channel : -1;
		}
	}

	/**
	 * Turns Wi-Fi off and on again so that it reconnects.
	 */
	public static void toggleWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return;
		}
		wifiManager.setWifiEnabled(false);
		wifiManager.setWifiEnabled(true);
	}
}
