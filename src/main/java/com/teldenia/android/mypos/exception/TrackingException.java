/*
 * Checked exception for tracking failures, with the four standard Exception constructors that pass
 * an optional message and cause straight to the superclass.
 */
package com.teldenia.android.mypos.exception;

public class TrackingException extends Exception {
	private static final long serialVersionUID = 1L;

	public TrackingException() {
		super();
	}

	public TrackingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TrackingException(String detailMessage) {
		super(detailMessage);
	}

	public TrackingException(Throwable throwable) {
		super(throwable);
	}
}
