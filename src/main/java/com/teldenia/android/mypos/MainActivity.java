/*
 * Hosts a four-tab pager (tracking, watchlist, history, outlet) under a tinted action bar with an
 * ad banner, and runs a bulk refresh of every saved watchlist entry. A refresh records how many
 * replies to expect and starts one search per entry through WatchlistUtil with the shared
 * receiver. The receiver counts replies until the count equals that total, then reloads the
 * watchlist tab, dismisses the progress dialog and unregisters itself. At startup a security
 * provider install runs through ProviderInstaller, and checkForAppUpdate follows once the provider
 * is installed, skipped or given up on. The first menu item is shown only while the watchlist page
 * is current.
 */
package com.teldenia.android.mypos;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.teldenia.android.mypos.adapter.PagerAdapter;
import com.teldenia.android.mypos.custom.CustomProgressDialog;
import com.teldenia.android.mypos.custom.CustomViewPager;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.fragment.HistoryFragment;
import com.teldenia.android.mypos.fragment.OutletFragment;
import com.teldenia.android.mypos.fragment.TrackingFragment;
import com.teldenia.android.mypos.fragment.WatchlistFragment;
import com.teldenia.android.mypos.service.VersionChecker;
import com.teldenia.android.mypos.utils.WatchlistUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

/**
 * Listens for page changes from the tab strip and for ProviderInstaller's asynchronous success or
 * failure callbacks.
 */
