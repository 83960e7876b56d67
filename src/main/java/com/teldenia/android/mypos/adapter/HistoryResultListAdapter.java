/*
 * Builds checkable rows for TrackingHistory entries that show the code, name, latest status,
 * status date and time, and last retrieval time. Each checkbox writes its state back into its
 * entry's selected flag. The row header and text are colored by the courier looked up from the
 * entry's type. Row views are recycled through a Holder stored in the view tag.
 */
package com.teldenia.android.mypos.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.entity.TrackingHistory;

import java.util.List;

public class HistoryResultListAdapter extends ArrayAdapter<TrackingHistory>
{
	private Activity mContext;
	private int mResourceId;
	
	public HistoryResultListAdapter (Activity context, int resource, List<TrackingHistory> objects) 
	{
		super (context, resource, objects);
		mContext = context;
		mResourceId = resource;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = mContext.getLayoutInflater();
		final Holder holder;
		
		if (convertView == null) 
		{			
			convertView = inflater.inflate(mResourceId, parent, false);			
			holder = new Holder();
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.child_list_checkbox);
			holder.code = (TextView) convertView.findViewById(R.id.txt_tracking_hist_code);
			holder.name = (TextView) convertView.findViewById(R.id.txt_tracking_hist_name);
			holder.status = (TextView) convertView.findViewById(R.id.txt_tracking_hist_status);
			holder.lastUpdate = (TextView) convertView.findViewById(R.id.txt_tracking_hist_lastUpdate);
			holder.date = (TextView) convertView.findViewById(R.id.txt_tracking_hist_date);	
			holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.layout_history_header);
						
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
			holder.checkbox.setOnCheckedChangeListener(null);
		}
		
		final TrackingHistory trackingHistory = getItem(position);
		
		holder.code.setText(trackingHistory.getCode());
		// A null name is shown as the label_empty string instead of blank text.
		holder.name.setText(trackingHistory.getName()==null? mContext.getString(R.string.label_empty): trackingHistory.getName());
		holder.checkbox.setChecked(trackingHistory.isSelected());
		// An entry with no latest result gets blank date and last-update fields plus a hint to tap
		// for information. Every field is reset because recycled rows still hold the previous
		// entry's text.
		if (trackingHistory.getLatestResult() == null)
		{
			holder.date.setText("");
			holder.status.setText(mContext.getString(R.string.hint_click_to_retrieve_info));
			holder.lastUpdate.setText("");
		}
		else
		{
			// The status date and time are joined with a single space into one line.
			holder.date.setText(trackingHistory.getLatestResult().getStatusDate() + " " +
					trackingHistory.getLatestResult().getStatusTime());
			holder.status.setText(trackingHistory.getLatestResult().getStatus());	
			// The entry's own date fills the placeholder in the label_watchlist_last_retrieval
			// format string.
			holder.lastUpdate.setText(mContext.getString(R.string.label_watchlist_last_retrieval, trackingHistory.getDate()));	
		}
				
		// A new listener is attached on each bind and captures this row's trackingHistory, so a
		// tap updates the entry currently shown.
		holder.checkbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				trackingHistory.setSelected(isChecked);
			}
		});
		
		// The type code picks the courier whose text color tints the date and code and whose
		// background color fills the header. Color.parseColor throws if either string is invalid.
		Courier courier = CourierUtils.getCourierByCode(trackingHistory.getType());		
		holder.date.setTextColor(Color.parseColor(courier.getTextColor()));	
		holder.code.setTextColor(Color.parseColor(courier.getTextColor()));	
		holder.headerLayout.setBackgroundColor(Color.parseColor(courier.getBgColor()));
		
		return convertView;
	}
	
	/**
	 * Holds the row's child views, found once when the row is inflated and read back from the view
	 * tag on reuse.
	 */
	static class Holder
	{
		CheckBox checkbox;
		TextView date;
		TextView code;
		TextView name;
		TextView status;
		TextView lastUpdate;
		RelativeLayout headerLayout;
	}
}
