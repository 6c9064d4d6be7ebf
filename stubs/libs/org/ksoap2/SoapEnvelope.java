// Stand-in for the ksoap2-android library (org.ksoap2): base of a SOAP envelope. It holds the
// outgoing body (bodyOut) and the parsed answer (bodyIn); the subclass writes the request XML
// and parses the response, which HttpTransportSE sends and receives.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	/** SOAP 1.1 */
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public Object bodyIn;
	public Object bodyOut;

	protected SoapEnvelope(int version) {
		this.version = version;
	}

	/** The complete request document, XML text. */
	public abstract String createRequest();

	/** Parses a response document into bodyIn (a SoapObject, or a SoapFault). */
	public abstract void parseResponse(InputStream in) throws IOException, XmlPullParserException;
}
