package com.teldenia.android.mypos.custom;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts the scan from a support Fragment, so the result comes back to that fragment's
 * onActivityResult rather than only to its activity's.
 */
public class FragmentIntentIntegrator extends IntentIntegrator {

	private final Fragment fragment;

	public FragmentIntentIntegrator(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	@Override
	protected void startActivityForResult(Intent intent, int code) {
		fragment.startActivityForResult(intent, code);
	}
}
