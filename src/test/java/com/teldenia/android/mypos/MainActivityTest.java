/*
 * Checks MainActivity on start and through its options menu, each test building the activity after
 * resetting the database helper and starting StandInServers. The first test reads the tab strip's
 * children and, after idling the main looper, two preference values written by start-up work. The
 * second drives the menu key and menu items, then reads the intents the activity starts; they are
 * queued in order and popped one at a time by next.
 */
package com.teldenia.android.mypos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
	}

	@Test
	public void startShowsFourTabs() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyPosApplication);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The tabs view holds the strip as its first child, and each strip child is one tab whose
		// text is compared with titles in order, so reordering the tabs fails this loop.
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(4, strip.getChildCount());
		String[] titles = { "Tracking", "Watchlist", "History", "Outlet" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());
		}
		// the provider install reports back, and the update check follows it
		shadowOf(Looper.getMainLooper()).idle();
		// The file name and keys must match the ones the activity writes; a missing key yields the
		// default, false or 0, and fails the assert.
		SharedPreferences pref = activity.getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);
		assertTrue(pref.getBoolean("PREF_SECURITY_PROVIDER_UP_TO_DATE", false));
		assertTrue(pref.getLong("PREF_LAST_APP_VERSION_CHECK", 0) > 0);
	}

	@Test
	public void menuOpensSettingsStoreAndExits() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the menu key performs menu item 1, settings
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Both the menu key and the settings item queue an intent naming SettingActivity; each
		// next call pops one, so the second assert sees only the menu item's intent.
		assertEquals(SettingActivity.class.getName(), next(activity).getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_setting);
		assertEquals(SettingActivity.class.getName(), next(activity).getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_download_pro);
		assertEquals("market://details?id=com.teldenia.android.mypospro", next(activity).getDataString());
		// no store app installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, startActivity finds no handler for the store link, so nothing
		// is queued and only the toast shows.
		shadowOf(activity).clickMenuItem(R.id.action_download_pro);
		assertNull(next(activity));
		assertEquals("Play Store or browser not found.", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Returns and removes the oldest intent started by the activity, or null when none is queued.
	 */
	private static Intent next(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
