// Stand-in for the upload web service (a server that can't be had here): a small local SOAP
// server over HTTPS for the method EmailNSData (namespace http://tempuri.org/). The app reaches it
// through the JVM's https.proxyHost / https.proxyPort: the stand-in is also that proxy, and joins
// each CONNECT tunnel to its HTTPS server. Its certificate, made by the build for the service's
// host name (target/test-classes/upload-service.p12), is one the phone trusts, as a phone trusts
// a real service's certificate. It URL-decodes the parameter Base64EncodedString, splits the
// Base64 audio from the device details appended after it, and saves the audio as a .wav file
// (the details beside it, as .txt).
package com.bbpos.swiper.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class UploadService {

	private static final char[] PASSWORD = "upload-service".toCharArray();

	public final File folder;
	private final HttpServer server;
	private final ServerSocket proxy;
	private int saved;

	/** Starts the service, saving into folder, and points the JVM's HTTPS proxy at it. */
	public UploadService(File folder) throws Exception {
		this.folder = folder;
		folder.mkdirs();
		KeyStore certificate = KeyStore.getInstance("PKCS12");
		try (InputStream in = UploadService.class.getResourceAsStream("/upload-service.p12")) {
			certificate.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(certificate, PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(certificate);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		server = https;
		server.createContext("/RemoteControlWebService.asmx", this::handle);
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread tunnels = new Thread(this::tunnel, "upload-service-proxy");
		tunnels.setDaemon(true);
		tunnels.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	/** Stops answering; the proxy setting stays, so uploads then fail. */
	public void stop() {
		server.stop(0);
		try {
			proxy.close();
		} catch (IOException e) {
		}
	}

	/** The proxy: reads each CONNECT request up to its empty line, answers 200 and joins the tunnel to the server. */
	private void tunnel() {
		while (!proxy.isClosed()) {
			try {
				Socket app = proxy.accept();
				InputStream in = app.getInputStream();
				String end = "\r\n\r\n";
				for (int matched = 0; matched < end.length();) {
					int c = in.read();
					if (c < 0) {
						throw new EOFException();
					}
					matched = c == end.charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
				}
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket service = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				pump(app, service);
				pump(service, app);
			} catch (IOException e) {
				// a closed proxy ends the loop; a broken tunnel fails only its own upload
			}
		}
	}

	private static void pump(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
			}
			try {
				from.close();
				to.close();
			} catch (IOException e) {
			}
		}, "upload-service-tunnel");
		thread.setDaemon(true);
		thread.start();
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
