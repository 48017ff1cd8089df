/*
 * Pairs a response code with a message text built from IabHelper.getResponseDesc; isSuccess() is
 * true only for code 0.
 */
package com.brivolix.app_genie.iap_utils;

public final class IabResult {
	int mResponse;
	String mMessage;
	
	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message becomes the code's description alone; otherwise the description
		// is appended, as in "failed (response: <desc>)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}
	
	public final int getResponse() { return mResponse; }
	public final boolean isSuccess() { return mResponse == 0; }
	public final String toString() { return "IabResult: " + mMessage; }
}
