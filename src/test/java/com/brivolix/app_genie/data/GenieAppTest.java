/*
 * Checks GenieApp rows under Robolectric. Server JSON is parsed, stored, read back and updated,
 * the influence score is compared with expected totals, and isPromotable is tried on stored and
 * unstored apps. The helper stored names an app, sets its install and visibility statuses and
 * inserts it, so the promotable cases are judged on rows that exist in the database.
 */
package com.brivolix.app_genie.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A genie_apps row: the database round trip, the influence score and whether an app may be promoted. */
@RunWith(RobolectricTestRunner.class)
public class GenieAppTest {
	/**
	 * The name matters: the last promotable case shows that an app left without one is judged not
	 * promotable.
	 */
	static GenieApp stored(String packageName, int installStatus, int visibilityStatus) {
		GenieApp ga = new GenieApp(packageName);
		ga.mName = "Name of " + packageName;
		ga.mInstallStatus = installStatus;
		ga.mVisibilityStatus = visibilityStatus;
		ga.InsertIntoDB();
		return ga;
	}

	@Test
	public void serverInfoGoesIntoTheDatabaseAndComesBack() throws Exception {
		GenieApp ga = new GenieApp();
		// The name holds a non-breaking space and the description runs "tap.Free" together. Read
		// back, the name has a plain space and a space follows "tap.", while the full stops in 1.5
		// and example.com get none.
		ga.FillInFromJSONObject(new JSONObject("{\"PackageName\":\"com.example.notes\",\"Status\":0,\"Name\":\"Quick\\u00a0Notes\","
				+ "\"Description\":\"Notes in a tap.Free for 1.5 years at example.com\",\"Category\":\"Productivity\",\"Rating\":5,\"SimilarApps\":\"a,b\"}"));
		ga.mInstallStatus = 0;
		assertTrue(ga.InsertIntoDB() > 0);
		stored("com.example.gone", 2, 0);

		GenieApp back = GenieApp.GetGenieApp("com.example.notes");
		assertEquals("Quick Notes", back.mName);
		assertEquals("Notes in a tap. Free for 1.5 years at example.com", back.mDescription);
		// Category, rating, similar-app list and scrape status are checked together as one joined
		// string.
		assertEquals("Productivity 5 a,b 0", back.mCategory + " " + back.mRating + " " + back.mSimilarApps + " " + back.mScrapeStatus);

		// Both changes go through UpdateToDB, and the listing below shows the new visibility 2 on
		// the stored row.
		back.mLaunchCount = 3;
		back.mVisibilityStatus = 2;
		assertTrue(back.UpdateToDB());
		assertEquals(3, GenieApp.GetGenieApp("com.example.notes").mLaunchCount);
		// Of the two rows, only this one, with install status 0, is listed; the row stored with
		// status 2 is not.
		assertEquals(1, GenieApp.GetGenieAppsByInstallStatus().size());
		assertEquals(2, GenieApp.GetGenieAppsByInstallStatus().get(0).mVisibilityStatus);
		// UpdateToDB on a package with no row returns false, and the lookup after it shows that it
		// adds none.
		assertFalse(new GenieApp("com.example.never").UpdateToDB());
		assertNull(GenieApp.GetGenieApp("com.example.never"));
	}

	@Test
	public void influenceComesFromHowTheAppIsInstalledLaunchedAndRecentlyUsed() {
		// The expected 230 is written as four parts, set against install status 0, visibility 2,
		// five launches, a launch two hours ago and the 2.5 passed in.
		GenieApp favorite = new GenieApp("fav");
		favorite.mInstallStatus = 0;
		favorite.mVisibilityStatus = 2;
		favorite.mLaunchCount = 5;
		favorite.mLastLaunched = System.currentTimeMillis() - 2 * 3600 * 1000L;
		favorite.setScoreAsInfluence(2.5);
		assertEquals(100 + 50 + 20 + 60, favorite.mScore);

		// Install status 2, visibility 1, flags 1 and 1000 launches give -200, also written as
		// four parts; no last launch time is set here.
		GenieApp hiddenSystemApp = new GenieApp("sys");
		hiddenSystemApp.mInstallStatus = 2;
		hiddenSystemApp.mVisibilityStatus = 1;
		hiddenSystemApp.mFlags = 1;
		hiddenSystemApp.mLaunchCount = 1000;
		hiddenSystemApp.setScoreAsInfluence(1.0);
		assertEquals(-50 - 50 - 200 + 100, hiddenSystemApp.mScore);
	}

	@Test
	public void onlyNamedAppsThatAreNeitherLaunchersNorInstalledNorHiddenArePromotable() {
		// Install status 3 with visibility 0 and a name is promotable, and the next case shows
		// that an app never stored can be too.
		assertTrue(GenieApp.isPromotable(stored("com.example.new", 3, 0)));
		GenieApp unknown = new GenieApp("com.example.unknown");
		unknown.mName = "Unknown";
		assertTrue(GenieApp.isPromotable(unknown));
		assertFalse(GenieApp.isPromotable(stored("com.example.installed", 0, 0)));
		assertFalse(GenieApp.isPromotable(stored("com.example.uninstalled", 2, 0)));
		assertFalse(GenieApp.isPromotable(stored("com.example.hidden", 3, 1)));
		// This case has the same statuses as the first one and differs only in its package name,
		// yet it is not promotable.
		assertFalse(GenieApp.isPromotable(stored("com.example.launcher", 3, 0)));
		assertFalse(GenieApp.isPromotable(new GenieApp("com.example.nameless")));
	}
}
