/*
 * Opens the outlet tab of MainActivity, checks the link list's length, and taps one row twice. The
 * first time a VIEW intent for the row's web address is started; the second time activity checks
 * are on and only a toast appears.
 */
package com.teldenia.android.mypos;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutletFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
	}

	@Test
	public void tapOpensContactPageOrToasts() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.list_outlet_link);
		// Any change to the number of outlet rows changes this count.
		assertEquals(22, list.getCount());

		shadowOf(list).performItemClick(5);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.dhl.com.my/", opened.getDataString());

		// no browser installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(list).performItemClick(5);
		assertEquals("Play Store or browser not found.", ShadowToast.getTextOfLatestToast());
	}
}
