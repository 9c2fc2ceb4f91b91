// Stand-in for the ksoap2 library (outside code that no registry here serves): the SOAP envelope
// that HttpTransportSE writes from the outgoing object and fills bodyIn from the answer.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {

	/** Writes the method's children in the method's namespace, as .NET services expect. */
	public boolean dotNet;
	public Object bodyIn;
	public Object bodyOut;
	final int version;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The SOAP 1.1 request text of bodyOut. */
	public String toXml() {
		SoapObject method = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		xml.append('<').append(method.name).append(" xmlns=\"").append(escape(method.namespace)).append("\">");
		for (int i = 0; i < method.propertyNames.size(); i++) {
			String child = method.propertyNames.get(i);
			xml.append('<').append(child).append(dotNet ? "" : " xmlns=\"\"").append('>')
					.append(escape(String.valueOf(method.propertyValues.get(i)))).append("</").append(child).append('>');
		}
		xml.append("</").append(method.name).append("></soap:Body></soap:Envelope>");
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
