// Stand-in for the GetCertificate .NET SOAP web service: serves <store>/<wkpers>/<DN>/signCert.der and signPri.key.
// Start: java stubs/certservice/CertService.java <port> <store>
package certservice;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;

public class CertService
{
	public static void main(String[] args) throws Exception
	{
		File store = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String result = "";
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				String wkpers = factory.newDocumentBuilder().parse(ex.getRequestBody())
						.getElementsByTagNameNS("*", "wkpers").item(0).getTextContent();
				if (!wkpers.isEmpty())
				{
					File dn = new File(store, wkpers).listFiles(File::isDirectory)[0];
					result = dn.getName() + "^" + encode(new File(dn, "signCert.der")) + "^" + encode(new File(dn, "signPri.key"));
				}
			}catch(Exception e)
			{
			}
			byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<GetCertificateResponse xmlns=\"http://tempuri.org/\"><GetCertificateResult>" + result.replace("&", "&amp;").replace("<", "&lt;")
					+ "</GetCertificateResult></GetCertificateResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}
	private static String encode(File file) throws Exception
	{
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
	}
}
