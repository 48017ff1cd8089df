// Stand-in for the Flurry analytics SDK (com.flurry.android): it logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("Flurry", "start session " + apiKey);
	}

	public static void setUseHttps(boolean useHttps) {
		Log.i("Flurry", "https " + useHttps);
	}

	public static void onEndSession(Context context) {
		Log.i("Flurry", "end session");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i("Flurry", "event " + eventId + " " + parameters);
	}
}
