/*
 * Sets the static lists and settings of GenieUtils and genieApplication by hand, then checks the
 * builders that read them. These cover getTop50 and getGenieTabApps merging native ads and
 * promoted apps, the installed-app tab filters, and the private ProcessSimilarApps ranking similar
 * apps from the database. They also cover the category grouping lookup and the in-progress flag
 * around a promoted-apps fetch that fails. setUp gives each test the same small category tree and
 * two groupings, no native ads as VPLs, a loopback server address and an empty promoted list.
 * promote adds an app to that list and records its location value in mPromotedAppLocations.
 */
package com.brivolix.app_genie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivolix.app_genie.activity.Start;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.genieApplication;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tabs, the top lists and the recommendations rest on. */
@RunWith(RobolectricTestRunner.class)
public class GenieUtilsTest {
	@Before
	public void setUp() {
		// Games (id 0) and Apps (id 100) are top level; Puzzle (2) sits under Games and Tools
		// (103) under Apps. The groupings put ids 0 and 2 in Play and 100 and 103 in Work, which
		// the grouping test relies on.
		genieApplication.mGenieCategoriesJSONText = "[{\"id\":0,\"en\":\"Games\",\"parent_id\":-1},{\"id\":100,\"en\":\"Apps\",\"parent_id\":-1},"
				+ "{\"id\":2,\"en\":\"Puzzle\",\"parent_id\":0},{\"id\":103,\"en\":\"Tools\",\"parent_id\":100}]";
		genieApplication.mBonfireCategoryGroupingsJSONText = "[{\"en\":\"Play\",\"cats\":\"0, 2\"},{\"en\":\"Work\",\"cats\":\"100,103\"}]";
		genieApplication.mNumNativeAdsToShowAsVPLs = 0;
		genieApplication.URL_PREFIX = "http://127.0.0.1:9/genie/Ctrl";
		GenieUtils.mPromotedApps = new Vector<GenieApp>();
	}

	/**
	 * Score and rating get the same number, so ranking by either gives one order. Each app gets an
	 * icon URL, which the Genie tab test removes from one app to have it dropped.
	 */
	static GenieApp app(String packageName, int score, int comments) {
		GenieApp ga = new GenieApp(packageName);
		ga.mName = packageName.toUpperCase();
		ga.mScore = score;
		ga.mRating = score;
		ga.mCommentCount = comments;
		ga.mIconURL = "http://127.0.0.1:9/" + packageName + ".png";
		ga.mCoronaIconCreated = 1;
		return ga;
	}

	/**
	 * Joins package names with commas so a whole list can be compared in one assertion.
	 */
	static String names(Vector<GenieApp> apps) {
		StringBuilder names = new StringBuilder();
		for (GenieApp ga : apps) names.append(names.length() > 0 ? "," : "").append(ga.mPackageName);
		return names.toString();
	}

	/**
	 * As the tests' notes read it, the set bits of the location value pick the lists, and 10000
	 * divided by the value gives the place.
	 */
	private static void promote(GenieApp ga, int locations) {
		GenieUtils.mPromotedApps.add(ga);
		GenieUtils.mPromotedAppLocations.put(ga.mPackageName, locations);
	}

	@Test
	public void top50TakesNativeAdsAtOddPlacesAndPromotedAppsAtTheirPlaceKeepingItsLength() {
		// Traced: p goes to place 1 and native ad n follows at place 2, then the list is cut back
		// to four entries, dropping c and d. Native ad c, whose package is already listed, is not
		// added, and q, lacking bit 2, is left out.
		GenieUtils.mTop50 = new Vector<GenieApp>(Arrays.asList(app("a", 0, 0), app("b", 0, 0), app("c", 0, 0), app("d", 0, 0)));
		genieApplication.mNumNativeAdsToShowInTop50 = 2;
		GenieUtils.mNativeAdsApps = new Vector<GenieApp>(Arrays.asList(app("c", 0, 10), app("n", 0, 20)));
		promote(app("p", 0, 0), 5002); // bit 2: the top 50, at 10000/5002 = 1
		promote(app("q", 0, 0), 5001); // bit 1 only: not for the top 50
		assertEquals("a,p,n,b", names(GenieUtils.getTop50()));
		// getTop50 returns a new list; mTop50 keeps its own order and length.
		assertEquals("a,b,c,d", names(GenieUtils.mTop50));
	}

