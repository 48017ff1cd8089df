package com.brivolix.app_genie.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.net.HTTPResultListener;

import java.io.DataInputStream;
import java.util.Vector;

/** This class sends the user's installed launchable apps up to the Genie servers.
 */
public final class GenieReporter implements HTTPResultListener {
	
	/**
	 * Does nothing without an activity or without launchable apps. Marks the apps as reported
	 * before the request is sent, so a failed request still counts as reported.
	 */
	public final void reportApps (Activity activity) {
		if (activity == null
				|| GenieUtils.mAppInfosThatAreLaunchable == null
				|| GenieUtils.mAppInfosThatAreLaunchable.size() == 0)
				return;
		
		genieApplication.mContext.MarkReportedToGenie();
		
		String pns = "";
	    
		Vector <ApplicationInfo> apps = GenieUtils.mAppInfosThatAreLaunchable;
		for (int i = 0; i < apps.size(); i++) {
			ApplicationInfo info = apps.get(i);
			String packageName = info.packageName;
			if (pns.length() > 0)
				pns = pns + ",";
			// The package names are comma-joined, for example "com.a,com.b".
			pns = pns + packageName;
		}
		String urlString = genieApplication.URL_PREFIX;
		String body;
		body = "Command=Genie_ReportApps"
			+"&pns="+pns;
		HTTPRequestThread.MakeHTTPCall(this, activity, urlString, body, true,
				false, 60000,
				1L);
	}
	
	public final void onHTTPRequestDone(final HTTPRequestThread httpRequestThread) {
		final DataInputStream in = httpRequestThread.getReturnedData();
		int code = httpRequestThread.getRunningState();
		// No returned data is treated as a failure (kCONNECTION_FAILED)
		if (in == null)
			code = HTTPRequestThread.kCONNECTION_FAILED;
		// Only kOK touches the stream. It reads one byte, and a read error is sent to
		// analytics. Mapping null to kCONNECTION_FAILED keeps this read away from a null stream.
		switch(code) {
		case HTTPRequestThread.kOK:
				try {
					in.readByte();
				} catch (Exception e) {
					genieApplication.AnalyticsSendEvent ("Error", "Genie.onHTTPRequestDone", e.toString(), 0);
				}
			break;
		default:
			break;
		}
	}
	
}
