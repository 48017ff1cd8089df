package com.brivolix.app_genie.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;
import com.brivolix.app_genie.util.GenieUtils;

import genie.stubserver.GenieServer;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app as the start run leaves it: settings read, the grid open, the installed apps prepared. */
final class PreparedGrid {
	final Application app = RuntimeEnvironment.getApplication();
	final GenieServer server;
	final IconGridCorona grid;

	PreparedGrid() throws Exception {
		// what earlier tests in this JVM left in the app's static state
		genieApplication.mTimeSettingsReadSuccessfully = genieApplication.mLastTimeCalledGetSettings = 0;
		genieApplication.mLastTimeFinishedGettingTopApps = genieApplication.mLastTimeFinishedGettingPromotedApps = 0;
		genieApplication.mTimeNativeAdsLoadedSuccessfully = genieApplication.mTimeNativeAdsTriedToLoad = 0;
		GenieUtils.mNumFailedIconFetches.clear();
		server = Start.startServer();
		Start.installPhoneApps(app);
		Robolectric.buildActivity(LoadingScreen.class).setup();
		grid = Start.buildGrid(app);
		prepare();
	}

	/** The grid's prepare command, forced, once earlier work has ended, and a wait until its lists have come back. */
	void prepare() throws Exception {
		settle();
		final long start = System.currentTimeMillis();
		send("prepare", "force", "true");
		Start.waitFor(() -> genieApplication.mLastTimeFinishedPreparingInstalledApps >= start);
		settle();
	}

	/** Waits until no prepare or request is going, twice, since the promoted apps are asked for just after a prepare. */
	static void settle() throws Exception {
		Callable<Boolean> idle = () -> !genieApplication.mCurrentlyPreparingApps && !genieApplication.mCurrentlyGettingPromotedApps
				&& !genieApplication.mCurrentlyGettingTopApps && !genieApplication.mCurrentlyProcessingSimilarApps
				&& HTTPRequestThread.getActiveThreads().isEmpty();
		Start.waitFor(idle);
		Thread.sleep(300);
		Start.waitFor(idle);
	}

	void send(String command, Object... keysAndValues) {
		Hashtable<Object, Object> event = Start.command(command, keysAndValues);
		grid.mCoronaUtils.onReceivedCoronaEvent(grid.mMainView, event);
	}

	/** The payload of the last event whose payload holds the key, e.g. "Favorites" or "Top Apps". */
	static JSONObject last(String key) throws Exception {
		List<String> events = Start.coronaEvents();
		for (int i = events.size() - 1; i >= 0; i--) {
			String event = events.get(i);
			int brace = event.indexOf('{');
			if (brace > 0 && event.contains("\"" + key + "\"")) {
				JSONObject payload = new JSONObject(event.substring(brace));
				if (payload.has(key)) return payload; // not a field of one app
			}
		}
		return null;
	}

	/** The package names of one list of an event's payload, in order. */
	static String names(String key) throws Exception {
		StringBuilder names = new StringBuilder();
		JSONObject payload = last(key);
		for (int i = 0; payload != null && i < payload.getJSONArray(key).length(); i++)
			names.append(i > 0 ? "," : "").append(payload.getJSONArray(key).getJSONObject(i).getString("PackageName"));
		return names.toString();
	}
}
