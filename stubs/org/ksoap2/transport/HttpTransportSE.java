// Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 request over HTTP and parses the result.
package org.ksoap2.transport;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Node;

public class HttpTransportSE
{
	public boolean debug;
	public String requestDump;
	private final String url;
	public HttpTransportSE(String url)
	{
		this.url = url;
	}
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception
	{
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ envelope.bodyOut + "</soap:Body></soap:Envelope>";
		requestDump = debug ? request : null;
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		con.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node body = factory.newDocumentBuilder().parse(con.getInputStream())
				.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
		// Keeps only the result element's text as a SoapPrimitive, whereas ksoap2 parses the whole
		// body and its getResponse throws a SoapFault for a fault.
		envelope.bodyIn = new SoapPrimitive(firstElement(firstElement(body)).getTextContent());
	}
	private static Node firstElement(Node parent)
	{
		Node n = parent.getFirstChild();
		while (n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return n;
	}
}
