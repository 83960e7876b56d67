/*
 * Shows one list row per courier with its count of stored tracking history entries, and opens
 * HistoryActivity for a courier when it is tapped. onResume rebuilds the data on every resume and
 * creates the adapter only on the first one. Later resumes and reloadPage refill the same
 * historyBeans list in place and notify the adapter.
 */
package com.teldenia.android.mypos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teldenia.android.mypos.HistoryActivity;
import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.adapter.HistoryListAdapter;
import com.teldenia.android.mypos.common.ServiceHistoryBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.entity.TrackingHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class HistoryFragment extends BaseFragment {
    private ListView mListView;
    private HistoryListAdapter mListAdapter;

    private List<ServiceHistoryBean> historyBeans;
    /**
     * Tapping a courier with zero entries only shows a toast. Any other count starts
     * HistoryActivity with that courier's code under TRACK_TYPE and request code 1.
     */
    private AdapterView.OnItemClickListener serviceItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            ServiceHistoryBean bean = mListAdapter.getItem(position);
            if (bean.getCount() == 0) {
                Toast.makeText(mActivity,
                        R.string.msg_courier_history_not_available, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Intent mIntent = new Intent(mActivity, HistoryActivity.class);
                mIntent.putExtra("TRACK_TYPE", bean.getService().getCode());
                startActivityForResult(mIntent, 1);
            }

        }
    };

    /**
     * The position argument is ignored, so every call returns a fresh, unconfigured fragment.
     */
    public static HistoryFragment newInstance(int position) {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.history_fragment, container,
                false);
        mListView = (ListView) rootView.findViewById(R.id.history_list);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareHistoryList();
        // A null adapter means this is the first resume since the view was created. The adapter
        // and the click listener are then attached once, and later resumes only notify.
        if (mListView.getAdapter() == null) {
            mListAdapter = new HistoryListAdapter(mActivity,
                    R.layout.history_service_list, historyBeans);
            mListView.setAdapter(mListAdapter);

            mListView.setOnItemClickListener(serviceItemListener);
        } else {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list is refilled in place rather than replaced, so historyBeans keeps the same list
     * object across reloads.
     */
    private void prepareHistoryList() {
        if (historyBeans == null) {
            historyBeans = new ArrayList<ServiceHistoryBean>();
        } else {
            historyBeans.clear();
        }

        // Keying by courier code sorts the rows by code in ascending order. If two couriers shared
        // a code, only the later one would be kept. For example, codes B then A come out as A, B.
        TreeMap<String, ServiceHistoryBean> historyMap = new TreeMap<String, ServiceHistoryBean>();
        // Iterate for each couriers
        for (Courier courier : CourierUtils.COURIER) {

            // The row count is the size of that courier's stored history list. A courier with no
            // entries gets a count of 0, which the click listener treats as not available.
            List<TrackingHistory> histories = DatabaseUtil
                    .getHistoryList(courier.getCode());
            ServiceHistoryBean historyBean = new ServiceHistoryBean(courier, histories.size());
            historyMap.put(courier.getCode(), historyBean);
        }
        historyBeans.addAll(historyMap.values());

    }

    /**
     * Does nothing until onResume has built the adapter and onCreateView has found the list view.
     */
    public void reloadPage() {
        if (mListAdapter != null && mListView != null) {
            historyBeans.clear();
            prepareHistoryList();
            mListAdapter.notifyDataSetChanged();
        }
    }
}
