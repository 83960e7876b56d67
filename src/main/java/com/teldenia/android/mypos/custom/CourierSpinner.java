/*
 * A plain Spinner subclass. Layout inflation calls the (Context, AttributeSet) constructor, so
 * that constructor must stay for XML to inflate this view.
 */
package com.teldenia.android.mypos.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The courier spinner in tracking_fragment.
 */
public class CourierSpinner extends Spinner {

	public CourierSpinner(Context context) {
		super(context);
	}

	public CourierSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
