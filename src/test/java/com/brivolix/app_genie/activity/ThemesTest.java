/*
 * Tests that an installed ADW-style icon pack is found, described in the ThemeInfo event, and
 * given a folder under Corona's documents directory. The pack is installed with only the themes
 * intent filter. Its resources are the app's own, which hold no appfilter. A PreparedGrid then
 * runs start-up and a prepare.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;

import com.ansca.corona.CoronaEnvironment;
import com.brivolix.app_genie.util.ThemeUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Installed icon-pack themes are read into Corona's themes folder. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
	@Test
	public void anInstalledAdwIconPackWithoutItsOwnAppfilterTakesTheLaunchersOwn() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// an ADW icon pack: no launcher activity, only the theme action; its resources hold no appfilter
		ComponentName pack = Start.install(app, "com.example.theme.neon", "Neon Icons", 0);
		// The themes action is the only filter the pack has.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(pack, new IntentFilter("org.adw.launcher.THEMES"));
		// The pack's resources are the app's own, so no appfilter of its own can be read.
		ShadowPackageManager.resources.put("com.example.theme.neon", app.getResources());
		// An empty value: no native ads.
		System.setProperty("startapp.nativeAds", "");
		PreparedGrid phone = new PreparedGrid();
		// Stopped at once, as the class has no tearDown; the checks below read only events and
		// files the prepare already produced.
		phone.server.stop();

		assertEquals("com.example.theme.neon", PreparedGrid.names("Installed Themes"));
		JSONObject theme = PreparedGrid.last("ThemeInfo").getJSONArray("ThemeInfo").getJSONObject(0);
		assertEquals("com.example.theme.neon", theme.getString("PackageName"));
		// The pack counts as supporting one launcher and is scaled by 0.70.
		assertEquals(1, theme.getInt("LaunchersSupported"));
		assertEquals(0.70, theme.getDouble("ScaleFactor"), 0.001);
		// Processed, even though its own appfilter could not be read.
		assertFalse(theme.getBoolean("AppFilterReadable"));
		assertTrue(theme.getBoolean("Processed"));
		// The theme gets its own folder, themes/ followed by the package name, in the documents
		// directory.
		assertTrue(new File(CoronaEnvironment.getDocumentsDirectory(app), "themes/com.example.theme.neon").isDirectory());
		assertTrue(ThemeUtils.isInList("com.example.theme.neon"));
	}
}
