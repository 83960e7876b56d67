/*
 * Builds the settings screen from a preference XML resource, fills in summaries for the update
 * interval and the installed app version, and attaches click handlers that launch share, rate,
 * feedback and more-apps activities. Each handler shows a toast when no activity can take its
 * intent. While the screen is in the foreground it listens for preference changes. Toggling auto
 * update starts or stops a repeating alarm through AlarmManagerUtil, and changing the interval
 * refreshes its summary and reschedules that alarm. The listener is registered in onResume and
 * removed in onPause, so changes made while paused get no reaction from this class.
 */
package com.teldenia.android.mypos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.teldenia.android.mypos.utils.AlarmManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity to allow user to change setting
 */
public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These keys must match the keys in the settings XML, since findPreference returns null for an
	 * unknown key and the resulting exception in onCreate is rethrown.
	 */
	public static final String KEY_PREF_AUTO_UPDATE = "pref_auto_update";
	public static final String KEY_PREF_AUTO_UPDATE_INTERVAL = "pref_auto_update_interval";
	public static final String KEY_PREF_AUTO_UPDATE_NOTIFICATION = "pref_auto_update_notification";
	public static final String KEY_PREF_WATCHLIST_SORTING = "pref_key_watchlist_sorting";
	public static final String KEY_PREF_RATE = "pref_key_rate";
	public static final String KEY_PREF_FEEDBACK = "pref_key_feedback";
	public static final String KEY_PREF_MORE_APP = "pref_key_more_apps";
	public static final String KEY_PREF_SHARE = "pref_key_share";
	public static final String KEY_PREF_VERSION = "pref_key_app_version";

	
	/**
	 * Log tag built from the fully qualified class name.
	 */
	private static final String TAG = SettingActivity.class.getName();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference hierarchy must be inflated here before any findPreference call below, or
		// every lookup returns null.
		addPreferencesFromResource(R.xml.activity_settings);

		try {

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

			// Update auto update interval label.
			Preference updateInterval = findPreference(KEY_PREF_AUTO_UPDATE_INTERVAL);
			// The summary is built from the stored string, so "6" shows as "6 hours"; with nothing
			// stored the default "" yields " hours".
			updateInterval.setSummary(sharedPref.getString(KEY_PREF_AUTO_UPDATE_INTERVAL, "") + " hours");

			//Display app version on app preference summary
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version lookup above can throw a checked exception, which is one reason the
			// whole setup sits inside a catch-all.
			Preference appVersionPref = findPreference(KEY_PREF_VERSION);
			appVersionPref.setSummary(pInfo.versionName);
			
			
			//Sharing app
			Preference prefShare = findPreference(KEY_PREF_SHARE);
			// Each click listener returns false, so the click is not reported as consumed and
			// default preference handling still runs.
			prefShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent sharIntent = new Intent();
						sharIntent.setAction(Intent.ACTION_SEND);
						sharIntent.putExtra(Intent.EXTRA_TEXT, "Want to keep track your parcel status? Check out this app at: https://play.google.com/store/apps/details?id=com.teldenia.android.mypos");
			            sharIntent.setType("text/plain");
			            startActivity(sharIntent);
			        } catch(ActivityNotFoundException e) {
			            Toast.makeText(getApplicationContext(), R.string.msg_no_suitable_app_found, Toast.LENGTH_SHORT).show();
			        }
					// The share intent has no target package, so the system chooses a receiver;
					// ActivityNotFoundException is thrown only when none accepts plain-text SEND.
					return false;
				}
			});
			
			//Rate app
			Preference prefRate = findPreference(KEY_PREF_RATE);
			prefRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
					    // The market scheme resolves only when a store app is installed; otherwise
					    // the catch below shows a toast.
					    i.setData(Uri.parse("market://details?id=com.teldenia.android.mypos"));
					    startActivity(i);
				    } catch(ActivityNotFoundException e) {
				        Toast.makeText(getApplicationContext(), R.string.msg_play_store_not_found, Toast.LENGTH_SHORT).show();
				    }
					return false;
				}
			});
			
			
			//Feedback app
			Preference prefFeedback = findPreference(KEY_PREF_FEEDBACK);
			prefFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
					String [] aEmailList = {"feedback@mail.example"};
					
					List<Intent> targetedShareIntents = new ArrayList<Intent>();
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
	
					// Lists every activity that accepts a plain-text SEND, which includes
					// messaging and social apps as well as mail clients.
					List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(emailIntent, 0);
	
					if (!resInfo.isEmpty()){
					    // Keep only apps that look like mail clients
					    for (ResolveInfo info : resInfo) {
					        String packageName = info.activityInfo.packageName.toLowerCase(Locale.ENGLISH);
					        // A package qualifies if its lowercased name contains any of the three
					        // substrings, so any package containing "gm" also passes.
					        if (packageName.contains("email") || packageName.contains("mail") || packageName.contains("gm")){
					            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
					            targetedShareIntent.setType("text/plain");
					            targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
								// Reuses pInfo from onCreate, so the subject reads "MYPOS - v"
								// plus the version name, for example "MYPOS - v1.2".
								targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "MYPOS - v" + pInfo.versionName);  
								targetedShareIntent.setPackage(info.activityInfo.packageName);
					            targetedShareIntents.add(targetedShareIntent);
					        }
					    }
	
					    if(!targetedShareIntents.isEmpty()){
						    // The first matching intent becomes the chooser's base intent and the
						    // rest are passed as initial intents, so each app appears once; with
						    // three matches, one is the base and two are extras.
						    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Send your feedback in:");
						    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
						    startActivity(chooserIntent);
					    }else{
					    	// Matching activities exist, but none passed the package-name filter.
					    	Toast.makeText(getApplicationContext(), "Email client not found!", Toast.LENGTH_LONG).show();
					    }
					}else{
						// No activity at all accepts plain-text SEND.
						Toast.makeText(getApplicationContext(), "Email client not found!", Toast.LENGTH_LONG).show();
					}
					return false;
				}
			});
			
			//More apps by the publisher
			Preference prefMoreApp = findPreference(KEY_PREF_MORE_APP);
			prefMoreApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
					    // Opens a store search for the publisher's other apps, with the same toast
					    // fallback as the rate entry.
					    i.setData(Uri.parse("market://search?q=pub:SamplePublisher"));
					    startActivity(i);
				    } catch(ActivityNotFoundException e) {
				        Toast.makeText(getApplicationContext(), R.string.msg_play_store_not_found, Toast.LENGTH_SHORT).show();
				    }
					return false;
				}
			});

			} catch (Exception ex) {
				// Any setup failure is logged and rethrown, so activity creation fails instead of
				// leaving a screen with missing handlers.
				Log.e(TAG, "Error occur when onCreate ", ex);
				throw new RuntimeException(ex);
			}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals(KEY_PREF_AUTO_UPDATE)) {

			// Defaults to true when the flag is absent; the interval is stored as a string and
			// parsed with a default of "6", and a non-numeric value would throw
			// NumberFormatException.
			if (sharedPreferences.getBoolean(key, true) == true) {

				//Start auto update
				AlarmManagerUtil.startAlarmManager(this, Integer.parseInt(sharedPreferences.getString(KEY_PREF_AUTO_UPDATE_INTERVAL, "6")));
				Toast.makeText(this, "Auto update on.", Toast.LENGTH_SHORT).show();
				
			} else {
				
				//Stop auto update
				AlarmManagerUtil.stopAlarmManager(this);
				Toast.makeText(this, "Auto update off.", Toast.LENGTH_SHORT).show();
			}
		}else if(key.equals(KEY_PREF_AUTO_UPDATE_INTERVAL)){
			
			// Runs only after the user changes the interval, which keeps the summary set in
			// onCreate in sync.
			Preference intervalPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			intervalPref.setSummary(sharedPreferences.getString(key, "") + " hours");
			
			// Reschedules the alarm with the new hour count, for example "12" gives 12; this
			// branch does not read the auto update flag.
			AlarmManagerUtil.startAlarmManager(this, Integer.parseInt(sharedPreferences.getString(key, "6")));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens here, so onSharedPreferenceChanged is called only while the
		// activity is resumed.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the listener is removed on every pause.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