	@Test
	public void genieTabRanksRecommendationsThenAddsNativeAdsAndPromotedApps() {
		GenieApp noIcon = app("noicon", 99, 0);
		noIcon.mIconURL = null;
		// Traced: s2 (score 9) ranks before s1 (5), while noicon, with no icon URL, and
		// com.x.launcher are dropped despite higher scores. p, at 10000/5001 = 1, goes to place 1.
		// The one native ad taken is n2, scored 3 against n1's 1, and it is placed after p.
		GenieUtils.mAllSimilarNotYetInstalledApps = new Vector<GenieApp>(Arrays.asList(app("s1", 5, 0), app("s2", 9, 0), noIcon, app("com.x.launcher", 50, 0)));
		genieApplication.mNumNativeAdsToShowInGenie = 1;
		// A null mInstalledListByImportance must not stop the tab from being built.
		GenieUtils.mInstalledListByImportance = null;
		GenieUtils.mNativeAdsApps = new Vector<GenieApp>(Arrays.asList(app("n1", 1, 0), app("n2", 3, 0)));
		promote(app("p", 0, 0), 5001);
		assertEquals("s2,p,n2,s1", names(GenieUtils.getGenieTabApps()));
	}

	@Test
	public void aPromotedAppAlreadyListedMovesToItsPlaceEvenWhenThatIsTheEnd() {
		GenieUtils.mNativeAdsApps = new Vector<GenieApp>();
		GenieUtils.mTop50 = new Vector<GenieApp>(Arrays.asList(app("a", 0, 0), app("b", 0, 0), app("c", 0, 0)));
		// b is moved from its own place to the end rather than listed twice.
		promote(app("b", 0, 0), 2); // bit 2, at 10000/2: past the end
		assertEquals("a,c,b", names(GenieUtils.getTop50()));
		GenieUtils.mAllSimilarNotYetInstalledApps = new Vector<GenieApp>(Arrays.asList(app("s1", 5, 0), app("s2", 9, 0)));
		promote(app("s1", 0, 0), 1); // bit 1, at 10000/1: past the end
		assertEquals("s2,s1", names(GenieUtils.getGenieTabApps()));
	}

	@Test
	public void installedAppsAreSplitIntoFavoritesAppsGamesAndSystem() {
		// As checked below: visibility 2 puts fav among favourites, and as a scraped Tools app
		// also among apps. Flags 1 put sys and sys2 in system, and sys, scraped with category
		// Tools, also in apps. Scraped Puzzle puts game in games, and theme appears only among
		// themes. side, with no scrape status or category set here, lands in apps. Each tab keeps
		// the installed list's order.
		GenieApp favorite = app("fav", 0, 0), theme = app("theme", 0, 0), system = app("sys", 0, 0), game = app("game", 0, 0);
		GenieApp sideloaded = app("side", 0, 0), unscrapedSystem = app("sys2", 0, 0);
		favorite.mVisibilityStatus = 2;
		favorite.mCategory = system.mCategory = "Tools";
		favorite.mScrapeStatus = system.mScrapeStatus = game.mScrapeStatus = 0;
		system.mFlags = unscrapedSystem.mFlags = 1;
		theme.mIsTheme = true;
		game.mCategory = "Puzzle";
		GenieUtils.mActuallyInstalledApps = new Vector<GenieApp>(Arrays.asList(favorite, theme, system, game, sideloaded, unscrapedSystem));
		GenieUtils.mPromotedApps = new Vector<GenieApp>();
		assertEquals("fav", names(GenieUtils.getAppsForFavoritesTab()));
		assertEquals("fav,sys,side", names(GenieUtils.getAppsForAppsTab()));
		assertEquals("game", names(GenieUtils.getAppsForGamesTab()));
		assertEquals("sys,sys2", names(GenieUtils.getAppsForSystemTab()));
		assertEquals("theme", names(GenieUtils.getAppsForInstalled3rdPartyThemesTab()));
	}

