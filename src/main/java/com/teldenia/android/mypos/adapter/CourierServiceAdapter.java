/*
 * Supplies spinner views for a list of CourierSpinnerBean items, using one layout for the closed
 * spinner and another for dropdown rows. Both views show the bean's service description, or a
 * localized "please select" label when the bean is not selectable.
 */
package com.teldenia.android.mypos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.CourierSpinnerBean;

import java.util.List;

public class CourierServiceAdapter extends ArrayAdapter<CourierSpinnerBean> {

    private Context mContext;
    private int mResource, mResourceLabel;

    /**
     * resource is inflated by getView and textViewResourceId by getDropDownView. Both inflated
     * roots are cast straight to TextView, so each layout's root must be a TextView.
     */
    public CourierServiceAdapter(Context context, int resource, int textViewResourceId, List<CourierSpinnerBean> objects) {
        super(context, resource, textViewResourceId, objects);
        mContext = context;
        mResource = resource;
        mResourceLabel = textViewResourceId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // A recycled dropdown row is reused as it is, and only its text is reset below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceLabel, parent, false);
        }

        TextView spinnerLabel = (TextView)convertView;
        CourierSpinnerBean bean = getItem(position);
        // Items that are not selectable show the placeholder string instead of a service
        // description, so getService() is only read for selectable beans.
        if (bean.isSelectable()) {
            spinnerLabel.setText(bean.getService().getDesc());
        } else {
            spinnerLabel.setText(mContext.getString(R.string.label_please_select));
        }

        return spinnerLabel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This mirrors getDropDownView but inflates mResource, the layout shown while the spinner
        // is closed.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResource, parent, false);
        }

        TextView spinnerValue = (TextView)convertView;
        CourierSpinnerBean bean = getItem(position);
        if (bean.isSelectable()) {
            spinnerValue.setText(bean.getService().getDesc());
        } else {
            spinnerValue.setText(mContext.getString(R.string.label_please_select));
        }

        return spinnerValue;
    }
}
