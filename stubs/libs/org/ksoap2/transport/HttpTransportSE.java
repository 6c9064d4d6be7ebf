// Stand-in for the ksoap2-android library (org.ksoap2.transport): SOAP 1.1 over HTTP. call()
// POSTs the envelope's request with HttpURLConnection (text/xml, quoted SOAPAction, the extra
// headers, the timeout for connect and read), keeps requestDump/responseDump when debug is set,
// and parses the answer into envelope.bodyIn. reset() aborts the connection in flight.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	public boolean debug;
	public String requestDump;
	public String responseDump;

	private final String url;
	private final int timeout;
	private volatile HttpURLConnection connection;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws IOException, XmlPullParserException {
		String request = envelope.createRequest();
		byte[] body = request.getBytes(StandardCharsets.UTF_8);
		requestDump = debug ? request : null;
		responseDump = null;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		connection = conn;
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null) {
				for (HeaderProperty header : headers) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}

			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] response = in == null ? new byte[0] : readAll(in);
			if (debug) {
				responseDump = new String(response, StandardCharsets.UTF_8);
			}

			if (status >= 400) {
				// a SOAP 1.1 fault comes with status 500; anything else is an HTTP failure
				try {
					envelope.parseResponse(new ByteArrayInputStream(response));
				} catch (IOException | XmlPullParserException e) {
					throw new IOException("HTTP request failed, HTTP status: " + status, e);
				}
				if (!(envelope.bodyIn instanceof SoapFault)) {
					throw new IOException("HTTP request failed, HTTP status: " + status);
				}
			} else {
				envelope.parseResponse(new ByteArrayInputStream(response));
			}
		} finally {
			connection = null;
			conn.disconnect();
		}
	}

	/** Aborts the call in flight, if any; call() then fails with an IOException. */
	public void reset() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