	@Test
	public void similarAppsTakeTheRankWeightOfEachInstalledAppThatNamesThem() throws Exception {
		// Four candidates are stored with install status 3, and only hidden gets visibility 1.
		for (String pn : new String[] { "x", "y", "z", "hidden" }) {
			GenieApp similar = app(pn, 0, 0);
			similar.mScrapeStatus = 0;
			similar.mInstallStatus = 3;
			similar.mVisibilityStatus = pn.equals("hidden") ? 1 : 0;
			similar.InsertIntoDB();
		}
		GenieApp often = app("often", 0, 0), seldom = app("seldom", 0, 0);
		often.mInstallStatus = seldom.mInstallStatus = 0;
		often.mLaunchCount = 9;
		often.mSimilarApps = "x,hidden,y";
		seldom.mSimilarApps = "y,z";
		GenieUtils.mActuallyInstalledApps = new Vector<GenieApp>(Arrays.asList(seldom, often));
		// ProcessSimilarApps is a private static method, so it is called by reflection with no
		// instance.
		Method process = GenieUtils.class.getDeclaredMethod("ProcessSimilarApps");
		process.setAccessible(true);
		process.invoke(null);

		Vector<GenieApp> similar = GenieUtils.mAllSimilarNotYetInstalledApps;
		// Traced: often, launched 9 times, weighs 2 and seldom weighs 1. x, named only by often,
		// scores 2; z, named only by seldom, scores 1; y, named by both, scores 2 + 1 = 3, with
		// often as its strongest recommender. hidden is left out even though it is named. The list
		// comes back as x,y,z, not in score order.
		assertEquals("x,y,z", names(similar));
		assertEquals("2 3 1", similar.get(0).mScore + " " + similar.get(1).mScore + " " + similar.get(2).mScore);
		assertEquals("often", similar.get(1).mPackageNameOfStrongestRecommender);
	}

	@Test
	public void aCategoryNameGivesItsGroupingAndSystemStaysSystem() {
		// Puzzle maps through its id 2 to Play and Tools through 103 to Work. System is answered
		// as System though no category has that name, and Racing, which is unknown, gives null.
		assertEquals("Play", GenieUtils.getBonfireCategoryNameForGoogleEnglishCategoryName("Puzzle"));
		assertEquals("Work", GenieUtils.getBonfireCategoryNameForGoogleEnglishCategoryName("Tools"));
		assertEquals("System", GenieUtils.getBonfireCategoryNameForGoogleEnglishCategoryName("System"));
		assertNull(GenieUtils.getBonfireCategoryNameForGoogleEnglishCategoryName("Racing"));
	}

	@Test
	public void aFailedPromotedAppsRequestLetsALaterPrepareAskAgain() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		// The address points at a port closed just after binding, so the fetch fails to connect.
		genieApplication.URL_PREFIX = "http://127.0.0.1:" + closed.getLocalPort() + "/genie/Ctrl";
		closed.close();
		GenieUtils.mActuallyInstalledApps = new Vector<GenieApp>();
		GenieUtils.possiblyFetchPromotedApps();
		// The flag is already set when possiblyFetchPromotedApps returns, so the request finishes
		// after the call. On failure the flag is cleared and a finish time above 0 is recorded.
		assertTrue(genieApplication.mCurrentlyGettingPromotedApps);
		Start.waitFor(() -> !genieApplication.mCurrentlyGettingPromotedApps);
		assertFalse(genieApplication.mCurrentlyGettingPromotedApps);
		assertTrue(genieApplication.mLastTimeFinishedGettingPromotedApps > 0);
	}
}
