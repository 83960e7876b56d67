/*
 * Stand-in for the ad service's banner view (Google Mobile Ads). Ads are an outside service that is not
 * rebuilt here: this view only shows a plain placeholder where the banner would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
	}

	public void pause() {
		// the placeholder has no ad refresh to pause
	}

	public void resume() {
		// nor to resume
	}

	public void destroy() {
		setText("");
	}
}