public class MainActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener,
		ProviderInstaller.ProviderInstallListener {
	/**
	 * Request code passed to the Play services error dialog; onActivityResult matches it to
	 * schedule a provider install retry.
	 */
	private static final int ERROR_DIALOG_REQUEST_CODE = 1;

	private static final String TAG = MainActivity.class.getName();

	/**
	 * Action string handed to each watchlist search started in startUpdateWatchlist, together with
	 * the receiver.
	 */
	private static final String SEARCH_ACTION = MainActivity.class.getName() + ".SEARCH_ACTION";

	/**
	 * Private preferences holding the two security provider flags and the time of the last
	 * watchlist refresh.
	 */
	private SharedPreferences mPrivateSharePref;

	private MainActivity mActivity;

	private CustomViewPager mViewPager;

	private Menu mainMenu;
	private PagerAdapter mPagerAdapter;

	/**
	 * ARGB colour applied to the tab indicator and the action bar; it is saved and restored across
	 * instance state.
	 */
	private int currentColor = 0xFF3F9FE0;

	/**
	 * Set by the receiver when any reply in the current refresh brings new results; reset at the
	 * start of each refresh.
	 */
	private boolean hasNewUpdate;

	/**
	 * Runs the drawable callbacks used on pre-API 17 devices, where the action bar background is
	 * updated through drawableCallback.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcastManager;

	private PagerSlidingTabStrip tabs;

	/**
	 * Index of the selected page, updated in onPageSelected; page 1 is the watchlist.
	 */
	private int currentPageNo = 0;

	// progress dialog
	private CustomProgressDialog progressDialog;

	/**
	 * Replies the current refresh waits for, and replies received so far; the receiver finishes
	 * the refresh when the two become equal.
	 */
	private int watchlistResultTotal;
	private int watchlistResultCounter;

	private AdView adView;

	/**
	 * Set when the Play services error dialog returns, so onPostResume repeats the provider
	 * install; cleared after each onPostResume.
	 */
	private boolean mRetryProviderInstall;

	public MainActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the findViewById calls below, which look up views in this layout.
		this.setContentView(R.layout.activity_main);

		try {
			// Load the AsyncTask class up front
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
			Log.e(TAG, "Error when load android.os.AsyncTask in runtime");
		}

		mActivity = this;
		// Initialised before the fragments and the refresh code are set up, so the helper already
		// exists when they run.
		SQLiteDBHelper.initializeInstance(mActivity);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		mPrivateSharePref = getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);

		// Needs mPrivateSharePref, set just above, because it reads the provider flags from it.
		initSecurityProviderUpdate();

		// pager strip
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		// pager tabs
		mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
		// The adapter keeps the four fragments in a fixed order; the reload methods and the
		// refresh read positions 1 and 2 from it.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), initializeFragments());
		mViewPager.setAdapter(mPagerAdapter);
		// set page margin
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		// pageMargin is 4 dp converted to pixels for this screen, for example 8 px at density 2.0.
		mViewPager.setPageMargin(pageMargin);

		// bind viewpager and strip
		tabs.setViewPager(mViewPager);
		// set page listener
		tabs.setOnPageChangeListener(this);

		// change color
		changeColor(currentColor);

		// init ad banner
		try {
			// A failure here is only logged, so setup continues and adView may stay null; the
			// lifecycle methods check for null.
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception ex) {
			Log.e(TAG, "Error when init adView", ex);
		}

		progressDialog = new CustomProgressDialog(this, R.layout.dialog_progress);
		// Back cannot dismiss the dialog; the cancel text inside it calls cancel(), which fires
		// dialogCancelListener so replies stop being counted.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(dialogCancelListener);
		TextView cancelProgress = (TextView) progressDialog
				.findViewById(R.id.txt_vw_dialog_progress_cancel);
		cancelProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.cancel();
			}
		});

		// do something when app start from notification
		Intent intent = getIntent();
		// A launch from a notification carries fromNotification: TRACKING opens the tracking
		// detail for the given code and type, while WL switches to the watchlist page and clears
		// all notifications.
		if (intent != null) {
			if (intent.getStringExtra("fromNotification") != null) {
				String NOTIF_TYPE = intent.getStringExtra("fromNotification");

				// Notify Tracking Result
				if ("TRACKING".equals(NOTIF_TYPE)) {
					String code = intent.getStringExtra("TRACK_CODE");
					String type = intent.getStringExtra("TRACK_TYPE");

					Intent trackingIntent = new Intent(this, TrackTraceActivity.class);
					trackingIntent.putExtra("TRACK_CODE", code);
					trackingIntent.putExtra("TRACK_TYPE", type);
					startActivity(trackingIntent);

					// Notify Watchlist Result
				} else if ("WL".equals(NOTIF_TYPE)) {
					mViewPager.setCurrentItem(1, true);

					// remove all notifications
					NotificationManager mNotificationManager = (NotificationManager) this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancelAll();
				}

			}
		}

	}

	/**
	 * The install runs only while neither flag is set, so after one success or one recorded
	 * failure, later launches go straight to checkForAppUpdate.
	 */
	private void initSecurityProviderUpdate() {

		// init security provider
		if (!mPrivateSharePref.getBoolean("PREF_SECURITY_PROVIDER_UP_TO_DATE", false)
				&& !mPrivateSharePref.getBoolean("PREF_SECURITY_PROVIDER_UPDATE_FAILED", false)) {
			Log.d(TAG, "Initialize security provider update.");
			ProviderInstaller.installIfNeededAsync(this, this);
		} else {
			checkForAppUpdate();
		}
	}

	/**
	 * The order sets the page positions: 0 tracking, 1 watchlist, 2 history, 3 outlet.
	 */
	private List<Fragment> initializeFragments() {

		List<Fragment> list = new ArrayList<Fragment>();

		list.add(TrackingFragment.newInstance(0));
		list.add(WatchlistFragment.newInstance(1));
		list.add(HistoryFragment.newInstance(2));
		list.add(OutletFragment.newInstance(3));

		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the colour is saved; onRestoreInstanceState reapplies it to the tabs and the action
		// bar.
		outState.putInt("currentColor", currentColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentColor = savedInstanceState.getInt("currentColor");
		changeColor(currentColor);
	}

	/**
	 * Tag of the form android:switcher:<pager id>:<position>, used to look up a page's fragment
	 * through the fragment manager.
	 */
	private String getFragmentTag(int position) {
		return "android:switcher:" + R.id.viewPager + ":" + position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		// Stored so that hideOrShowMenuItem and onPrepareOptionsMenu know which page is showing.
		currentPageNo = position;

		// show or hide the first menu item
		hideOrShowMenuItem();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}
		try {
			// The receiver stays through a pause, so a refresh still counts its replies. Unregistering
			// a receiver that is not registered throws IllegalArgumentException, which happens
			// whenever no refresh is running.
			localBroadcastManager.unregisterReceiver(receiver);
		} catch (IllegalArgumentException ignore) {
			// receiver was not registered
		}
		// Exceptions from the superclass teardown are logged rather than thrown.
		try {
			super.onDestroy();
		} catch (Exception ex) {
			Log.e(TAG, "Error occur when destroying activity", ex);
		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {

		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	public void reloadWatchlistFragment() {
		// Takes the fragment from the adapter's list, where position 1 is the WatchlistFragment
		// added in initializeFragments.
		WatchlistFragment wf = (WatchlistFragment) mPagerAdapter.getItem(1);
		if (wf != null) {
			wf.reloadPage();
		}
	}

	public void reloadHistoryFragment() {
		// Position 2 is the HistoryFragment added in initializeFragments.
		HistoryFragment hf = (HistoryFragment) mPagerAdapter.getItem(2);
		if (hf != null) {
			hf.reloadPage();
		}
	}

	/**
	 * Applies the same rule as onPrepareOptionsMenu to the menu already built, so a page change
	 * updates the first item at once; it does nothing before onCreateOptionsMenu has stored the
	 * menu.
	 */
	private void hideOrShowMenuItem() {
		if (mainMenu != null) {

			if (currentPageNo == 1) {
				mainMenu.getItem(0).setVisible(true);
			} else {
				mainMenu.getItem(0).setVisible(false);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (currentPageNo == 1) {
			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void showPopUpMenu(View v) {

		// Shows the main menu resource as a popup anchored on the given view.
		PopupMenu popup = new PopupMenu(this, v);

		popup.inflate(R.menu.main);
		popup.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so that hideOrShowMenuItem and onKeyUp can reach the items later.
		mainMenu = menu;
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean handled = true;

		// On API 11 and up, a released menu key runs the second menu item's action without closing
		// the menu; other keys and older versions get the default handling.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					MenuItem menuItem = mainMenu.getItem(1);
					mainMenu.performIdentifierAction(menuItem.getItemId(), Menu.FLAG_PERFORM_NO_CLOSE);
					break;
				default:
					handled = super.onKeyUp(keyCode, event);
					break;
				}
			} else {
				handled = super.onKeyUp(keyCode, event);
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Any exception from an item's action is printed and rethrown as a RuntimeException.
		try {
			switch (item.getItemId()) {
			case R.id.action_setting:
				// Setting
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);

				break;

			case R.id.action_discard:
				if (currentPageNo == 2) {
					HistoryFragment fragment = (HistoryFragment) getSupportFragmentManager()
							.findFragmentByTag(getFragmentTag(2));
				}
				break;

			case R.id.action_refresh_result:
				// Refresh acts only on the watchlist page, and only when it has entries.
				if (mViewPager.getCurrentItem() == 1) {

					// do update watchlist
					WatchlistFragment wf = (WatchlistFragment) mPagerAdapter.getItem(1);

					if (!wf.watchlistIsEmpty()) {

						// check last update
						Date now = new Date();
						long nowInMili = now.getTime();
						long lastUpdateDate = mPrivateSharePref.getLong(
								"WATCHLISTS_LAST_UPDATE", 0);

						// A stored time of 0 means there has been no refresh yet. Example: last
						// refresh at 100000 ms and now 110000 ms gives 10000 < 15000, so only the
						// toast is shown.
						if (lastUpdateDate != 0 && (nowInMili - lastUpdateDate) < 15000) {

							// cancel operation if the last update was less than 15 seconds ago
							Toast.makeText(mActivity, R.string.msg_try_again_later, Toast.LENGTH_SHORT)
									.show();

						} else {
							// The dialog is shown before the searches start so the receiver's
							// dismissProgress can close it, and the timestamp is stored after they
							// are launched.
							progressDialog.show();
							startUpdateWatchlist();
							// save current update date
							mPrivateSharePref.edit()
									.putLong("WATCHLISTS_LAST_UPDATE", new Date().getTime())
									.commit();
						}

					} else {
						Toast.makeText(mActivity, R.string.msg_watchlist_is_empty, Toast.LENGTH_SHORT).show();
					}
				}
				break;

			case R.id.action_download_pro:
				try {
					// If no app can handle the store URI, a toast is shown instead.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse("market://details?id=com.teldenia.android.mypospro"));
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this.mActivity, R.string.msg_play_store_not_found, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.action_exit:
				this.finish();
				break;
			default:
				break;
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			throw new RuntimeException(ex);
		}

	}

	/**
	 * Fires when the progress dialog is cancelled through its cancel text, so replies that arrive
	 * later are no longer counted.
	 */
	private DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			localBroadcastManager.unregisterReceiver(receiver);
			Log.i(TAG, "localBroadcastManager receiver Cancelled.");
		}
	};

	/**
	 * Receives one broadcast per started watchlist search, carrying the tracking results and that
	 * entry's code, service and index.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Counted before processing, so every reply counts once whatever its outcome.
			watchlistResultCounter++;

			@SuppressWarnings("unchecked")
			ArrayList<TrackingResult> trackingResults = (ArrayList<TrackingResult>) intent
					.getSerializableExtra("httpResponse");

			String code = intent.getStringExtra("PARAM_CODE");
			String serviceType = intent.getStringExtra("PARAM_SERVICE");
			// The index is the number startUpdateWatchlist gave this entry, passed on to
			// initNotification; it is 100 when absent.
			int id = intent.getIntExtra("PARAM_INDEX", 100);

			try {

				Watchlist wl = DatabaseUtil.getWatchlist(code, serviceType);
				// processResponse reports whether this entry gained new results.
				boolean hasUpdate = WatchlistUtil.processResponse(context, trackingResults, wl);

				if (hasUpdate) {
					// there is new update
					hasNewUpdate = true;

					// A notification for a single entry is posted only when the auto update
					// notification preference is on.
					if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
							"pref_auto_update_notification", false)) {
						WatchlistUtil.initNotification(mActivity, wl, id, false);
					}
				}

				// finish
				if (watchlistResultCounter == watchlistResultTotal) {

					reloadWatchlistFragment();
					dismissProgress();
					localBroadcastManager.unregisterReceiver(receiver);

					// show new update notification
					if (hasNewUpdate) {
						WatchlistUtil.initNotification(mActivity, null, 9999,
								true);
					}

					Toast.makeText(mActivity, R.string.msg_watchlist_updated, Toast.LENGTH_SHORT).show();
				}

			} catch (Exception ex) {

				// On error the refresh stops listening and attaches the code and service to the
				// crash report before rethrowing.
				dismissProgress();
				localBroadcastManager.unregisterReceiver(receiver);

				ACRA.getErrorReporter().putCustomData("trackingCode", code);
				ACRA.getErrorReporter().putCustomData("serviceType", serviceType);

				throw new RuntimeException(ex);
			}

		}
	};

	/**
	 * Resets the refresh state, then starts one search per stored watchlist, numbering them from 1
	 * in the order DatabaseUtil.getWatchlists returns.
	 */
	private void startUpdateWatchlist() {

		hasNewUpdate = false;
		watchlistResultCounter = 0;

		int count = 1;

		List<Watchlist> watchlists = DatabaseUtil.getWatchlists();
		// The total starts as the list size and drops by one for each search that fails to start;
		// for example, 4 entries with one failure wait for 3 replies.
		watchlistResultTotal = watchlists.size();

		for (Watchlist watchlist : watchlists) {
			try {
				// count rises only when a search starts, so the numbers stay consecutive among the
				// searches that did start.
				WatchlistUtil.initWatchlistTracking(mActivity, watchlist, count, receiver, SEARCH_ACTION);
				count++;
			} catch (Exception ex) {
				Log.e(TAG, "Error when update watchlist", ex);
				// no reply comes for an entry whose search never started
				watchlistResultTotal--;
			}
		}

	}

	@SuppressLint("NewApi")
	private void changeColor(int newColor) {

		// Layers the solid colour over the actionbar_bottom drawable and wraps that layer in a
		// two-state transition of itself, played over 200 ms.
		tabs.setIndicatorColor(newColor);

		// change ActionBar color
		Drawable colorDrawable = new ColorDrawable(newColor);
		Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });

		TransitionDrawable td = new TransitionDrawable(new Drawable[] { ld, ld });
		// pre-API 17 builds update the ActionBar through a drawable callback
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			td.setCallback(drawableCallback);
		} else {
			getSupportActionBar().setBackgroundDrawable(td);
		}
		td.startTransition(200);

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			// the provider install is retried in onPostResume
			mRetryProviderInstall = true;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// A retry runs once for each error dialog that returns a result.
		if (mRetryProviderInstall) {
			ProviderInstaller.installIfNeededAsync(this, this);
		}
		mRetryProviderInstall = false;
	}

	/**
	 * This method is only called if the provider is successfully updated (or is
	 * already up-to-date).
	 */
	@Override
	public void onProviderInstalled() {

		// Storing success makes initSecurityProviderUpdate skip the install on later launches.
		mPrivateSharePref.edit().putBoolean("PREF_SECURITY_PROVIDER_UP_TO_DATE", true).commit();

		// check for update
		checkForAppUpdate();
	}

	/**
	 * This method is called if updating fails; the error code indicates whether
	 * the error is recoverable.
	 */
	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		// The recovery dialog uses ERROR_DIALOG_REQUEST_CODE, so its result reaches
		// onActivityResult and leads to a retry.
		if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {

			// Recoverable error. Show a dialog prompting the user to install/update/enable Google Play services.
			GooglePlayServicesUtil.showErrorDialogFragment(errorCode, this, ERROR_DIALOG_REQUEST_CODE,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// The user chose not to take the recovery action
							onProviderInstallerNotAvailable();
						}
					});
		} else {
			// Google Play services is not available.
			onProviderInstallerNotAvailable();
		}
	}

	/**
	 * This is reached if the provider cannot be updated.
	 */
	private void onProviderInstallerNotAvailable() {
		Log.d(TAG, "Unable to update Security Provider");

		// Sets the failure flag that initSecurityProviderUpdate checks, so later launches go
		// straight to the version check.
		mPrivateSharePref.edit().putBoolean("PREF_SECURITY_PROVIDER_UPDATE_FAILED", true)
				.commit();
		ACRA.getErrorReporter().putCustomData("secProviderUpdate", "Failed");

		// check for update
		checkForAppUpdate();
	}

	/**
	 * Check for a newer app version
	 */
	private void checkForAppUpdate() {

		// Builds a VersionChecker from this activity, the broadcast manager and the private
		// preferences, then starts its check.
		VersionChecker appUpdateChecker = new VersionChecker(mActivity, localBroadcastManager,
				mPrivateSharePref);
		appUpdateChecker.initAppVersionCheck();
	}

}
