/*
 * Tests LoadingScreen, which reads the settings from the stub server before opening the grid. Each
 * test starts a stub server and zeroes the two settings timestamps so the screen fetches again.
 * The screen either starts IconGridCorona or finishes, and the load() method waits for either
 * outcome. The cases covered are a fresh read, a restart with only saved categories, a silent
 * server that times out, offline start-up, too old an app version, and settings read recently
 * enough to skip the fetch.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;

import genie.stubserver.GenieServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start-up and settings. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
	Application app;
	GenieServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A stub server per test; tearDown stops it.
		server = Start.startServer();
		// Zero times make the screen ask for settings instead of going straight to the grid.
		genieApplication.mTimeSettingsReadSuccessfully = 0;
		genieApplication.mLastTimeCalledGetSettings = 0;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private LoadingScreen load() throws Exception {
		final LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		// Waits for either outcome: a started activity or a finishing screen.
		Start.waitFor(() -> screen.isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
		return screen;
	}

	private void assertGridStarted() {
		// Also consumes the started intent, so a later check sees only newer starts.
		assertEquals(IconGridCorona.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsAreReadSavedAndTheGridOpens() throws Exception {
		load();
		assertGridStarted();
		assertEquals("com.brivolix.launcher.allthemes_sub", genieApplication.mSKU_forAllThemesSubcription);
		assertEquals("Welcome to Genie", genieApplication.mDialogTitle);
		assertTrue(genieApplication.mSeparateTopAppsAndGames);
		assertEquals(4, genieApplication.mThresholdForShowingThemeEncouragement);
		// The categories are saved in the "genie" shared preferences, which the restart test
		// relies on.
		assertTrue(app.getSharedPreferences("genie", Context.MODE_PRIVATE).getString("categories", "").contains("\"Arcade\""));
	}

	@Test
	public void afterARestartWithTheServerStoppedTheSavedCategoriesLeadOnToTheGrid() throws Exception {
		load();
		// Discards the grid start from the first load.
		shadowOf(app).getNextStartedActivity();
		server.stop();
		// Clears the settings held in memory, as a new process would have none.
		genieApplication.mGenieCategoriesJSONText = null;
		genieApplication.mBonfireCategoryGroupingsJSONText = null;
		genieApplication.mTimeSettingsReadSuccessfully = 0;
		genieApplication.mLastTimeCalledGetSettings = 0;
		app.onCreate(); // a new process reads what lasts between runs
		// Points back at the stopped server, so the settings call fails to connect.
		genieApplication.URL_PREFIX = server.getControllerUrl();
		// The groupings come back from storage alone.
		assertNotNull(genieApplication.mBonfireCategoryGroupingsJSONText);
		load();
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		assertGridStarted();
	}

	@Test
	public void aTimedOutSettingsCallSaysSoThenOpensTheGridFromSavedCategoriesOrFinishes() throws Exception {
		load();
		shadowOf(app).getNextStartedActivity();
		// Port 0 lets the system pick a free port.
		try (ServerSocket silent = new ServerSocket(0)) { // accepts, never answers
			genieApplication.URL_PREFIX = "http://127.0.0.1:" + silent.getLocalPort() + "/genie/Ctrl";
			// The accept times out after 10 s, so the test cannot hang if no request comes.
			silent.setSoTimeout(10000);
			// The looper is advanced 3500 ms. With categories saved, the timeout leads on to the
			// grid.
			timeOut(silent, 3500);
			assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
			assertGridStarted();

			genieApplication.mGenieCategoriesJSONText = null;
			// With no categories, the looper is advanced 25000 ms, and the screen finishes without
			// starting anything.
			LoadingScreen screen = timeOut(silent, 25000);
			assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
			assertTrue(screen.isFinishing());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	/** A start whose settings call is taken and left unanswered until its timeout has passed. */
	private LoadingScreen timeOut(ServerSocket silent, long timeout) throws Exception {
		// The chained assignment zeroes both times, so this start fetches settings again.
		genieApplication.mTimeSettingsReadSuccessfully = genieApplication.mLastTimeCalledGetSettings = 0;
		LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		// The connection stays open, unanswered, while the looper clock moves on; it closes only
		// after the timeout has run.
		try (Socket request = silent.accept()) { // the request set its timeout before it connected
			// idleFor advances the main looper's clock, so delayed timeout callbacks run without
			// real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout));
		}
		return screen;
	}

	@Test
	public void offlineWithoutSavedCategoriesFinishes() throws Exception {
		server.stop();
		genieApplication.mGenieCategoriesJSONText = null;
		LoadingScreen screen = load();
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anAppBelowTheServersMinimumVersionIsToldAndFinishes() throws Exception {
		// Version 150 is below the minimum the stub server gives.
		genieApplication.mAppVersion = 150;
		LoadingScreen screen = load();
		assertEquals("Update needed: This version of Genie is too old. Please update it.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void freshSettingsGoStraightToTheGrid() throws Exception {
		// Settings read 71 hours ago still count as fresh: no request thread is started, and the
		// grid opens at once.
		genieApplication.mTimeSettingsReadSuccessfully = System.currentTimeMillis() - 71 * 3600000L;
		Robolectric.buildActivity(LoadingScreen.class).setup();
		assertTrue(HTTPRequestThread.getActiveThreads().isEmpty());
		assertGridStarted();
	}
}
