package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.net.HTTPRequestThread;

import genie.stubserver.GenieServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1: start-up and settings. */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
	Application app;
	GenieServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = Start.startServer();
		genieApplication.mTimeSettingsReadSuccessfully = 0;
		genieApplication.mLastTimeCalledGetSettings = 0;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private LoadingScreen load() throws Exception {
		final LoadingScreen screen = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		Start.waitFor(() -> screen.isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
		return screen;
	}

	private void assertGridStarted() {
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
		assertTrue(app.getSharedPreferences("genie", Context.MODE_PRIVATE).getString("categories", "").contains("\"Arcade\""));
	}

	@Test
	public void afterARestartWithTheServerStoppedTheSavedCategoriesLeadOnToTheGrid() throws Exception {
		load();
		shadowOf(app).getNextStartedActivity();
		server.stop();
		genieApplication.mGenieCategoriesJSONText = null;
		genieApplication.mBonfireCategoryGroupingsJSONText = null;
		genieApplication.mTimeSettingsReadSuccessfully = 0;
		genieApplication.mLastTimeCalledGetSettings = 0;
		app.onCreate(); // a new process reads what lasts between runs
		genieApplication.URL_PREFIX = server.getControllerUrl();
		assertNotNull(genieApplication.mBonfireCategoryGroupingsJSONText);
		load();
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
		assertGridStarted();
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
		genieApplication.mAppVersion = 150;
		LoadingScreen screen = load();
		assertEquals("Update needed: This version of Genie is too old. Please update it.", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void freshSettingsGoStraightToTheGrid() throws Exception {
		genieApplication.mTimeSettingsReadSuccessfully = System.currentTimeMillis() - 71 * 3600000L;
		Robolectric.buildActivity(LoadingScreen.class).setup();
		assertTrue(HTTPRequestThread.getActiveThreads().isEmpty());
		assertGridStarted();
	}
}
