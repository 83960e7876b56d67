/*
 * Shows parcel tracking results for one courier, taking the tracking codes and courier type from
 * the launching intent or from saved state. For a single code it first shows the results stored in
 * the database, and starts a live search only when none are stored. A search registers one shared
 * broadcast receiver under a numbered action per code and hands each code to
 * TrackingUtil.initTrack. Each reply is sorted, stored in place of the earlier rows, given date
 * dividers and added to the adapter, and the first row of each reply updates the watchlist. The
 * trackingCodes list and the two result counters are shared between the click handler and the
 * receiver; the search is finished when the counters meet.
 */
package com.teldenia.android.mypos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.android.mypos.adapter.TrackingResultExpListAdapter;
import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.custom.CustomProgressDialog;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.utils.StringUtil;
import com.teldenia.android.mypos.utils.TrackingUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("SetJavaScriptEnabled")
public class TrackTraceActivity extends ActionBarActivity {

	private static final String TAG = TrackTraceActivity.class.getName();
	/**
	 * Base action; initSearch appends "_1", "_2" and so on, so each code's reply arrives on its
	 * own action.
	 */
	private static final String SEARCH_ACTION = TrackTraceActivity.class.getName().concat(".SEARCH_ACTION");

	/**
	 * Holds this activity so the anonymous listeners and receiver can pass it as a Context.
	 */
	private TrackTraceActivity activity;

	private AdView mAdView;
	private ImageButton searchButton;
	private ExpandableListView resultView;
	private AlertDialog.Builder alertBuilder;
	private CustomProgressDialog progressDialog;
	private NetworkService networkService;
	private SharedPreferences mPrivateSharePref;

	private TextView categoryText;
	/**
	 * Set only by processTrackingCode, which onCreate calls on either branch; while it is null,
	 * getTrackingCodesCount reports 0.
	 */
	private List<String> trackingCodes;
	/**
	 * totalResultCounter is the number of codes in the running search and resultCounter the number
	 * of replies so far; when they are equal, the search is complete.
	 */
	private int totalResultCounter, resultCounter;
	private TrackingResultExpListAdapter resultAdapter;

	private Courier courier;
	private String[] extraCodes;
	private String extraCode;
	private String extraType;
	private String extraTrackingName;

