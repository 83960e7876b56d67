/*
 * Shows the saved watchlist entries, sorted by a user preference, and opens TrackTraceActivity for
 * the tapped entry. onResume creates the adapter once and calls reloadPage on every later resume.
 * reloadPage clears the adapter, reloads and re-sorts the rows, and switches between the list and
 * the empty message. The adapter must exist before showOrHideEmptyMsg is called.
 */
package com.teldenia.android.mypos.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.TrackTraceActivity;
import com.teldenia.android.mypos.adapter.WatchlistAdapter;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.utils.WatchlistUtil;

import java.util.List;

public class WatchlistFragment extends BaseFragment {
	private Watchlist selectedWatchlist;
	private WatchlistAdapter watchListAdapter;
	private ListView listView;
	private TextView msgView;

	/**
	 * Sends the entry's code and service, together with FRM_WATCHLIST true, so the tracking screen
	 * can tell the request came from the watchlist. The request code is 1.
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedWatchlist = (Watchlist) parent.getItemAtPosition(position);
			Intent mIntent = new Intent(mActivity, TrackTraceActivity.class);
			mIntent.putExtra("TRACK_CODE", selectedWatchlist.getCode());
			mIntent.putExtra("TRACK_TYPE", selectedWatchlist.getService());
			mIntent.putExtra("FRM_WATCHLIST", true);
			startActivityForResult(mIntent, 1);
		}
	};

	public static WatchlistFragment newInstance(int sectionNumber) {
		return new WatchlistFragment();
	}

	public WatchlistFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (MainActivity) getActivity();
		View rootView = inflater.inflate(R.layout.watchlist_fragment,
				container, false);
		listView = (ListView) rootView.findViewById(R.id.watch_list_view);
		msgView = (TextView) rootView.findViewById(R.id.txt_vw_watch_list_empty_msg);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the list is loaded and sorted, then given to a new adapter. Every
		// later resume refreshes through reloadPage instead.
		if (listView.getAdapter() == null) {
			 List<Watchlist> watchlists = DatabaseUtil.getWatchlists();
			 sortWatchlist(watchlists);
			watchListAdapter = new WatchlistAdapter(this, mActivity, R.layout.watchlist_item,
            		watchlists);
			listView.setAdapter(watchListAdapter);
			listView.setOnItemClickListener(listClickListener);
            showOrHideEmptyMsg();
		} else {
			reloadPage();
		}

	}

	/**
	 * Works on the adapter's own contents through clear and add. A null result from the database
	 * leaves the adapter empty, so the empty message is shown.
	 */
	public void reloadPage() {
		if (watchListAdapter != null) {
			watchListAdapter.clear();
			List<Watchlist> watchlists = DatabaseUtil.getWatchlists();
            if (watchlists != null) {
                sortWatchlist(watchlists);
                for (Watchlist wl : watchlists) {
                    watchListAdapter.add(wl);
                }
            }
			watchListAdapter.notifyDataSetChanged();
            showOrHideEmptyMsg();
		}
	}

    /**
     * Needs the adapter to exist, which is why it is only called after the adapter is created or
     * refreshed.
     */
    public void showOrHideEmptyMsg() {
        if (watchListAdapter.isEmpty()) {
            listView.setVisibility(View.GONE);
            msgView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            msgView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true before the adapter exists as well as when it holds no entries.
     */
    public boolean watchlistIsEmpty() {
        return watchListAdapter == null || watchListAdapter.isEmpty();
    }

    /**
     * Sorts the given list in place through WatchlistUtil. The mode comes from the stored string
     * preference, with "2" as the default. A stored value that is not numeric makes
     * Integer.valueOf throw NumberFormatException.
     */
    public void sortWatchlist(List<Watchlist> watchlists) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String option = pref.getString("pref_key_watchlist_sorting", "2");
        WatchlistUtil.sortWatchlist(watchlists, Integer.valueOf(option));
    }
}
