/*
 * Stand-in for the servers the app talks to, which can't be reached from here: the 22 courier sites
 * (CourierSites) and the app's own server, tracker.example (AppServer). stubs/hosts points their host names at
 * 127.0.0.1; this starts one HTTP server on 127.0.0.1:80 and, for the app server's https, one HTTPS server on
 * 127.0.0.1:443 with the self-signed certificate in stubs/data/keystore.p12 (trusted through
 * -Djavax.net.ssl.trustStore=stubs/data/truststore.p12). Port 80 is a front that drops HTTP/2 pseudo-header
 * lines (":authority" and the like, which LazadaTask sends over HTTP/1.1 and a lenient site ignores but the JDK's
 * server refuses) and relays each connection to the HTTP server.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

	/** Where the stand-ins keep their data: shipments, keys, received reports. */
	public static final String DATA_DIR = "stubs/data";

	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Starts both servers once per JVM; later calls (from other tests, whatever their class loader) find them
	 * running.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty("standin.started") != null) {
			return;
		}
		AppServer appServer = new AppServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		route(http, appServer);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		route(https, appServer);
		http.start();
		https.start();
		front(http.getAddress().getPort());
		System.setProperty("standin.started", "true");
	}

	private static void route(HttpServer server, HttpHandler appServer) {
		server.createContext("/", new CourierSites());
		server.createContext("/androidAppVersion.action", appServer);
		server.createContext("/crashReport.action", appServer);
		server.setExecutor(EXECUTOR);
	}

	private static void front(final int port) throws IOException {
		final ServerSocket front = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		EXECUTOR.execute(() -> {
			while (true) {
				try {
					Socket client = front.accept();
					EXECUTOR.execute(() -> relay(client, port));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** With the system property standin.unreachable set, the sites drop each connection, as when they can't be reached. */
	private static void relay(Socket client, int port) {
		try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
			if (Boolean.getBoolean("standin.unreachable")) {
				return;
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			StringBuilder kept = new StringBuilder();
			for (String line : head.toString("ISO-8859-1").split("\r\n")) {
				if (!line.startsWith(":") && !line.toLowerCase().startsWith("connection:")) {
					kept.append(line).append("\r\n");
				}
			}
			OutputStream out = server.getOutputStream();
			out.write((kept + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
			EXECUTOR.execute(() -> {
				try {
					in.transferTo(out);
				} catch (IOException ignored) {
					// the client closed once it had its answer
				}
			});
			server.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException ignored) {
			// the client went away
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DATA_DIR + "/keystore.p12")) {
			keyStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
