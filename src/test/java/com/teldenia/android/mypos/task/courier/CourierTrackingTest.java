/*
 * Runs once per courier in CourierUtils.COURIER. Numbers are tracked through
 * TrackingUtil.initTrack as the tracking screen does, and results are read from the local
 * broadcast that comes back. For every CourierSites shipment of the courier, events must return in
 * order as code, status, date, time and location. An unknown number must give an empty list.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.teldenia.android.mypos.TestSupport;
import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.utils.DateUtil;
import com.teldenia.android.mypos.utils.TrackingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CourierSites;
import standin.StandInServers;

import static org.junit.Assert.assertEquals;

/** Job 3: each courier's task turns its site's answer (the stand-in's, from stubs/data/shipments.json) into events. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CourierTrackingTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> couriers() {
		// Each courier code becomes one parameter set, and the code names that run.
		return CourierUtils.COURIER.stream().map(c -> new Object[] { c.getCode() }).collect(Collectors.toList());
	}

	private final String courier;

	public CourierTrackingTest(String courier) {
		this.courier = courier;
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
	}

	@Test
	public void heldNumberGivesItsEvents() throws Exception {
		for (CourierSites.Shipment shipment : CourierSites.shipments()) {
			if (!shipment.courier.equals(courier)) {
				continue;
			}
			// The first event's year is the base for shifting years. An event one year after the
			// first in the data is expected in the current year plus one.
			int firstYear = Integer.parseInt(shipment.events.get(0).date.substring(0, 4));
			List<String> expected = shipment.events.stream().map(e -> String.join(" | ", shipment.number, e.status,
					// LEX and TQB pages give no year: the first event takes the current one, later ones roll over after it
					courier.equals("LEX") || courier.equals("TQB")
							? (DateUtil.getCurrentYear() + Integer.parseInt(e.date.substring(0, 4)) - firstYear) + e.date.substring(4) : e.date,
					e.time, e.location)).collect(Collectors.toList());
			// Results are joined the same way as the expected events, so a failure shows both
			// event lists side by side.
			List<String> actual = track(shipment.number).stream().map(r -> String.join(" | ", r.getCode(), r.getStatus(), r.getStatusDate(),
					r.getStatusTime(), r.getStatusLocation())).collect(Collectors.toList());
			assertEquals(expected, actual);
		}
	}

	@Test
	public void unknownNumberGivesNoEvents() throws Exception {
		// null (the task failed to parse, or the site failed) would be "service unavailable", not "no record"
		assertEquals(new ArrayList<TrackingResult>(), track("ZZ0000000000"));
	}

	/** Tracks the number as the tracking screen does and returns the results it receives. */
	@SuppressWarnings("unchecked")
	private ArrayList<TrackingResult> track(String number) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The AtomicReference carries the intent out of the receiver to the polling lambda.
		AtomicReference<Intent> received = new AtomicReference<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.set(intent);
			}
		}, new IntentFilter("TRACKED"));
		// TRACKED is the reply action in the bean, which is why the receiver just registered hears
		// the result.
		TrackingUtil.initTrack(context, new TrackingBean(CourierUtils.getCourierByCode(courier), number, "TRACKED", 0));
		// Tracking completes asynchronously, so the test waits for the broadcast before reading
		// it.
		TestSupport.idleUntil(() -> received.get() != null);
		// httpResponse carries the result list as a Serializable ArrayList, hence the unchecked
		// cast.
		return (ArrayList<TrackingResult>) received.get().getSerializableExtra("httpResponse");
	}
}
