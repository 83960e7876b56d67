/*
 * Stand-in for the app's own server, tracker.example. POST /androidAppVersion.action answers {"code": N}, N read on
 * each request from stubs/data/app-version.properties (the system property standin.versionCode, set by tests,
 * overrides it). POST /crashReport.action appends each report to target/standin/crash-reports.log and answers 200.
 * Form values sent encrypted over http (FA_ENC_<ct>%DIV%<salt>%DIV%<iv>, with aKey, the AES pass under RSA) are
 * decrypted with stubs/data/private.key. The decoded fields of every request are kept for tests (received).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppServer implements HttpHandler {

	private static final String CRASH_LOG = "target/standin/crash-reports.log";

	/**
	 * The decoded form fields of each request to the path, oldest first. Kept in the system properties so that
	 * every test sees them, whichever Robolectric class loader started the server.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> received(String path) {
		return (List<Map<String, String>>) System.getProperties().computeIfAbsent("standin.received" + path,
				k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer = "";
		try {
			Map<String, String> fields = decrypt(parse(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)));
			if (path.equals("/androidAppVersion.action")) {
				answer = "{\"code\": " + versionCode() + "}";
			} else {
				Files.createDirectories(Paths.get(CRASH_LOG).getParent());
				try (Writer log = new FileWriter(CRASH_LOG, StandardCharsets.UTF_8, true)) {
					log.write("=== report received " + new Date() + "\n");
					for (Map.Entry<String, String> field : fields.entrySet()) {
						log.write(field.getKey() + "=" + field.getValue() + "\n");
					}
				}
			}
			received(path).add(fields);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String versionCode() throws IOException {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(StandInServers.DATA_DIR + "/app-version.properties")) {
			data.load(in);
		}
		return System.getProperty("standin.versionCode", data.getProperty("code")).trim();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** Replaces each FA_ENC_ value by its plain text; aKey holds the AES pass, RSA-encrypted, Base64. */
	private static Map<String, String> decrypt(Map<String, String> fields) throws Exception {
		String aKey = fields.get("aKey");
		if (aKey == null) {
			return fields;
		}
		PrivateKey key;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(StandInServers.DATA_DIR + "/private.key"))) {
			key = (PrivateKey) in.readObject();
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		char[] pass = new String(rsa.doFinal(Base64.getDecoder().decode(aKey)), StandardCharsets.UTF_8).toCharArray();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue().startsWith("FA_ENC_")) {
				String[] parts = field.getValue().substring("FA_ENC_".length()).split("%DIV%");
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				byte[] aesKey = factory.generateSecret(new PBEKeySpec(pass, Base64.getDecoder().decode(parts[1]), 10000, 256))
						.getEncoded();
				Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
						new IvParameterSpec(Base64.getDecoder().decode(parts[2])));
				field.setValue(new String(aes.doFinal(Base64.getDecoder().decode(parts[0])), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
