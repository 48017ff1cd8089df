// Stand-in for the AppsFlyer attribution SDK (com.appsflyer): it logs what it is given.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {
	public static void sendTracking(Context context) {
		Log.i("AppsFlyer", "tracking " + context.getPackageName());
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", "event " + eventName + " " + eventValue);
	}
}
