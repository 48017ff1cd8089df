/*
 * Tests the home-screen activity IconGridCorona under Robolectric. The tests check the events it
 * sends to Corona at start-up and on key presses, the server message dialog and its intent, a push
 * message opened through the notification handler, and the saving of a changed wallpaper. The
 * PhoneWallpaper shadow gives the activity a drawable only once a bitmap has been set. The setUp
 * method marks the settings as fresh and sets a default theme before any grid is built.
 */
package com.brivolix.app_genie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;

import com.ansca.corona.CoronaEnvironment;
import com.brivolix.app_genie.genieApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

/** The home screen, a push message opened, and the wallpaper for the grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IconGridCoronaTest.PhoneWallpaper.class)
public class IconGridCoronaTest {
	/** The phone's wallpaper service, which Robolectric leaves without a current wallpaper. */
	@Implements(WallpaperManager.class)
	public static class PhoneWallpaper extends ShadowWallpaperManager {
		/**
		 * Robolectric's own wallpaper shadow keeps no current wallpaper. This wraps the system
		 * bitmap in a drawable, or returns null while no bitmap is set, so the grid sees exactly
		 * what the test set.
		 */
		@Implementation
		protected Drawable getDrawable() {
			Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
			return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
		}
	}

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Settings read just now, so the grid works from the fields set here.
		genieApplication.mTimeSettingsReadSuccessfully = System.currentTimeMillis();
		// The onCreate event sent to Corona must carry this value.
		genieApplication.mDefaultTheme = "classic";
	}

	private void pressKey(IconGridCorona grid, int keyCode) {
		// Only a key-down event is delivered; no matching key-up follows.
		grid.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void gridTellsCoronaItsSettingsPassesKeysAndShowsTheServerMessageOnce() {
		// The server message is set before the grid is built, so the grid shows it on start-up.
		genieApplication.mDialogTitle = "News";
		genieApplication.mDialogMessage = "New themes are in";
		genieApplication.mDialogIntentAction = Intent.ACTION_VIEW;
		genieApplication.mDialogIntentUri = "market://details?id=com.example.theme.neon";
		ActivityController<IconGridCorona> controller = Robolectric.buildActivity(IconGridCorona.class).setup();
		IconGridCorona grid = controller.get();
		pressKey(grid, KeyEvent.KEYCODE_MENU);
		pressKey(grid, KeyEvent.KEYCODE_BACK);

		// The onCreate event carries a JSON payload, and the grid's settings are in it.
		assertTrue(Start.coronaEvents().stream().anyMatch(e -> e.startsWith("onCreate {") && e.contains("\"defaultTheme\":\"classic\"")));
		assertTrue(Start.coronaEvents().contains("defaultLauncher {\"defaultLauncher\":\"com.brivolix.launcher\"}"));
		assertTrue(Start.coronaEvents().containsAll(Arrays.asList("onKeyMenu", "onKeyBack")));

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("News", shadowOf(dialog).getTitle());
		// The positive button opens the message's intent on the main looper, which the idle call
		// then runs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.example.theme.neon", opened.getDataString());
		// The title is cleared once the message has been acted on, so it cannot show again.
		assertNull(genieApplication.mDialogTitle);

		// Pausing and resuming does not bring the message back.
		controller.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anOpenedPushMessageIsShownAndOneMissingAKeyIsCleared() throws Exception {
		IconGridCorona grid = Robolectric.buildActivity(IconGridCorona.class).setup().get();
		JSONObject data = new JSONObject().put("title", "Sale").put("DialogIntentAction", Intent.ACTION_VIEW)
				.put("DialogIntentUri", "market://details?id=com.example.theme.wood").put("DialogForceIntent", true);
		// An opened push carrying a forced intent shows a dialog that cannot be cancelled and
		// vibrates for 100 ms.
		genieApplication.mGamethriveNotificationHandler.notificationOpened("Half price today", data, true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sale", shadowOf(dialog).getTitle());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(100, shadowOf(genieApplication.mVibrator).getMilliseconds());

		// A push without the intent keys clears the title and leaves the action as an empty
		// string.
		genieApplication.mGamethriveNotificationHandler.notificationOpened("Hi", new JSONObject().put("title", "Incomplete"), false);
		assertNull(genieApplication.mDialogTitle);
		assertEquals("", genieApplication.mDialogIntentAction);
	}

	@Test
	public void aChangedSystemWallpaperIsSavedForTheGridAndTheGridIsTold() throws Exception {
		Robolectric.buildActivity(IconGridCorona.class).setup();
		// subList(1, 2) is just the second event, so wallpaperChanged must come directly after
		// onCreate.
		assertEquals(Arrays.asList("wallpaperChanged"), Start.coronaEvents().subList(1, 2)); // right after onCreate
		Bitmap wallpaper = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		wallpaper.eraseColor(Color.MAGENTA);
		// A 64 by 48 magenta bitmap becomes the system wallpaper, which PhoneWallpaper then
		// returns as a drawable.
		WallpaperManager.getInstance(app).setBitmap(wallpaper);
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		// The broadcast receiver runs on the main looper, so it has to be idled before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(new File(CoronaEnvironment.getDocumentsDirectory(app), "_wallpaper.png").length() > 0);
		// Two events: one from start-up and one from the broadcast.
		assertEquals(2, Collections.frequency(Start.coronaEvents(), "wallpaperChanged"));
	}
}
