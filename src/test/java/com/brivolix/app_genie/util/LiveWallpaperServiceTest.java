package com.brivolix.app_genie.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The live wallpaper's engine draws the background and moves the image across, wrapping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
	/** The surface the system gives a shown wallpaper: here a bitmap. */
	static final class BitmapSurface extends BaseSurfaceHolder {
		final Bitmap mBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		public Canvas lockCanvas() { return new Canvas(mBitmap); }
		public void unlockCanvasAndPost(Canvas canvas) {}
		public void onUpdateSurface() {}
		public void onRelayoutContainer() {}
		public boolean onAllowLockCanvas() { return true; }
		public boolean isCreating() { return false; }
		public void setKeepScreenOn(boolean screenOn) {}
	}

	@Test
	public void theImageMovesAcrossTheBackgroundAndWrapsAround() throws Exception {
		LiveWallpaperService.MyWallpaperEngine engine =
				(LiveWallpaperService.MyWallpaperEngine) Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
		BitmapSurface surface = new BitmapSurface();
		Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
		holder.setAccessible(true);
		holder.set(engine, surface);
		Field x = LiveWallpaperService.MyWallpaperEngine.class.getDeclaredField("x");
		x.setAccessible(true);

		for (int i = 0; i < 300; i++) engine.draw();
		// the image (a red disc 100 wide) was last drawn at x = 49, y = 200; the background is blue
		assertEquals(Color.rgb(200, 30, 40), surface.mBitmap.getPixel(99, 250));
		assertEquals(Color.rgb(120, 170, 220), surface.mBitmap.getPixel(10, 10));
		assertEquals(50, x.getInt(engine));

		for (int i = 0; i < 302; i++) engine.draw();
		assertEquals(-249, x.getInt(engine)); // past width + 50 it goes back to -250
	}
}
