/*
 * Sends broadcasts to the application and inspects Robolectric's AlarmManager shadow to check how
 * the receivers react. With pref_auto_update on, boot and package replacement schedule a repeating
 * wakeup alarm that starts MyPosService; with it off, they cancel the alarm. deliver writes both
 * preferences, broadcasts, idles the main looper so the receivers run, and returns what is
 * scheduled. assertServiceAlarm requires exactly one such alarm.
 */
package com.teldenia.android.mypos.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.teldenia.android.mypos.service.MyPosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the manifest's receivers schedule or cancel the auto-update alarm from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private List<ScheduledAlarm> deliver(String action, boolean autoUpdate, String hours) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_auto_update", autoUpdate).putString("pref_auto_update_interval", hours).commit();
		app.sendBroadcast(new Intent(action));
		// Broadcast delivery is queued on the main looper, so idling runs the receivers before the
		// alarms are read.
		shadowOf(Looper.getMainLooper()).idle();
		return alarms.getScheduledAlarms();
	}

	private static void assertServiceAlarm(List<ScheduledAlarm> scheduled, int hours) {
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The interval preference is a string of hours; for "3" the alarm must repeat every 3 *
		// 3600000 = 10800000 ms.
		assertEquals(hours * 3600000L, alarm.getIntervalMs());
		// The alarm's PendingIntent must start a service, and that service must be MyPosService.
		assertTrue(shadowOf(alarm.operation).isService());
		assertEquals(MyPosService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesOrCancelsTheAlarm() {
		assertServiceAlarm(deliver(Intent.ACTION_BOOT_COMPLETED, true, "3"), 3);
		// With auto-update off, the same boot broadcast removes the alarm scheduled just before.
		assertTrue(deliver(Intent.ACTION_BOOT_COMPLETED, false, "3").isEmpty());
	}

	@Test
	public void packageReplacedAtBuild80ReschedulesOrCancels() throws Exception {
		// The package-replaced handling depends on the installed versionCode, so this test first
		// pins it at 80.
		assertEquals(80, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
		assertServiceAlarm(deliver(Intent.ACTION_MY_PACKAGE_REPLACED, true, "6"), 6);
		// the alarm is rebuilt from the interval stored now, not stacked on the old one
		assertServiceAlarm(deliver(Intent.ACTION_MY_PACKAGE_REPLACED, true, "2"), 2);
		assertTrue(deliver(Intent.ACTION_MY_PACKAGE_REPLACED, false, "2").isEmpty());
	}

	@Test
	public void packageReplacedAtAnotherBuildLeavesTheAlarm() throws Exception {
		deliver(Intent.ACTION_BOOT_COMPLETED, true, "4");
		// Raising the shadow's versionCode to 81 makes the receiver leave things alone. The 4-hour
		// alarm from boot survives, even with auto-update off and a 1-hour interval stored.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 81;
		assertServiceAlarm(deliver(Intent.ACTION_MY_PACKAGE_REPLACED, false, "1"), 4);
	}
}