	/**
	 * Set by updateWatchlist whenever a watchlist entry exists for a replied code.
	 */
	public boolean reloadWatchlist = false;
	private boolean extraFromWatchlist = false;;
	/**
	 * Becomes false when the activity opens on a single code; it is copied onto every
	 * TrackingHistory added to the adapter.
	 */
	private boolean newTracking = true;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Runs the drawable scheduling callbacks used on API levels before JELLY_BEAN_MR1.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_trace);

		try {
			// Load AsyncTask class
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			Log.e(TAG, "Error when load android.os.AsyncTask in runtime");
		}

		activity = this;
		// The database helper is initialized before any DatabaseUtil call below.
		SQLiteDBHelper.initializeInstance(this.activity);
		networkService = new NetworkService(activity);

		mPrivateSharePref = getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		alertBuilder = new AlertDialog.Builder(this.activity);
		alertBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		categoryText = (TextView) findViewById(R.id.category_text_view);
		resultView = (ExpandableListView) findViewById(R.id.result_view);
		searchButton = (ImageButton) findViewById(R.id.bt_search);
		searchButton.setOnClickListener(onClickListener);

		// The adapter starts empty and gains one group per tracking history added.
		resultAdapter = new TrackingResultExpListAdapter(this.activity, new ArrayList<>(), new HashMap<>());
		resultView.setAdapter(resultAdapter);

		// On a first launch the extras come from the intent; after recreation they come from the
		// bundle that onSaveInstanceState fills under the same five keys.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			this.extraCodes = intent.getStringArrayExtra("TRACK_CODE_ARRAY");
			this.extraCode = intent.getStringExtra("TRACK_CODE");
			this.extraType = intent.getStringExtra("TRACK_TYPE");
			this.extraTrackingName = intent.getStringExtra("TRACK_NAME");
			this.extraFromWatchlist = intent.getBooleanExtra("FRM_WATCHLIST", false);
		} else {
			extraCodes = savedInstanceState.getStringArray("TRACK_CODE_ARRAY");
			extraCode = savedInstanceState.getString("TRACK_CODE");
			extraType = savedInstanceState.getString("TRACK_TYPE");
			extraTrackingName = savedInstanceState.getString("TRACK_NAME");
			extraFromWatchlist = savedInstanceState.getBoolean("FRM_WATCHLIST", false);
		}

		// The courier chosen by extraType supplies the header and action bar colors, and its code
		// keys every database lookup below.
		this.courier = CourierUtils.getCourierByCode(extraType);

		categoryText.setText(courier.getName());
		categoryText.setBackgroundColor(Color.parseColor(courier.getBgColor()));
		categoryText.setTextColor(Color.parseColor(courier.getTextColor()));
		changeColor(Color.parseColor(courier.getBgColor()), courier.getTextColor());

		// Resetting LAST_UPDATE to 0 lets the first refresh from the menu through without the
		// 15-second wait.
		mPrivateSharePref.edit().putLong("LAST_UPDATE", 0).commit();
		// A single code shows stored results, and a search runs only if none are stored; a code
		// array is deduplicated and searched at once through the button's click handler.
		if (extraCode != null && !"".equals(extraCode)) {
			newTracking = false;
			processTrackingCode(new String[] { extraCode });
			prepareAdapterTrackingResults(extraCode, extraType);
		} else if (extraCodes != null && extraCodes.length > 0) {
			processTrackingCode(extraCodes);
			searchButton.performClick();
		}

		try {
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build(); // Start loading the ad in the background
			mAdView.loadAd(adRequest);
		} catch (Exception ex) {
			Log.e(TAG, "Error: Admob", ex);
		}
	}
 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys onCreate reads back when savedInstanceState is not null.
		outState.putStringArray("TRACK_CODE_ARRAY", this.extraCodes);
		outState.putString("TRACK_CODE", this.extraCode);
		outState.putString("TRACK_TYPE", this.extraType);
		outState.putString("TRACK_NAME", this.extraTrackingName);
		outState.putBoolean("FRM_WATCHLIST", this.extraFromWatchlist);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void changeColor(final int startColor, String textColor) {
		ColorDrawable colorDrawable = new ColorDrawable(startColor);
		Drawable linedrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, linedrawable });
		TransitionDrawable td = new TransitionDrawable(new Drawable[] { ld, ld });

		// Before JELLY_BEAN_MR1 the drawable is not set on the action bar here; drawableCallback
		// sets it on each invalidation and runs its scheduled steps through handler.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			td.setCallback(drawableCallback);
		} else {
			getSupportActionBar().setBackgroundDrawable(td);
		}
		td.startTransition(200);

		// The title is wrapped in a font tag that carries the courier's text color string.
		getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + textColor + "\">" + getString(R.string.app_name) + "</font>"));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}

	@SuppressLint("NewApi")
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			getSupportActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			handler.postAtTime(what, when);
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			handler.removeCallbacks(what);
		}
	};

	/**
	 * Empties the adapter before a new search or before stored results are shown.
	 */
	private void resetResultAdapter() {
		if (this.resultAdapter != null) {
			this.resultAdapter.clearAll();
		}
	}

	/**
	 * Rebuilds trackingCodes in input order without repeats; for example {"A1","B2","A1"} gives
	 * [A1, B2]. Whitespace is stripped only later in initSearch, so "A 1" and "A1" are both kept
	 * here.
	 */
	private void processTrackingCode(String[] codes) {
		this.trackingCodes = new ArrayList<String>();
		List<String> inputCodes = Arrays.asList(codes);

		for (String code : inputCodes) {
			if (!this.trackingCodes.contains(code)) {
				this.trackingCodes.add(code);
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@SuppressLint("DefaultLocale")
		@Override
		public void onClick(View v) {
			// The click time becomes LAST_UPDATE, which the refresh menu item compares against to
			// throttle searches.
			mPrivateSharePref.edit().putLong("LAST_UPDATE", new Date().getTime()).commit();

			// The adapter and counters are reset before initSearch so that replies to this search
			// are counted from zero.
			resetResultAdapter();
			totalResultCounter = trackingCodes.size();
			resultCounter = 0;

			initSearch();

			progressDialog = new CustomProgressDialog(activity, R.layout.dialog_progress);
			// Back cannot close the dialog; only the cancel text cancels it, and
			// dialogCancelListener then unregisters the receiver.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(dialogCancelListener);
			TextView cancelProgress = (TextView) progressDialog.findViewById(R.id.txt_vw_dialog_progress_cancel);
			cancelProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.cancel();
				}
			});
			progressDialog.show();
		}
	};

	private void initSearch() {
		// Actions are numbered from 1. The same receiver is registered once per action, and a
		// single unregister call removes it from all of them.
		int count = 1;
		for (String trackingCode : trackingCodes) {
			// Spaces are removed from the code that is saved and searched; the entry in
			// trackingCodes keeps its original form.
			trackingCode = trackingCode.replaceAll("\\s+", "");
			try {
				String action = SEARCH_ACTION.concat("_" + (count));
				localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter(action));

				// The history row is written with the current extraTrackingName before the request
				// starts.
				DatabaseUtil.saveOrupdateTrackingHistory(trackingCode, courier.getCode(), extraTrackingName);

				TrackingBean trackingBean = new TrackingBean(this.courier, trackingCode, action, count);
				TrackingUtil.initTrack(this, trackingBean);

				count++;
			} catch (Exception ex) {
				// On failure the dialog is closed, all actions are unregistered, and the code and
				// service type are attached to the crash report before the error is rethrown
				// unchecked.
				dismissProgress();
				unregisterReceiver();
				ACRA.getErrorReporter().putCustomData("trackingCode", trackingCode);
				ACRA.getErrorReporter().putCustomData("serviceType", this.courier.getCode());
				throw new RuntimeException(ex);
			}
		}
		// The given name is stored by the first search only, so later searches keep a name edited since.
		extraTrackingName = null;
	}

	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog stops further replies from being counted or shown; requests
			// already started are not touched here.
			unregisterReceiver();
			Log.i(TAG, "localBroadcastManager receiver Cancelled.");
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The counter is incremented before processing, so a reply that later fails is still
			// counted.
			resultCounter = resultCounter + 1;

			// A null response means the request failed. The history is then flagged as service
			// unavailable and shows one row whose message depends on networkService.isConnected().
			ArrayList<TrackingResult> trackingResults = (ArrayList<TrackingResult>) intent.getSerializableExtra("httpResponse");
			String code = intent.getStringExtra("PARAM_CODE");

			try {
				TrackingHistory trackingHistory = DatabaseUtil.getTrackingHistory(code, courier.getCode());
				trackingHistory.setNewTracking(newTracking);

				if (trackingResults != null) {
					// A non-null list, even an empty one, goes through processResult, which stores
					// it and adds dividers or a no-record row.
					trackingResults = processResult(trackingResults, code);
				} else {
					trackingHistory.setServiceUnavailable(true);
					
					trackingResults = new ArrayList<TrackingResult>();
					String errorMsg = "";
					if (!networkService.isConnected()) {
						errorMsg = getString(R.string.status_no_network);
					} else {
						errorMsg = getString(R.string.status_service_unvailable);
					}
					TrackingResult result = new TrackingResult(null, null, null, errorMsg, null, null, null, null);
					trackingResults.add(result);
				}

				trackingHistory.setResultList(trackingResults);
				resultAdapter.add(trackingHistory);

				// With three codes, for example, the third reply closes the dialog, unregisters
				// the receiver and expands every group.
				if (resultCounter == totalResultCounter) {
					dismissProgress();
					unregisterReceiver();

					for (int i=0; i < resultAdapter.getGroupCount(); i++) {
						resultView.expandGroup(i);
					}
				}
			} catch (TrackingException ex) {
				dismissProgress();
				unregisterReceiver();
				ACRA.getErrorReporter().putCustomData("trackingCode", code);
				ACRA.getErrorReporter().putCustomData("serviceType", courier.getCode());
				throw new RuntimeException(ex);
			} catch (Exception ex) {
				Log.e(TAG, "Error: BroadcastReceiver", ex);
				dismissProgress();
				unregisterReceiver();
				ACRA.getErrorReporter().putCustomData("trackingCode", code);
				ACRA.getErrorReporter().putCustomData("serviceType", courier.getCode());
				throw new RuntimeException(ex);
			}
		}
	};

	/**
	 * The code and service type are attached to crash reports before any database work. Rows are
	 * not sorted here, so the dividers follow the order findTrackingResults returns; for example,
	 * dates A, A, B give divider A, row, row, divider B, row.
	 */
	private synchronized void prepareAdapterTrackingResults(String code, String serviceType) {
		ACRA.getErrorReporter().putCustomData("trackingCode", code);
		ACRA.getErrorReporter().putCustomData("serviceType", serviceType);
		resetResultAdapter();

		List<TrackingResult> results = DatabaseUtil.findTrackingResults(code, serviceType);
		List<TrackingResult> listResults = new ArrayList<TrackingResult>();

		String date = "";
		// The loop starts from an empty date, so the first result with a date gets a divider.
		// Results without a date get none, as in a live search.
		for (TrackingResult result : results) {
			if (StringUtils.isNotEmpty(result.getStatusDate()) && !date.equals(result.getStatusDate())) {
				date = result.getStatusDate();
				TrackingResult trackingResult = new TrackingResult(null, null, null, null, date, null, null, null);
				trackingResult.setDateDivider(true);
				listResults.add(trackingResult);
			}
			listResults.add(result);
		}
		
		// When nothing is stored, a live search runs using the trackingCodes that onCreate set.
		// Otherwise only this one group is in the adapter, so expanding group 0 opens it.
		if (results.isEmpty()) {
			searchButton.performClick();	
		} else {
			TrackingHistory trackingHistory = DatabaseUtil.getTrackingHistory(code, serviceType);
			trackingHistory.setNewTracking(newTracking);
			trackingHistory.setResultList(listResults);
			resultAdapter.add(trackingHistory);
			resultView.expandGroup(0);
		}
	}

	/**
	 * If storing leaves no rows, a single row marked recordNotFound is returned, so the group is
	 * never empty.
	 */
	private synchronized ArrayList<TrackingResult> processResult(ArrayList<TrackingResult> results, String code) throws TrackingException {
		ArrayList<TrackingResult> resultList;

		/**
		 * This operation will delete all existing record and will save the new one.<br>
		 * It would not maintain any history of tracking status change.<br> 
		 */
		resultList = prepareAndSaveTrackingResult(results, code);

		if (resultList.isEmpty()) {
			TrackingResult trackingResult = new TrackingResult();
			trackingResult.setStatus(getString(R.string.status_no_record));
			trackingResult.setRecordNotFound(true);
			resultList.add(trackingResult);
			Log.d("TrackingResult", "No record found");
		}

		return resultList;
	}

	/**
	 * Stored rows for this code and courier are deleted only when the reply has rows, so an empty
	 * reply keeps the old ones. Rows are sorted before dividers are added and before saving; the
	 * dividers appear only in the returned list and are never saved.
	 */
	private ArrayList<TrackingResult> prepareAndSaveTrackingResult(ArrayList<TrackingResult> trackingResultsIn, String code) {
		ArrayList<TrackingResult> resultListOut = new ArrayList<TrackingResult>();
		
		if (trackingResultsIn != null && !trackingResultsIn.isEmpty()) {
			DatabaseUtil.deleteTrackingResults(code, this.courier.getCode());
			int rowCount = 0;
			String date = "";

			TrackingUtil.sortTrackingResult(trackingResultsIn);
			for (TrackingResult trackingResult : trackingResultsIn) {
				if (StringUtils.isNotEmpty(trackingResult.getStatusDate()) && !date.equals(trackingResult.getStatusDate())) {
					date = trackingResult.getStatusDate();
					TrackingResult trackingResultDivider = new TrackingResult(null, null, null, null, date, null, null, null);
					trackingResultDivider.setDateDivider(true);
					resultListOut.add(trackingResultDivider);
				}

				long id = DatabaseUtil.saveTrackingResult(trackingResult);
				Log.d("TrackingResult", "Inserted. ID - " + id);
				resultListOut.add(trackingResult);
				// Only the first row after sorting feeds the watchlist.
				if (rowCount == 0) {
					updateWatchlist(code, trackingResult.getStatus(), trackingResult.getStatusDate(), trackingResult.getStatusTime(), trackingResult.getStatusLocation());
				}
				rowCount++;
			}
		} else {
			// With no results, the watchlist gets null fields, which keep the stored status.
			updateWatchlist(code, null, null, null, null);
		}

		return resultListOut;
	}

	private void updateWatchlist(String trackingCode, String status, String statusDate, String statusTime, String statusLocation) {
		// The same formatted day is used for the last-checked date and, when the data changed, for
		// the updated date.
		String today = SQLiteDBHelper.sdf.format(new Date());

		Watchlist watchlistDB = DatabaseUtil.getWatchlist(trackingCode, this.courier.getCode());
		// Without a watchlist entry for this code and courier nothing is written, and
		// reloadWatchlist stays as it is.
		if (watchlistDB != null) {
			watchlistDB.setLastCheckedOn(today);

			// Unchanged only when the stored status is a real one and every given field is empty or equal
			boolean dataChanged = true;
			// Example: stored status "Delivered", call with status "Delivered" and a null date
			// leaves dataChanged false, so only the last-checked day is saved. A stored status
			// equal to the no-record text counts as changed unless no status is given.
			if ((StringUtil.isEmpty(status) || activity.getString(R.string.status_no_record).equals(watchlistDB.getStatus()) == false)
					&& (StringUtil.isEmpty(status) || status.equals(watchlistDB.getStatus()))
					&& (StringUtil.isEmpty(statusDate) || statusDate.equals(watchlistDB.getStatusDate()))
					&& (StringUtil.isEmpty(statusTime) || statusTime.equals(watchlistDB.getStatusTime()))
					&& (StringUtil.isEmpty(statusLocation) || statusLocation.equals(watchlistDB.getStatusLocation()))) {
				dataChanged = false;
			}

			// All four status fields are replaced together, and the second argument to
			// DatabaseUtil.updateWatchlist is true only on this branch.
			if (dataChanged) {
				watchlistDB.setUpdatedDate(today);
				watchlistDB.setStatus(status);
				watchlistDB.setStatusDate(statusDate);
				watchlistDB.setStatusTime(statusTime);
				watchlistDB.setStatusLocation(statusLocation);
				DatabaseUtil.updateWatchlist(watchlistDB, true);
			} else {
				DatabaseUtil.updateWatchlist(watchlistDB, false);
			}
			// Set whether or not the data changed, because the last-checked day was still written.
			reloadWatchlist = true;
		}
	}

	/**
	 * Removing a receiver that is not registered throws IllegalArgumentException. It is caught
	 * because cancel, completion and onDestroy may each unregister.
	 */
	private void unregisterReceiver() {
		try {
			localBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error: UnregisterReceiver BroadcastReceiver");
		}
	}

	private void dismissProgress() {
		// The dialog exists only after the first search click, so it may still be null here.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.track_trace, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is ignored; this method returns true for every item, handled or not.
		super.onOptionsItemSelected(item);
		try {
			switch (item.getItemId()) {
			case R.id.action_share:
				TrackingUtil.shareTrackingCodes(this.activity, this.trackingCodes, this.courier.getName());
				break;
			case R.id.action_refresh_result:
				Date now = new Date();
				long nowInMili = now.getTime();
				long lastUpdateDate = mPrivateSharePref.getLong("LAST_UPDATE", 0);
				// For example, a search 10 seconds ago gives 10000 < 15000, so only a toast is
				// shown; after 20 seconds the search runs. A stored value of 0 means no search has
				// run since onCreate.
				if (lastUpdateDate != 0 && (nowInMili - lastUpdateDate) < 15 * 1000) {
					Toast.makeText(this.activity, R.string.msg_try_again, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					searchButton.performClick();
				}
				break;
			}
			return true;
		} catch (Exception ex) {
			// Any failure is printed and rethrown unchecked.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public int getTrackingCodesCount() {
		return trackingCodes == null ? 0 : trackingCodes.size();
	}

	public void performSearch(String newTrackingNo) {
		// Needs trackingCodes to be set already; the list is replaced by the single new number
		// before the search runs.
		trackingCodes.clear();
		trackingCodes.add(newTrackingNo);
		if (searchButton != null) {
			searchButton.performClick();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back always returns RESULT_OK with reloadWatchlist true, whatever the reloadWatchlist
		// field holds.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("reloadWatchlist", true);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check covers the case where onCreate did not assign the ad view.
		if (this.mAdView != null) {
			this.mAdView.resume();
		}
	}

	@Override
	protected void onPause() {
		// The ad is paused before the base class pauses the activity.
		if (this.mAdView != null) {
			this.mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The ad is destroyed before the receiver is removed and the base class finishes
		// destruction.
		if (this.mAdView != null) {
			this.mAdView.destroy();
		}
		// The receiver stays through a pause, so replies that arrive meanwhile are still counted.
		unregisterReceiver();
		super.onDestroy();
	}
}
