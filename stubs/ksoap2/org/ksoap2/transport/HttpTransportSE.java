// Stand-in for the ksoap2 library (outside code that no registry here serves): posts a SOAP 1.1
// envelope over HTTP or HTTPS and parses the answer's body into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {

	private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/** @throws IOException on a failed connection, an HTTP error without a SOAP answer, or a SOAP fault. */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			envelope.bodyIn = parseBody(readAll(in), code);
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static SoapObject parseBody(byte[] response, int code) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document;
		try {
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		} catch (Exception e) {
			throw new IOException("HTTP " + code + ": no SOAP answer");
		}
		// Only the SOAP 1.1 envelope namespace is looked for, whatever version the envelope was
		// built with, so a SOAP 1.2 answer reads as an empty body; ksoap2 follows the envelope's
		// version.
		Element body = (Element) document.getElementsByTagNameNS(SOAP_ENVELOPE_NS, "Body").item(0);
		Element first = body == null ? null : firstElement(body);
		if (first == null) {
			throw new IOException("HTTP " + code + ": empty SOAP body");
		}
		if (SOAP_ENVELOPE_NS.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
			Node faultString = first.getElementsByTagName("faultstring").item(0);
			throw new IOException(faultString != null ? faultString.getTextContent() : "SOAP fault");
		}
		SoapObject result = new SoapObject(first.getNamespaceURI(), first.getLocalName());
		for (Element child = firstElement(first); child != null; child = nextElement(child)) {
			// Every property comes back as the child's text, so a nested element flattens into one
			// string; ksoap2 builds a SoapPrimitive for a simple value and a nested SoapObject for
			// a complex one.
			result.addProperty(child.getLocalName(), child.getTextContent());
		}
		return result;
	}

	private static Element firstElement(Node parent) {
		Node node = parent.getFirstChild();
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Element nextElement(Node node) {
		node = node.getNextSibling();
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
