/*
 * Tests grid commands by sending them as Corona events through PreparedGrid. Each test checks an
 * effect: the activity intents started, the GenieApp records, the shadow vibrator, or log lines
 * from the analytics services. Before each test, the setUp method names com.example.cavequest as a
 * native ad through a system property, builds a prepared phone, and discards the activities
 * started so far. After each test, the property is cleared and the stub server is stopped.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** App commands from the grid. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	/**
	 * A fresh prepared phone for each test, with its own stub server.
	 */
	PreparedGrid phone;

	@Before
	public void setUp() throws Exception {
		// Makes the native ads offer com.example.cavequest, the package the store test expects to
		// handle as an ad.
		System.setProperty("startapp.nativeAds", "com.example.cavequest");
		phone = new PreparedGrid();
		// Drains the activities started during setup, such as the grid, so started() sees only
		// those started by a test's commands.
		while (shadowOf(phone.app).getNextStartedActivity() != null) { }
	}

	@After
	public void tearDown() {
		System.clearProperty("startapp.nativeAds");
		phone.server.stop();
	}

	private Intent started() {
		// Runs the tasks posted to the main looper first, so that starts the commands posted are
		// already recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(phone.app).getNextStartedActivity();
	}

	@Test
	public void launchUninstallStoreShareAndHomeStartWhatTheyName() {
		phone.send("launch", "packageName", "com.example.notes");
		assertEquals("com.example.notes", started().getComponent().getPackageName());
		// Launching through the grid also counts the launch in the app's record.
		assertEquals(1, GenieApp.GetGenieApp("com.example.notes").mLaunchCount);
		// "__phone__" is a pseudo package, and launching it opens the dialer.
		phone.send("launch", "packageName", "__phone__");
		assertEquals(Intent.ACTION_DIAL, started().getAction());
		phone.send("uninstall", "packageName", "com.example.weather");
		Intent uninstall = started();
		// E.g. "android.intent.action.DELETE package:com.example.weather": the action and the
		// package URI in one string.
		assertEquals(Intent.ACTION_DELETE + " package:com.example.weather", uninstall.getAction() + " " + uninstall.getDataString());

		phone.send("playstore", "packageName", "com.example.photofix"); // promoted: its click URL
		assertEquals("market://details?id=com.example.photofix&referrer=genie", started().getDataString());
		phone.send("playstore", "packageName", "com.example.cavequest"); // a native ad: the ad's click
		assertEquals("market://details?id=com.example.cavequest", started().getDataString());
		assertTrue(ShadowLog.getLogsForTag("StartApp").stream().anyMatch(l -> l.msg.equals("click com.example.cavequest")));
		// An app that is neither promoted nor an ad gets the plain store page with no referrer.
		phone.send("playstore", "packageName", "com.example.notes");
		assertEquals("market://details?id=com.example.notes", started().getDataString());

		phone.send("share", "chooserPrompt", "Share Genie", "subject", "Try Genie", "body", "It sorts apps");
		// Share opens a chooser; the intent that actually shares is wrapped inside it under
		// EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("It sorts apps", share.getStringExtra(Intent.EXTRA_TEXT));
		phone.send("home");
		assertEquals(Settings.ACTION_HOME_SETTINGS, started().getAction());
	}

	@Test
	public void favouritesAndHidingChangeTheTabsAfterTheForcedPrepare() throws Exception {
		phone.send("addtofavorites", "packageName", "com.example.notes");
		// The empty entry between the two commas adds no favourite.
		phone.send("addtofavorites_bulk", "list", "com.example.weather,,com.android.camera");
		phone.send("hide", "packageName", "com.example.skyhopper");
		phone.prepare();
		// The hiding and the favourites show in the tabs only after this forced prepare.
		assertEquals("com.android.camera,__phone__,com.example.notes,com.example.weather", PreparedGrid.names("Favorites"));
		// A hidden app has visibility status 1.
		assertEquals(1, GenieApp.GetGenieApp("com.example.skyhopper").mVisibilityStatus);

		phone.send("removefromfavorites", "packageName", "com.example.notes");
		phone.send("unhide", "packageName", "com.example.skyhopper");
		// Removing a favourite leaves the app with status 0, the same as an unhidden app.
		assertEquals(0, GenieApp.GetGenieApp("com.example.notes").mVisibilityStatus);
		assertEquals(0, GenieApp.GetGenieApp("com.example.skyhopper").mVisibilityStatus);
	}

	@Test
	public void vibrationAndAnalyticsGoToTheDeviceAndTheServices() {
		phone.send("vibrate", "time", 50.0);
		assertEquals(50, shadowOf(genieApplication.mVibrator).getMilliseconds());
		phone.send("vibrate", "time", 20.0); // short ones are haptic feedback instead
		// The 20 ms request leaves the last recorded vibration at 50 ms.
		assertEquals(50, shadowOf(genieApplication.mVibrator).getMilliseconds());

		phone.send("analytics_pageview", "pageName", "Settings");
		phone.send("analytics_event", "category", "Theme", "action", "Applied", "label", "neon");
		phone.send("appsflyer_event", "eventname", "OpenedThemes");
		// A page view is logged as a Flurry "View" event with a null parameter map.
		assertTrue(ShadowLog.getLogsForTag("Flurry").stream().anyMatch(l -> l.msg.equals("event View Settings null")));
		assertTrue(ShadowLog.getLogsForTag("Flurry").stream().anyMatch(l -> l.msg.startsWith("event Theme") && l.msg.contains("action=Applied")));
		// The expected message ends in a space after the event name.
		assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.equals("event OpenedThemes ")));
	}
}
