/*
 * A plain ViewPager subclass. Layout inflation calls the (Context, AttributeSet) constructor, so
 * that constructor must stay for XML to inflate this view.
 */
package com.teldenia.android.mypos.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager in activity_main.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
