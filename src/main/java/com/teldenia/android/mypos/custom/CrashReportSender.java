/*
 * Turns an ACRA crash report into a form POST, sends it through HttpRequestTask and blocks until
 * the reply comes back. Every field becomes one unencrypted parameter, and the request tries https
 * first and may fall back to http. Any failure or non-2xx status is raised as
 * ReportSenderException, so ACRA treats the report as not sent.
 */
package com.teldenia.android.mypos.custom;

import android.content.Context;

import com.teldenia.android.mypos.common.HttpParam;
import com.teldenia.android.mypos.common.HttpRequest;
import com.teldenia.android.mypos.common.HttpResponse;
import com.teldenia.android.mypos.task.HttpRequestTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Posts each report field, named after its ReportField, to the app's server. send() waits for
 * the request, so ACRA only moves on once the report is sent.
 */
public class CrashReportSender implements ReportSender {

	private static final String URL = "tracker.example/crashReport.action";
	/**
	 * Built from the class name, which gives
	 * "com.teldenia.android.mypos.custom.CrashReportSender.SEND_ACTION".
	 */
	private static final String ACTION = CrashReportSender.class.getName().concat(".SEND_ACTION");

	private final Context mContext;

	public CrashReportSender(Context context) {
		mContext = context;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		List<HttpParam> params = new ArrayList<HttpParam>();
		for (Map.Entry<ReportField, String> field : report.entrySet()) {
			params.add(new HttpParam(field.getKey().name(), field.getValue(), false));
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		HttpResponse response;
		try {
			// get() waits for the task's result, so send() returns only once the request has
			// ended. An interruption or a task failure lands in the catch below.
			response = new HttpRequestTask(mContext, ACTION)
					.execute(new HttpRequest(true, URL, "POST", params, headers, true)).get();
		} catch (Exception e) {
			throw new ReportSenderException("Error when sending crash report", e);
		}
		// HttpRequestTask answers failures with its own error codes (998, 999), never null.
		if (response.getStatus() < HttpURLConnection.HTTP_OK
				|| response.getStatus() >= HttpURLConnection.HTTP_MULT_CHOICE) {
			// Only 200 to 299 count as success, so a redirect such as 302, or one of the task's
			// own codes, also fails the send.
			throw new ReportSenderException("Crash report rejected with status " + response.getStatus());
		}
	}
}
