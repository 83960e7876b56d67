/*
 * Shows the saved tracking history for one courier, picked by the "TRACK_TYPE" code from saved
 * state or the launching intent, and tints the header and action bar with that courier's colors.
 * On each resume, resultList is refilled from the database, with each entry given its latest
 * tracking result. The options menu shares or deletes the selected entries. Tapping an entry opens
 * TrackTraceActivity with its code and type. Pressing back returns RESULT_OK with a
 * "reloadWatchlist" flag to the caller.
 */
package com.teldenia.android.mypos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldenia.android.mypos.adapter.HistoryResultListAdapter;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.utils.TrackingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryActivity extends ActionBarActivity {

	/**
	 * Same object as this; the anonymous listeners use it because inside them this refers to the
	 * listener.
	 */
	private HistoryActivity mActivity;
	private ListView mListView;
	private HistoryResultListAdapter mListAdapter;
	/**
	 * The adapter is built on this exact list object, so it is always cleared and refilled in
	 * place rather than replaced; a new list would leave the adapter showing the old one.
	 */
	private List<TrackingHistory> resultList;
	private TextView mTxtService;
	private String extraType;
	private Courier courier;

	/**
	 * Created with the activity, and used only by drawableCallback to run the drawable's scheduled
	 * animation frames.
	 */
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mListView = (ListView)findViewById(R.id.history_tracking_list);
		mTxtService = (TextView) findViewById(R.id.txt_history_category); 

		mActivity = this;

		// Set up before onResume, which reads the history through DatabaseUtil.
		SQLiteDBHelper.initializeInstance(mActivity);

		// Restored state wins over the intent extra, so the courier survives recreation;
		// onSaveInstanceState writes the same key.
		if(savedInstanceState!=null)
			extraType = savedInstanceState.getString("TRACK_TYPE");
		else{
			Intent intent = getIntent();
			extraType = intent.getStringExtra("TRACK_TYPE");
		}

		courier = CourierUtils.getCourierByCode(extraType);
		mTxtService.setText(courier.getName());
		// Color.parseColor throws IllegalArgumentException if the courier's color strings are not
		// valid color text.
		mTxtService.setTextColor(Color.parseColor(courier.getTextColor()));
		mTxtService.setBackgroundColor(Color.parseColor(courier.getBgColor()));

		changeColor(Color.parseColor(courier.getBgColor()), courier.getTextColor());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("TRACK_TYPE", extraType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume(){
		super.onResume();

		// Prepare history data
		prepareHistoryList();

		// The first resume attaches the adapter and click listener; later resumes only notify,
		// because prepareHistoryList has already refilled the shared list.
		if(mListView.getAdapter()==null){
			// Add our adapter to the history list
			mListAdapter = new HistoryResultListAdapter(mActivity, R.layout.history_result_list, resultList);
			mListView.setAdapter(mListAdapter);
			
			// Add tracking result listener.
			mListView.setOnItemClickListener(resultItemListener);
		}
		else{
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	private void prepareHistoryList(){
		if(resultList==null)
			resultList = new ArrayList<TrackingHistory>();
		else
			resultList.clear();

		resultList.addAll(DatabaseUtil.getHistoryList(courier.getCode()));
		for(TrackingHistory tracking:resultList){
			// Runs one lookup per entry, keyed by both code and type, so a list of ten entries
			// makes ten extra queries.
			tracking.setLatestResult(DatabaseUtil.getLatestTrackingResult(tracking.getCode(), tracking.getType()));
		}
	}

	/*************************************************************************
	 * 
	 * MENU-RELATED METHODS
	 * 
	 *************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		//menu items for sharing and deleting
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		//Get what action item is perform
		switch (item.getItemId()) {	
		case R.id.action_share:
			shareHistory();
			break;
		case R.id.action_discard:
			deleteHistory();
			break;
		default:
			break;
		}
		return true;

	}

	private void shareHistory(){
		boolean hasSelect = false;
		List<String> trackingCodes = new ArrayList<String>();
		Iterator<TrackingHistory> itr = resultList.iterator();
		while(itr.hasNext()){
			TrackingHistory tracking = itr.next();
			if(tracking.isSelected()){
				trackingCodes.add(tracking.getCode());
				hasSelect = true;
			}
		}

		// hasSelect is true exactly when trackingCodes is non-empty; with nothing selected, only a
		// toast is shown.
		if(hasSelect)
			TrackingUtil.shareTrackingCodes(mActivity, trackingCodes, courier.getName());
		else
			Toast.makeText(getApplicationContext(), R.string.msg_no_tracking_number_selected, Toast.LENGTH_SHORT).show();
	}

	/** Listener for delete menu item.*/
	public void deleteHistory(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("Delete the selected items?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				int count = 0;
				// Iterator.remove drops entries while looping without a
				// ConcurrentModificationException. Each selected entry is removed from the
				// database first and then from the shared list, so notifyDataSetChanged shows the
				// result.
				Iterator<TrackingHistory> itr = resultList.iterator();
				while(itr.hasNext()){
					TrackingHistory tracking = itr.next();
					if(tracking.isSelected()){
						DatabaseUtil.deleteTrackingHistoryAndResult(tracking.get_id(), tracking.getCode(), tracking.getType());
						itr.remove();
						count++;
					}
				}

				mListAdapter.notifyDataSetChanged();

				// The count reports what was removed, for example "0 item(s) deleted" when nothing
				// was selected.
				Toast.makeText(mActivity, count+ " item(s) deleted", Toast.LENGTH_SHORT).show();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// will not receive the flag.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("reloadWatchlist",true);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	/** Listener for tracking result onclick event.*/
	private AdapterView.OnItemClickListener resultItemListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			Intent mIntent = new Intent(mActivity, TrackTraceActivity.class); 
			TrackingHistory tracking = mListAdapter.getItem(position);
			mIntent.putExtra("TRACK_CODE", tracking.getCode());
			mIntent.putExtra("TRACK_TYPE", tracking.getType());
			// On returning from TrackTraceActivity, onResume reloads the list, so changes made
			// there appear here.
			startActivityForResult(mIntent, 1);
		}
	};


	// Updates the action bar background below API 17
	@SuppressLint("NewApi")
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			// Below API 17, this re-sets the background on every invalidation so each transition
			// frame is drawn.
			getSupportActionBar().setBackgroundDrawable(who);
		}
		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			// The when argument is an uptime-millis time from the Drawable.Callback contract,
			// which postAtTime takes directly.
			handler.postAtTime(what, when);
		}
		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			handler.removeCallbacks(what);
		}
	};

	@SuppressLint("NewApi")
	private void changeColor(int bgColor, String textColor){
		Drawable colorDrawable = new ColorDrawable(bgColor);
		Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
		LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });

		// Both layers are the same drawable, so the 200 ms transition ends on the same look it
		// starts with.
		TransitionDrawable td = new TransitionDrawable(new Drawable[] { ld, ld });

		// Below API 17 the action bar background is set through the drawable callback
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			td.setCallback(drawableCallback);
		} else {
			getSupportActionBar().setBackgroundDrawable(td);
		}		    	

		td.startTransition(200);

		// The courier's text color string goes straight into the font tag's color attribute.
		getSupportActionBar().setTitle(Html.fromHtml("<font color=\""+ textColor +"\">" + getString(R.string.app_name) + "</font>"));
		// The title display is switched off and back on after the new title is set, and ends
		// enabled.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
	}
}
