/*
 * Checks that FedexTask's WebViewClient injects its script whenever a page finishes.
 * onPageFinished is called directly with about:blank, which has no tracking parameters, and the
 * last URL loaded into the view must be a javascript: one.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.webkit.WebView;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.CourierUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FedEx's page script is injected on every finished page, a redirect or blank one too. */
@RunWith(RobolectricTestRunner.class)
public class FedexTaskTest {

	@Test
	public void pageWithoutParametersStillGetsTheScript() {
		Context context = RuntimeEnvironment.getApplication();
		FedexTask task = new FedexTask(context, new TrackingBean(CourierUtils.getCourierByCode("FEDEX"), "772899001234", "TRACKED", 0),
				"http://www.fedex.com/apps/fedextrack/?tracknumbers=772899001234");
		WebView view = new WebView(context);
		task.initWebViewClient().onPageFinished(view, "about:blank");
		// Robolectric's WebView shadow records loadUrl calls, so the last loaded URL shows what
		// the client injected.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
	}
}
