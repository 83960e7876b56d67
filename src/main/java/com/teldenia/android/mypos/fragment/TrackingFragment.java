/*
 * Collects one or more tracking numbers separated by ';', an optional name and a courier from a
 * spinner, then starts TrackTraceActivity with them. The spinner listener records the chosen
 * position, and the Next listener checks the fields before calling initTrackingActivity. The scan
 * button starts a barcode scan, and onActivityResult adds each scanned code to the number field.
 * Position 0 of the spinner is a placeholder, so a real courier must be picked before tracking can
 * start.
 */
package com.teldenia.android.mypos.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.TrackTraceActivity;
import com.teldenia.android.mypos.adapter.CourierServiceAdapter;
import com.teldenia.android.mypos.common.CourierSpinnerBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.custom.CourierSpinner;
import com.teldenia.android.mypos.custom.FragmentIntentIntegrator;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingFragment extends BaseFragment {

	private EditText txtTrackingNo, txtTrackingName;
	private Button btnNext, btnClear;
	private ImageButton btScan;
	private CourierSpinner spinnerCouriers;
    private CourierServiceAdapter serviceAdapter;
	/**
	 * Spinner index of the chosen courier, where 0 means the placeholder and no real courier.
	 */
	private int selectedPosition = 0;

	/**
	 * One builder is shared by every validation message. Each use sets a new message before
	 * creating the dialog, so an old message never shows.
	 */
	private AlertDialog.Builder alertBuilder;

	private Fragment mFragment;

	public static TrackingFragment newInstance(int sectionNumber) {
		return new TrackingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (MainActivity) getActivity();
		// The scan listener is an anonymous class, so it reaches this fragment through the stored
		// reference.
		mFragment = this;
		View rootView = inflater.inflate(R.layout.tracking_fragment, container,
				false);

		txtTrackingNo = (EditText) rootView.findViewById(R.id.txt_tracking_code);
		txtTrackingName = (EditText) rootView
				.findViewById(R.id.txt_tracking_name);

		btnNext = (Button) rootView.findViewById(R.id.btn_couriers_next);
		btnNext.setOnClickListener(onClickListener);
		btnClear = (Button) rootView.findViewById(R.id.btn_couriers_clear);
		btnClear.setOnClickListener(clearClickListener);

		btScan = (ImageButton) rootView.findViewById(R.id.btn_scan);
		btScan.setOnClickListener(scanClickListener);

		spinnerCouriers = (CourierSpinner) rootView
				.findViewById(R.id.spinner_couriers);
		spinnerCouriers.setOnItemSelectedListener(itemSelectedListener);

        // The item list built by prepareSpinnerAdapterItems puts the placeholder at index 0, which
        // matches the selectedPosition > 0 check in the Next listener.
        serviceAdapter = new CourierServiceAdapter(mActivity, R.layout.spinner_courier, R.layout.spinner_courier_label, prepareSpinnerAdapterItems());
		spinnerCouriers.setAdapter(serviceAdapter);
		
		alertBuilder = new AlertDialog.Builder(mActivity);
		alertBuilder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		return rootView;
	}

	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			selectedPosition = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The input loses all whitespace and is upper-cased in an English locale before it is
			// split. For example, " ab 12;cd34 " becomes AB12;CD34, giving two codes.
			if (selectedPosition > 0) {
				String trackingNo = txtTrackingNo.getText().toString()
						.replaceAll("\\s", "").toUpperCase(Locale.ENGLISH);
                String[] trackingNos = trackingNo.split(";");
				// Input made only of separators, such as ";;", is empty once the ';' are removed
				// and counts as missing.
				if (trackingNo.replace(";", "").length() == 0) {

					alertBuilder.setMessage(R.string.msg_tracking_number_required)
							.create().show();
				} else if (!isAllowString(trackingNo)) {
					// Only letters, digits, ';' and '-' are allowed, so AB_12 is rejected.
					alertBuilder.setMessage(
									R.string.msg_tracking_validation_error)
							.create().show();
				}else if (trackingNos.length > 10) {
					alertBuilder.setMessage(R.string.msg_tracking_number_limit_error)
							.create().show();
				} else {
	                initTrackingActivity(trackingNos);
				}
			} else {
				alertBuilder.setMessage(
                        getString(R.string.msg_mandatory_courier)).create().show();
			}
		}
	};

	private View.OnClickListener clearClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			txtTrackingName.setText("");
			txtTrackingNo.setText("");
			// Going back to index 0 returns the spinner to the placeholder, so Next will again ask
			// for a courier.
			spinnerCouriers.setSelection(0);
		}
	};

	private View.OnClickListener scanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            FragmentIntentIntegrator scanIntegrator = new FragmentIntentIntegrator(mFragment);
			scanIntegrator.initiateScan();

		}
	};

    private List<CourierSpinnerBean> prepareSpinnerAdapterItems() {
        List<CourierSpinnerBean> services = new ArrayList<CourierSpinnerBean>();

        // The null courier with false is the placeholder at index 0. Couriers then follow in
        // CourierUtils.COURIER order, so position n maps to courier n-1.
        services.add(new CourierSpinnerBean(null, false));
        for (Courier courier : CourierUtils.COURIER) {
            services.add(new CourierSpinnerBean(courier, true));
        }

        return services;
    }

    private void initTrackingActivity(String[] trackingCodes) {
        Intent mIntent = new Intent(mActivity, TrackTraceActivity.class);
        // The courier code comes from the adapter item at selectedPosition, which the Next
        // listener has already checked is not the placeholder.
        mIntent.putExtra("TRACK_TYPE", serviceAdapter.getItem(selectedPosition).getService().getCode());
        mIntent.putExtra("TRACK_CODE_ARRAY", trackingCodes);
        // An empty name is sent as null rather than as an empty string.
        mIntent.putExtra("TRACK_NAME", txtTrackingName.getText().length() > 0 ? txtTrackingName.getText().toString() : null);
        startActivityForResult(mIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner. Those go to
        // the superclass, so other request codes, such as 1, are handled there.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            if (scanContent != null) {
                // A new scan is joined to existing text with ';', so several scans build the list
                // that the Next button splits.
                if (txtTrackingNo.getText().length() > 0) {
                    txtTrackingNo.append(";" + scanContent);
                } else {
                    txtTrackingNo.setText(scanContent);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

	/**
	 * The pattern matches the whole input. An empty string also matches, but the empty check runs
	 * before this one.
	 */
	private boolean isAllowString(String input) {
		String pattern = "^[a-zA-Z0-9;-]*$";
		return input.matches(pattern);
	}
}
