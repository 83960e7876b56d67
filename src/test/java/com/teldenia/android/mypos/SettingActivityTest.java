/*
 * Drives the preference screen of SettingActivity by clicking list rows found by preference key,
 * and checks the effects. These are the alarms set by the auto-update switch and interval, the
 * stored notification switch, and the intents or toasts from the share, rate, more-apps and
 * feedback rows. Each test starts from a freshly built activity, and every click is followed by
 * idling the main looper, so posted work finishes before each assert.
 */
package com.teldenia.android.mypos;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Milliseconds in one hour, used to compare alarm intervals.
	 */
	private static final long HOUR = 3600000L;
	private SettingActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks the list rows, clicks the first whose Preference key equals key, and idles the looper;
	 * an unknown key fails with the key as the message. Every row must be a Preference, or the
	 * cast throws.
	 */
	private void tap(String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void autoUpdateIntervalAndNotification() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		tap("pref_auto_update");
		// Switching on for the first time schedules a repeating alarm at 6 hours, the interval in
		// use before any choice is made.
		assertEquals(6 * HOUR, alarms.getNextScheduledAlarm().getIntervalMs());
		assertEquals("Auto update on.", ShadowToast.getTextOfLatestToast());

		tap("pref_auto_update_interval");
		// the dialog's list: 1, 2, 3, 6, 12, 24 hours
		shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 4 is the fifth entry, 12 hours; the count of 1 shows that the 6-hour alarm was
		// replaced rather than joined by a second one.
		assertEquals("12 hours", activity.findPreference("pref_auto_update_interval").getSummary().toString());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(12 * HOUR, alarms.getNextScheduledAlarm().getIntervalMs());

		tap("pref_auto_update");
		// Switching off cancels the alarm, so nothing is left scheduled.
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals("Auto update off.", ShadowToast.getTextOfLatestToast());

		tap("pref_auto_update_notification");
		// The read defaults to false, so true can only come from the stored value.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_auto_update_notification", false));
	}

	@Test
	public void linksFeedbackAndVersion() throws Exception {
		assertEquals("4.8", activity.findPreference("pref_key_app_version").getSummary().toString());
		tap("pref_key_share");
		// The share text must contain the store details path for the app's own package.
		assertTrue(next().getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.teldenia.android.mypos"));
		tap("pref_key_rate");
		assertEquals("market://details?id=com.teldenia.android.mypos", next().getDataString());
		tap("pref_key_more_apps");
		assertEquals("market://search?q=pub:SamplePublisher", next().getDataString());

		tap("pref_key_feedback");
		// No app handles the feedback email yet, so nothing is started and a toast is shown.
		assertNull(next());
		assertEquals("Email client not found!", ShadowToast.getTextOfLatestToast());
		// a mail app is installed
		ComponentName mail = new ComponentName("com.example.mail", "Compose");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		// Registering an activity with a SEND filter for text/plain makes the feedback row resolve
		// to it.
		pm.addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(mail, filter);
		tap("pref_key_feedback");
		Intent chooser = next();
		// The feedback row starts a chooser wrapping the email intent; that intent is aimed at the
		// package registered above and carries the address as its first EXTRA_EMAIL entry.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", target.getPackage());
		assertEquals("feedback@mail.example", target.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checks on, the rate link has no handler and falls back to the toast.
		tap("pref_key_rate");
		assertEquals("Play Store or browser not found.", ShadowToast.getTextOfLatestToast());
	}

	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
