/*
 * Stand-in for the servers the app talks to, which can't be reached from here: the 22 courier sites
 * (CourierSites) and the app's own server, tracker.example (AppServer). stubs/hosts points their host names at
 * 127.0.0.1; this starts one HTTP server on 127.0.0.1:80 and, for the app server's https, one HTTPS server on
 * 127.0.0.1:443 with the self-signed certificate in stubs/data/keystore.p12 (trusted through
 * -Djavax.net.ssl.trustStore=stubs/data/truststore.p12).
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

	/** Where the stand-ins keep their data: shipments, keys, received reports. */
	public static final String DATA_DIR = "stubs/data";

	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	/**
	 * Starts both servers once per JVM; later calls (from other tests, whatever their class loader) find them
	 * running.
	 */
	public static synchronized void start() throws Exception {
		if (System.getProperty("standin.started") != null) {
			return;
		}
		AppServer appServer = new AppServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		route(http, appServer);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		route(https, appServer);
		http.start();
		https.start();
		System.setProperty("standin.started", "true");
	}

	private static void route(HttpServer server, HttpHandler appServer) {
		server.createContext("/", new CourierSites());
		server.createContext("/androidAppVersion.action", appServer);
		server.createContext("/crashReport.action", appServer);
		server.setExecutor(Executors.newCachedThreadPool());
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
