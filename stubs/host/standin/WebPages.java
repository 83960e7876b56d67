/*
 * The page's part of a WebView under Robolectric, whose WebView loads no page and runs no script. Registered as the
 * WebView shadow (src/test/resources/robolectric.properties), it fetches each page the app loads or posts (from the
 * stand-in servers), tells the WebViewClient the page finished, and hands the "Android" JavaScript interface what the
 * polling script the task injects would read from that page: KTMD's StatusHistoryTable once ConsignmentNoteTracking
 * is shown; FedEx's travel history area, "<||>" and the url's text between its first and second '=' once dp_body_area
 * is shown; '' when neither shows (the script gives up after its last poll).
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import static java.nio.charset.StandardCharsets.UTF_8;

@Implements(WebView.class)
public class WebPages extends ShadowWebView {

	@RealObject
	private WebView view;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (!url.startsWith("javascript:")) {
			open(url, null);
		}
	}

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		super.loadUrl(url);
		open(url, postData);
	}

	private void open(String url, byte[] postData) {
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Document page = Jsoup.parse(fetch(url, postData));
				getWebViewClient().onPageFinished(view, url);
				Element ktmd = page.getElementById("ConsignmentNoteTracking");
				Element fedex = page.select(".dp_body_area").first();
				String result = ktmd != null ? page.getElementById("StatusHistoryTable").outerHtml()
						: fedex != null ? page.select(".dp_travel_history_area").first().html() + "<||>" + url.split("=")[1] : "";
				Object android = getJavascriptInterface("Android");
				Method getResult = android.getClass().getDeclaredMethod("getResult", String.class);
				getResult.setAccessible(true);
				getResult.invoke(android, result);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static String fetch(String url, byte[] postData) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (postData != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(postData);
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}
}
