// Stand-in for the ksoap2-android library (org.ksoap2): one extra HTTP request header that
// HttpTransportSE.call sends along with the SOAP request.
package org.ksoap2;

public class HeaderProperty {
	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
