/*
 * Tests the prepare work that sorts installed apps into tabs, reading each list from the last
 * event sent to Corona. PreparedGrid supplies a phone after start-up and one forced prepare, with
 * com.example.cavequest set as a native ad. The tests cover the tab contents, the top lists, the
 * Genie tab's recommendations, icon fetching, and package broadcasts. Later prepares are forced
 * through prepare(), and asynchronous results are awaited with Start.waitFor.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ansca.corona.CoronaEnvironment;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.util.GenieUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prepare, top lists, recommendations, icons and package changes. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
	PreparedGrid phone;

	@Before
	public void setUp() throws Exception {
		// Makes com.example.cavequest the native ad that shows in Games and in the
		// recommendations.
		System.setProperty("startapp.nativeAds", "com.example.cavequest");
		phone = new PreparedGrid();
	}

	@After
	public void tearDown() {
		System.clearProperty("startapp.nativeAds");
		phone.server.stop();
	}

	@Test
	public void installedAppsAreSortedIntoTheirTabsAndUnknownOnesSentForRescrape() throws Exception {
		// Before any favourites are added, only the phone pseudo-app is in Favorites.
		assertEquals("__phone__", PreparedGrid.names("Favorites"));
		// a native ad and the promoted app follow the installed games and apps
		assertEquals("com.example.skyhopper,com.example.cavequest", PreparedGrid.names("Games"));
		assertEquals("com.android.browser,com.android.camera,com.example.notes,com.example.weather,com.example.photofix", PreparedGrid.names("Apps"));
		assertEquals("com.android.browser,com.android.camera,com.android.contacts,__phone__", PreparedGrid.names("System"));
		assertEquals("com.android.browser,com.android.camera,com.android.contacts", PreparedGrid.names("FavoritesCandidates"));
		assertEquals("Productivity", GenieApp.GetGenieApp("com.example.notes").mCategory);
		assertTrue(genieApplication.mReportedToGenie);

		Start.install(phone.app, "com.example.mystery", "Mystery", 0);
		// The first prepare reports the new app; the stub server has no data for it.
		phone.prepare(); // the server does not know it
		ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The stub server runs in this JVM and prints to System.out, so its log is captured here.
		// The finally block restores the stream even if the prepare throws.
		System.setOut(new PrintStream(serverLog, true));
		try {
			phone.prepare();
		} finally {
			System.setOut(out);
		}
		assertTrue(serverLog.toString().contains("rescrape (404): com.example.mystery"));
	}

	@Test
	public void topListsComeFromTheServerMostInstalledFirstWithTopThemesAsMoreThemes() throws Exception {
		assertEquals("com.android.browser,com.android.camera,com.example.notes,com.example.weather,com.example.todo,"
				+ "com.example.calc,com.example.photofix,com.example.radar", PreparedGrid.names("Top Apps"));
		assertEquals("com.example.blockdrop,com.example.skyhopper,com.example.cavequest", PreparedGrid.names("Top Games"));
		// More Themes arrives by itself after the first prepare, so the test only waits for it.
		Start.waitFor(() -> !PreparedGrid.names("More Themes").isEmpty()); // with no second prepare
		assertEquals("com.example.theme.neon,com.example.theme.wood", PreparedGrid.names("More Themes"));
	}

	@Test
	public void genieTabRecommendsSimilarAppsWithAdsInTheirPlacesUntilOneIsNotWanted() throws Exception {
		phone.prepare(); // the first prepare learnt the installed apps' similar apps
		// the promoted app goes to place 1, ahead of the native ad put there before it
		assertEquals("com.example.todo,com.example.photofix,com.example.cavequest,com.example.calc,com.example.blockdrop,com.example.radar",
				PreparedGrid.names("Genie"));
		phone.send("dontRecommendAgain", "packageName", "com.example.photofix");
		phone.prepare();
		// Once photofix is not wanted, the native ad moves up into place 1.
		assertEquals("com.example.todo,com.example.cavequest,com.example.calc,com.example.blockdrop,com.example.radar",
				PreparedGrid.names("Genie"));
	}

	@Test
	public void iconFetchWritesTheIconAndABrokenIconUrlAsksForARescrape() throws Exception {
		File icon = new File(CoronaEnvironment.getDocumentsDirectory(phone.app), "com.example.todo.png");
		GenieApp todo = GenieApp.GetGenieApp("com.example.todo");
		// Fails if the icon was not written by the earlier prepares.
		assertTrue(icon.delete());
		todo.mCoronaIconCreated = 0;
		// Resetting the created flag and saving it makes iconFetch fetch the icon again instead of
		// skipping it.
		todo.UpdateToDB();
		// The count before the fetch, so the wait below needs a new iconsUpdated event.
		int iconsUpdated = count("iconsUpdated");
		phone.send("iconFetch", "packageName", "com.example.todo");
		Start.waitFor(() -> count("iconsUpdated") > iconsUpdated);
		assertTrue(icon.length() > 0);
		// com.example.radar, whose icon URL is broken, ends with a failure count of 100.
		assertEquals(100, GenieUtils.getNumIconFailures("com.example.radar"));
	}

	@Test
	public void anInstalledAppIsPreparedAndAChangedOneGetsItsLabelAndIconAgain() throws Exception {
		// Kept so the cache entry can be compared by identity after the change.
		Object notesIcon = genieApplication.mIconCache.get("com.example.notes");
		Start.install(phone.app, "com.example.todo", "Todo List", 0);
		long start = System.currentTimeMillis();
		phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.todo")));
		// Waits for a prepare that finished after the broadcast and that already lists the new
		// app.
		Start.waitFor(() -> genieApplication.mLastTimeFinishedPreparingInstalledApps >= start && PreparedGrid.names("Apps").contains("todo"));
		assertEquals("com.android.browser,com.android.camera,com.example.notes,com.example.todo,com.example.weather,com.example.photofix",
				PreparedGrid.names("Apps"));

		// Lets the add's prepare and its follow-up requests end, so the change below starts from
		// an idle state.
		PreparedGrid.settle();
		// Installing the package again with a new label.
		Start.install(phone.app, "com.example.notes", "Notes Pro", 0); // a new label
		phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.notes")));
		Start.waitFor(() -> PreparedGrid.last("Apps").toString().contains("\"Notes Pro\""));
		assertTrue(PreparedGrid.last("Apps").toString().contains("\"Notes Pro\""));
		// The cached icon is replaced by a new object, not reused.
		assertNotSame(notesIcon, genieApplication.mIconCache.get("com.example.notes"));
	}

	/**
	 * Counts events that match exactly, which means events without a payload.
	 */
	private static int count(String event) {
		int n = 0;
		for (String e : Start.coronaEvents()) if (e.equals(event)) n++;
		return n;
	}
}
