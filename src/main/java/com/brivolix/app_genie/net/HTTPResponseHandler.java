package com.brivolix.app_genie.net;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Runs on the looper of the thread that made the call. It holds the request, its listener and the
 * activity weakly, so a pending request does not keep a finished screen alive.
 */
public class HTTPResponseHandler extends Handler {
	final WeakReference<HTTPRequestThread> mHTTPRequestThread;
	final WeakReference<HTTPResultListener> mHTTPResultListener;
	final WeakReference<Activity> mActivity;

	public HTTPResponseHandler(HTTPRequestThread hrt, HTTPResultListener hrl, Activity activity) {
		super();
		mHTTPRequestThread = new WeakReference<HTTPRequestThread>(hrt);
		mHTTPResultListener = new WeakReference<HTTPResultListener>(hrl);
		mActivity = activity == null ? null : new WeakReference<Activity>(activity);
	}
}
