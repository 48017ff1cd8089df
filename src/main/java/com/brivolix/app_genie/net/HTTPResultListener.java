/*
 * Callback that HTTPRequestThread's handler calls with the finished request thread, whose reply is
 * cleared right afterwards.
 */
package com.brivolix.app_genie.net;

public interface HTTPResultListener {
	public void onHTTPRequestDone(final HTTPRequestThread h);
}
