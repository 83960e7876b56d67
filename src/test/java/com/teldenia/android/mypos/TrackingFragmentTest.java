/*
 * Tests the tracking tab's form in MainActivity. One test scans a barcode through an external
 * scanner app, whose result fills or extends the number field; the other uses the clear button.
 * setUp builds a fresh activity and keeps the number field for both tests.
 */
package com.teldenia.android.mypos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.Spinner;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingFragmentTest {

	private MainActivity activity;
	private EditText number;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		number = (EditText) activity.findViewById(R.id.txt_tracking_code);
	}

	@Test
	public void scanFillsThenAppendsNumber() {
		// the barcode scanner app is installed
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
		// Registers a scanner activity whose filter matches the SCAN action; implicit intents
		// passed to startActivity only match filters that have the DEFAULT category, so that
		// category is added.
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(scanner, filter);

		scan("EF123MY");
		assertEquals("EF123MY", number.getText().toString());
		scan("EF456MY");
		// A second scan adds its number after a semicolon instead of replacing the first, giving
		// "EF123MY;EF456MY".
		assertEquals("EF123MY;EF456MY", number.getText().toString());
	}

	/**
	 * Clicks scan, checks that the started intent is aimed at the scanner's package, and hands
	 * back RESULT_OK with the scanned text and format, as the scanner app would.
	 */
	private void scan(String contents) {
		activity.findViewById(R.id.btn_scan).performClick();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android", started.getPackage());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
	}

	@Test
	public void clearEmptiesForm() {
		Spinner couriers = (Spinner) activity.findViewById(R.id.spinner_couriers);
		// Any position other than 0 works here, so the reset below can be seen.
		couriers.setSelection(3);
		number.setText("EF123MY");
		EditText name = (EditText) activity.findViewById(R.id.txt_tracking_name);
		name.setText("Shoes");

		activity.findViewById(R.id.btn_couriers_clear).performClick();

		assertEquals("", number.getText().toString());
		assertEquals("", name.getText().toString());
		// Clear empties both text fields and returns the spinner to position 0.
		assertEquals(0, couriers.getSelectedItemPosition());
	}
}
