/*
 * Renders each ServiceHistoryBean as a row that holds the service description and its count. The
 * count badge is colored with the service's own background and text colors. Rows are recycled
 * through a ViewHolder kept in the view's tag, and updateData replaces the whole contents.
 */
package com.teldenia.android.mypos.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.ServiceHistoryBean;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<ServiceHistoryBean>
{
	private Activity mContext;
	private int mResourceId;
	
	public HistoryListAdapter (Activity context, int resource, List<ServiceHistoryBean> objects) 
	{
		super (context, resource, objects);
		mContext = context;
		mResourceId = resource;
	}

	/**
	 * Caches the two TextViews so that a recycled row skips findViewById, because getView stores
	 * it with setTag when a row is first inflated.
	 */
	static class ViewHolder
	{
		TextView courier;			
		TextView counter;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = mContext.getLayoutInflater();
		
		ViewHolder holder;
		
		if (convertView == null) 
		{			
			convertView = inflater.inflate(mResourceId, parent, false);			
			holder = new ViewHolder();									
			holder.courier = (TextView) convertView.findViewById(R.id.txt_service_name);			
			holder.counter = (TextView) convertView.findViewById(R.id.txt_service_name_child_counter);					
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
				
		ServiceHistoryBean hisotryBean = getItem(position);
		
		holder.courier.setText(hisotryBean.getService().getDesc());
		// The count is converted to a String because passing an int to setText would be read as a
		// string resource id.
		holder.counter.setText(String.valueOf(hisotryBean.getCount()));
		// Color.parseColor throws IllegalArgumentException on a color string it cannot parse, so
		// each service must supply valid colors such as "#FF0000".
		holder.counter.setBackgroundColor(Color.parseColor(hisotryBean.getService().getBgColor()));
		holder.counter.setTextColor(Color.parseColor(hisotryBean.getService().getTextColor()));
				

		return convertView;
	}
	
	public void updateData(List<ServiceHistoryBean> historyBeans)
	{
		// The list is cleared and then rebuilt item by item. ArrayAdapter notifies observers on
		// each change by default, so an empty list leaves the adapter empty.
		clear();
		for (ServiceHistoryBean bean : historyBeans)
		{
			add(bean);
		}
	}
}
