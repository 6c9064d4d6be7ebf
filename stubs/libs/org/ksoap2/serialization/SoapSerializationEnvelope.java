// Stand-in for the ksoap2-android library (org.ksoap2.serialization): writes a SoapObject request
// as a SOAP 1.1 envelope and parses the answer with XmlPullParser. A normal answer becomes a
// SoapObject in bodyIn whose properties are the answer element's children (text-only children
// as SoapPrimitive); a <soap:Fault> becomes a SoapFault in bodyIn, thrown by getResponse().
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET style: the method element declares its namespace as the default namespace, so its
	 *  unprefixed parameter elements are in that namespace too. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The answer's result: null if there is none, the single property, or a list of them. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		int count = body.getPropertyCount();
		if (count == 0) {
			return null;
		}
		if (count == 1) {
			return body.getProperty(0);
		}
		List<Object> results = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			results.add(body.getProperty(i));
		}
		return results;
	}

	/**
	 * Parameters are written without xsi:type attributes, where ksoap2 by default types each one,
	 * and no SOAP header is written from the envelope.
	 */
	@Override
	public String createRequest() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"").append(XSD)
				.append("\" xmlns:soap=\"").append(ENV).append("\">");
		sb.append("<soap:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject request = (SoapObject) bodyOut;
			String ns = request.getNamespace() == null ? "" : request.getNamespace();
			if (dotNet) {
				sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(ns, true)).append("\">");
				writeProperties(sb, request);
				sb.append("</").append(request.getName()).append('>');
			} else {
				sb.append("<n0:").append(request.getName()).append(" xmlns:n0=\"").append(escape(ns, true)).append("\">");
				writeProperties(sb, request);
				sb.append("</n0:").append(request.getName()).append('>');
			}
		}
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" xsi:nil=\"true\" />");
			} else if (value instanceof SoapObject) {
				sb.append('<').append(name).append('>');
				writeProperties(sb, (SoapObject) value);
				sb.append("</").append(name).append('>');
			} else {
				sb.append('<').append(name).append('>').append(escape(String.valueOf(value), false))
						.append("</").append(name).append('>');
			}
		}
	}

	private static String escape(String text, boolean attribute) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\r': sb.append("&#13;"); break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			default:
				// characters XML 1.0 cannot carry at all are left out
				if (c >= 0x20 || c == '\t' || c == '\n') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(in, null);

		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		// find <Body>, skipping a <Header>
		while (true) {
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ENV, null);
			if ("Body".equals(parser.getName())) {
				break;
			}
			// A <Header> is skipped whole, where ksoap2 keeps its elements in headerIn.
			skipElement(parser);
		}
		bodyIn = null;
		if (parser.nextTag() == XmlPullParser.END_TAG) {
			return; // empty body
		}
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			bodyIn = readFault(parser);
			return;
		}
		String ns = parser.getNamespace();
		String name = parser.getName();
		Object body = readElement(parser);
		bodyIn = body instanceof SoapObject ? body : new SoapObject(ns, name);
	}

	/**
	 * Any <detail> element is skipped, where ksoap2 keeps it in the fault's detail field.
	 */
	private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapFault fault = new SoapFault();
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("faultcode".equals(name)) {
				fault.faultcode = readText(parser);
			} else if ("faultstring".equals(name)) {
				fault.faultstring = readText(parser);
			} else if ("faultactor".equals(name)) {
				fault.faultactor = readText(parser);
			} else {
				skipElement(parser);
			}
		}
		return fault;
	}

	/** At a START_TAG: a SoapObject if it has child elements, null if xsi:nil, else a SoapPrimitive. */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		// xsi:type and href/id attributes are not read, so each text-only element stays a text
		// SoapPrimitive and multiRef references are not resolved, both of which ksoap2 handles.
		String ns = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		StringBuilder text = new StringBuilder();
		SoapObject object = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(ns, name);
				}
				String childName = parser.getName();
				object.addProperty(childName, readElement(parser));
			} else if (event == XmlPullParser.END_TAG) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document in <" + name + ">");
			}
		}
		if (object != null) {
			return object;
		}
		return nil ? null : new SoapPrimitive(ns, name, text.toString());
	}

	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		Object value = readElement(parser);
		return value == null ? null : value.toString();
	}

	private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document");
			}
		}
	}
}
