package com.teldenia.android.mypos.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title that shows the given layout. The content is set here, so callers can
 * find its views before show().
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int layoutResId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}
}
