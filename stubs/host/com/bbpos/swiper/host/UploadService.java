// Stand-in for the upload web service (a server that can't be had here): a small local SOAP
// server for the method EmailNSData (namespace http://tempuri.org/). The app reaches it through
// the JVM's http.proxyHost / http.proxyPort, so requests come in proxy form with the absolute URL.
// It URL-decodes the parameter Base64EncodedString, splits the Base64 audio from the device
// details appended after it, and saves the audio as a .wav file (the details beside it, as .txt).
package com.bbpos.swiper.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class UploadService {

	public final File folder;
	private final HttpServer server;
	private int saved;

	/** Starts the service, saving into folder, and points the JVM's HTTP proxy at it. */
	public UploadService(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/RemoteControlWebService.asmx", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Stops answering; the proxy setting stays, so uploads then fail. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String result;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node parameter = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request))
					.getElementsByTagNameNS("http://tempuri.org/", "Base64EncodedString").item(0);
			String text = URLDecoder.decode(parameter.getTextContent(), "UTF-8");
			int details = text.indexOf("API: ");
			byte[] audio = Base64.getDecoder().decode(details < 0 ? text : text.substring(0, details));
			File file;
			synchronized (this) {
				file = new File(folder, "upload-" + (++saved) + ".wav");
			}
			Files.write(file.toPath(), audio);
			Files.write(new File(folder, file.getName().replace(".wav", ".txt")).toPath(),
					(details < 0 ? "" : text.substring(details)).getBytes(StandardCharsets.UTF_8));
			result = audio.length + " bytes saved as " + file.getName() + " Succ";
		} catch (Exception e) {
			result = "Not saved: " + e;
		}
		byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><EmailNSDataResponse xmlns=\"http://tempuri.org/\"><EmailNSDataResult>"
				+ result.replace("&", "&amp;").replace("<", "&lt;")
				+ "</EmailNSDataResult></EmailNSDataResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, response.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response);
		out.close();
	}
}
