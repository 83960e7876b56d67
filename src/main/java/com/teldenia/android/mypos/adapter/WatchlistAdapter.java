/*
 * Lists saved Watchlist entries inside MainActivity. Each row shows the name or code, a courier
 * label coloured from CourierUtils, the latest status date, the status text and the last retrieval
 * time. Rows reuse views through a ViewHolder stored as the tag. The delete icon asks for
 * confirmation, then removes the entry from the database and from this adapter. After that it asks
 * WatchlistFragment to show or hide its empty message.
 */
package com.teldenia.android.mypos.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.fragment.WatchlistFragment;
import com.teldenia.android.mypos.utils.DateUtil;

import java.text.ParseException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WatchlistAdapter extends ArrayAdapter<Watchlist> {

	private MainActivity mActivity;
	private WatchlistFragment wf;
	private int mResourceId = 0;
	/**
	 * The same list handed to the ArrayAdapter superclass, so getView reads the items that
	 * remove() takes out.
	 */
	private List<Watchlist> watchLists;

	public WatchlistAdapter(WatchlistFragment wf, Context context, int resource, List<Watchlist> objects) {
		super(context, resource, objects);
		this.wf = wf;
		// The context must be a MainActivity; any other Context makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity) context;
		mResourceId = resource;
		watchLists = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(mResourceId, parent, false);
			
			holder = new ViewHolder();
			holder.name_code = (TextView) convertView.findViewById(R.id.txt_watchlist_name_code);
			holder.courier = (TextView) convertView.findViewById(R.id.txt_watchlist_courier);
			holder.date = (TextView) convertView.findViewById(R.id.txt_watchlist_status_date);
			holder.result = (TextView) convertView.findViewById(R.id.txt_watchlist_result);
			holder.last_retrieval = (TextView) convertView.findViewById(R.id.txt_watchlist_last_retrieval);
			holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.layout_watchlist_header);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Watchlist watchList = watchLists.get(position);
		Courier courier = CourierUtils.getCourierByCode(watchList.getService());
		// A null name falls back to the tracking code.
		holder.name_code.setText(watchList.getName() == null ? watchList.getCode() : watchList.getName());
		holder.courier.setText(CourierUtils.getCourierByCode(watchList.getService()).getName());

		// A date-only value is shown when no status time is stored; otherwise the full datetime is
		// shown. On a ParseException the date is left blank, so a recycled row shows no other
		// item's date.
		try {
			// If no status time is stored, only the date is formatted; otherwise the full datetime
			// is. If parsing fails, the field is set blank, so a recycled row never keeps another
			// item's date.
			if(StringUtils.isEmpty(watchList.getStatusTime())) {
				holder.date.setText(DateUtil.formatTrackingItemDate(watchList.getStatusDate()));		
			} else {
				holder.date.setText(DateUtil.formatTrackingItemDatetime(watchList.getStatusDatetime()));				
			}
		} catch (ParseException e) {
			e.printStackTrace();
			holder.date.setText("");
		}

		holder.result.setText(watchList.getStatus());
		holder.last_retrieval.setText(mActivity.getString(R.string.label_watchlist_last_retrieval, watchList.getLastCheckedOn()));
		// Colours come from the courier matching the stored service; Color.parseColor throws
		// IllegalArgumentException on unparseable colour strings.
		holder.courier.setTextColor(Color.parseColor(courier.getTextColor()));
		holder.courier.setBackgroundColor(Color.parseColor(courier.getBgColor()));
		
		// Looked up on each bind rather than cached in the holder. The listener is replaced every
		// time so that it captures this row's position.
		ImageView btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete_watchlist);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getString(R.string.msg_delete_watchlist));
				builder.setCancelable(false);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The item is fetched when Yes is pressed, using the position captured
						// when the row was bound.
						Watchlist selectedWatchlist = getItem(position);
						// The database row is deleted by id before the item leaves the adapter.
						// showOrHideEmptyMsg runs after the list shrinks, so removing the last
						// entry shows the empty message.
						DatabaseUtil.deleteWatchlistById(selectedWatchlist.getId());
						
						remove(selectedWatchlist);
						notifyDataSetChanged();
						
						wf.showOrHideEmptyMsg();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		
		return convertView;
	}

	static class ViewHolder {
		TextView name_code;
		TextView courier;
		TextView date;
		TextView result;
		TextView last_retrieval;
		RelativeLayout headerLayout;
	}
}
