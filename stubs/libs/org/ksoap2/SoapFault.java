// Stand-in for the ksoap2-android library (org.ksoap2): a <soap:Fault> answer. The envelope puts
// it in bodyIn, and SoapSerializationEnvelope.getResponse() throws it.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;
	public String faultactor;

	public SoapFault() {
	}

	@Override
	public String getMessage() {
		return faultstring;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
				+ "' faultactor: '" + faultactor + "'";
	}
}
