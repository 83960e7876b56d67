/*
 * Stand-in for the ad service's request (Google Mobile Ads): built and handed to AdView.loadAd, which shows a
 * placeholder; no ad service is reached.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
