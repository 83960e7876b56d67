/*
 * Lists Courier objects, one per row, and shows only each courier's description in a single
 * TextView. The TextView is found once per inflated row and cached in a ViewHolder kept in the
 * view tag, so recycled rows skip the lookup.
 */
package com.teldenia.android.mypos.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.courier.Courier;

import java.util.List;

public class OutletLinkListAdapter extends ArrayAdapter<Courier>
{
	private Activity mContext;
	private int mResourceId;
	
	public OutletLinkListAdapter (Activity context, int resource, List<Courier> objects) 
	{
		super (context, resource, objects);
		mContext = context;
		mResourceId = resource;
	}

	static class ViewHolder
	{
		TextView courier;			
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
			holder.courier = (TextView) convertView.findViewById(R.id.outlet_list_text_view);			
						
			convertView.setTag(holder);
		}
		else
		{
			// A recycled row reuses its cached TextView, and its text is overwritten below for the
			// new position.
			holder = (ViewHolder) convertView.getTag();
		}
				
		Courier courier = getItem(position);
		
		holder.courier.setText(courier.getDesc());
		
		return convertView;
	}
}
