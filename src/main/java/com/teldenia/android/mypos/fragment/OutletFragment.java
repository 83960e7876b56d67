/*
 * Lists the couriers from CourierUtils.COURIER and opens the tapped courier's contact URL with an
 * ACTION_VIEW intent. onCreateView stores the host activity and finds the list. onActivityCreated
 * then builds the adapter from that activity, so it relies on onCreateView having run first. A
 * blank URL, or no app able to handle the intent, ends in a toast instead.
 */
package com.teldenia.android.mypos.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.adapter.OutletLinkListAdapter;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;

import org.apache.commons.lang3.StringUtils;

public class OutletFragment extends Fragment {
    private MainActivity mActivity;
    private ListView mListView;
    private OutletLinkListAdapter adapter;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The adapter's item at the tapped position is the Courier whose URL is opened.
            Courier courier = adapter.getItem(position);

            String url = courier.getContactUrl();
            // isBlank treats null, an empty string and whitespace-only text alike, so any of them
            // shows the not-available toast.
            if (StringUtils.isBlank(url)) {
                Toast.makeText(getActivity(), R.string.msg_contact_page_not_available,
                        Toast.LENGTH_SHORT).show();
            } else {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URI. That case is caught here and reported with a toast.
                try {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, R.string.msg_play_store_not_found,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static OutletFragment newInstance(int sectionNumber) {
        return new OutletFragment();
    }

    public OutletFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.outlet_fragment, container,
                false);

        mListView = (ListView) rootView.findViewById(R.id.list_outlet_link);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses mActivity, which is set in onCreateView, and this callback runs after onCreateView,
        // so the adapter gets a non-null context.
        adapter = new OutletLinkListAdapter(mActivity, R.layout.outlet_list,
                CourierUtils.COURIER);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(listener);
    }

}
