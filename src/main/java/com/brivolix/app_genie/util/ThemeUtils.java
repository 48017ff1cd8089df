/*
 * Finds installed icon-pack and theme packages by asking the package manager for activities that
 * answer a fixed set of launcher actions and categories, and records which launchers each one
 * supports as bit flags on its GenieApp. processAllThemes drives the flow: it rebuilds the shared
 * package list, marks each match as a theme, reuses an already processed Theme or builds and
 * processes a new one, then rebuilds the list of more themes. The readAppFilter and readWallpapers
 * helpers fill a Theme from a package's resources, and the Genie app's own appfilter.xml serves as
 * a cached fallback. The class also has two bitmap helpers, one that inverts colours and one that
 * shrinks large images.
 */
package com.brivolix.app_genie.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.brivolix.app_genie.data.GenieApp;
import com.brivolix.app_genie.data.Theme;
import com.brivolix.app_genie.genieApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ThemeUtils
{
	/**
	 * Gates only the verbose logs; errors in readWallpapers and the fallback path are logged
	 * whatever its value.
	 */
	private static boolean DEBUGGING = false;
	
	// Only do this stuff once
	private static boolean mInited = false;
	/**
	 * Set once, on the first readAllThemesFromPackageManager call, to a "themes" folder under the
	 * documents directory; mkdir leaves an existing folder as it is.
	 */
	public static File mThemeDirectory = null;

	public ThemeUtils() {}
	
	/**
	 * Icon map read from Genie's own appfilter.xml, stored only by a fallback read; later themes
	 * with no usable filter reuse this same map object instead of parsing again.
	 */
	private static Hashtable<String, String> mIconsForFallbackAppFilter = null;
	
	/**
	 * Each action is matched with a plain Intent carrying only that action.
	 */
	public static final String[] sSupportedActions = {
			"org.adw.launcher.THEMES",
			"com.gau.go.launcherex.theme" };
	/**
	 * Each category is matched together with ACTION_MAIN.
	 */
	public static final String[] sSupportedCategories = {
			"com.fede.launcher.THEME_ICONPACK", "com.anddoes.launcher.THEME",
			"com.teslacoilsw.launcher.THEME" };
	/**
	 * Distinct theme package names, replaced with a new Vector on every read; isInList keeps
	 * duplicates out and compares case-insensitively.
	 */
	private static Vector<String> allThemePackageNames = null;

	/**
	 * Linear scan of the current package list, so each add during a read costs time in proportion
	 * to the names already found.
	 */
	public static boolean isInList(String packageName) {
		boolean isInList = false;
		try {
			for (String theme : allThemePackageNames)
				if (theme.equalsIgnoreCase(packageName)) {
					isInList = true;
					break;
				}
		} catch (ConcurrentModificationException e) {
			// The list may be rebuilt by another thread while we iterate
		}
		return isInList;
	}

	/**
	 * Collects the package names of all installed themes and, if requested,
	 * adds the supported launcher flags to each theme's mThemeType.
	 * 
	 * @param context
	 * @param alsoSetThemeTypeForGA
	 */
	public static void readAllThemesFromPackageManager(Context context, boolean alsoSetThemeTypeForGA) {
		// The theme directory is set up only on the first call, but the package list below is
		// rebuilt on every call.
		if (!mInited) {
			mInited = true;
			
			File publicDirectory = CoronaEnvironment.getDocumentsDirectory(genieApplication.mContext);
			mThemeDirectory = new File(publicDirectory.getAbsolutePath() + java.io.File.separator + "themes");
			mThemeDirectory.mkdir();
		}

		allThemePackageNames = new Vector<String>();

		for (String action : sSupportedActions) {
			Intent actionIntent = new Intent();
			actionIntent.setAction(action);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> actionList = packageManager.queryIntentActivities(actionIntent, 0);
			for (ResolveInfo ri : actionList) {
				if (alsoSetThemeTypeForGA) {
					// A matching package with no GenieApp is logged and gets no flags, but its
					// name is still added to the list below.
					GenieApp ga = GenieUtils.getGenieApp(ri.activityInfo.packageName);
					if (ga == null)
						Log.e("genie",
								"ThemeUtils.readAllThemesFromPackageManager(): could not find ga in mActuallyInstalledApps for "
										+ ri.activityInfo.packageName);
					else if (action.equals("org.adw.launcher.THEMES")) {
						// mThemeType is built from launcher flags: ADW 1, Apex 2, Go 4, Fede 8,
						// Nova 16. A package found under ADW and Nova ends up with 17, however
						// many of its activities match.
						ga.mThemeType |= 1;
					} else if (action.equals("com.gau.go.launcherex.theme")) {
						ga.mThemeType |= 4;
					}
				}
				// A package that answers several actions or categories is listed once, while its
				// flags keep adding up.
				if (!isInList(ri.activityInfo.packageName))
					allThemePackageNames.add(ri.activityInfo.packageName);
			}
		}
		for (String category : sSupportedCategories) {
			Intent categoryIntent = new Intent(Intent.ACTION_MAIN);
			categoryIntent.addCategory(category);
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> categoryList = packageManager.queryIntentActivities(categoryIntent, 0);
			for (ResolveInfo ri : categoryList) {
				if (alsoSetThemeTypeForGA) {
					GenieApp ga = GenieUtils.getGenieApp(ri.activityInfo.packageName);
					if (ga == null)
						Log.e("genie",
								"ThemeUtils.readAllThemesFromPackageManager(): could not find ga in mActuallyInstalledApps for "
										+ ri.activityInfo.packageName);
					else {
						// Category flags fill in the bits the actions leave free: Fede 8, Apex 2,
						// Nova 16.
						if (category.equals("com.fede.launcher.THEME_ICONPACK")) {
							ga.mThemeType |= 8;
						} else if (category.equals("com.anddoes.launcher.THEME")) {
							ga.mThemeType |= 2;
						} else if (category.equals("com.teslacoilsw.launcher.THEME")) {
							ga.mThemeType |= 16;
						}
					}
				}
				if (!isInList(ri.activityInfo.packageName))
					allThemePackageNames.add(ri.activityInfo.packageName);
			}
			categoryIntent.removeCategory(category);
		}

		if (DEBUGGING) {
			Log.d("genie", "ThemeUtils.readAllThemesFromPackageManager(): " + allThemePackageNames);
		}
	}

	public static void processAllThemes(Context context) {
		// The flag is set before any work, so a second call made while a pass is running returns
		// at once without doing anything.
		if (genieApplication.mCurrentlyProcessingThemes) {
			// Already processing
		} else {
			if (DEBUGGING)
				Log.d("genie", "ThemeUtils.processAllThemes() starting to process...");
			genieApplication.mCurrentlyProcessingThemes = true;

			// Find all packages that are themes
			readAllThemesFromPackageManager(context, true);

			if (DEBUGGING)
				genieApplication.LogMemory();

			// Iterates the list just rebuilt; packages with no GenieApp are skipped, so they never
			// get a Theme.
			for (String packageName : allThemePackageNames) {
				GenieApp ga = GenieUtils.getGenieApp(packageName);
				if (ga == null) {
					Log.e("genie", "ThemeUtils.processAllThemes(): could not find ga in mActuallyInstalledApps for "
							+ packageName);
					continue;
				}
				ga.mIsTheme = true;
				// If already processed in memory then just set ga to our ga
				Theme theme = Theme.getTheme(packageName);
				// A Theme already processed in memory only gets its GenieApp and launcher flags
				// refreshed, which avoids reading its resources again.
				if ((theme != null) && (theme.mProcessed)) {
					theme.mGA = ga;
					theme.mLaunchersSupported = ga.mThemeType;
				} else {
					// The launcher flags must be set before process() runs, because the Theme is
					// built from ga and does not copy them itself.
					theme = new Theme(ga);
					theme.mLaunchersSupported = ga.mThemeType;

					// Now process the theme
					theme.process();
				}
			}

			if (DEBUGGING)
				genieApplication.LogMemory();

			// Rebuild mMoreThemes from the top themes found in the database
			if (GenieUtils.mTopThemes != null) {
				// Rebuilt only when top themes are known; entries are kept only if the database
				// has them and their install status is not 0.
				GenieUtils.mMoreThemes = new Vector<GenieApp>();

				for (GenieApp ga : GenieUtils.mTopThemes) {
					GenieApp gaInDB = GenieApp.GetGenieApp(ga.mPackageName);
					if ((gaInDB != null) && (gaInDB.mInstallStatus != 0)) {
						gaInDB.mIsTheme = true;
						GenieUtils.mMoreThemes.add(gaInDB);
					}
				}
			}

			// We've just updated list of all themes
			genieApplication.DoneProcessingThemes();
		}
	}

	/**
	 * Parses a theme's appfilter.xml into t's scale, iconback, iconmask, iconupon and per-package
	 * icon map. The first scale factor check decides success: if it is below zero after parsing,
	 * the filter counts as unusable and Genie's own filter is used instead.
	 */
	public static void readAppFilter(Resources res, String packageNameOfResources, Theme t, boolean fallback) {
		XmlPullParser xpp = null;
		InputStream in_s = null;
		try {
			int res_id = 0;

			// Find appfilter.xml in theme
			res_id = res.getIdentifier("appfilter", "xml", packageNameOfResources);
			if (res_id != 0) {
				if (DEBUGGING && !fallback)
					Log.d("genie", "ThemeUtils.readAppFilter(): " + packageNameOfResources + " using xrp xml");
				xpp = res.getXml(res_id);
			} else {
				if (DEBUGGING && !fallback)
					Log.d("genie", "ThemeUtils.readAppFilter(): " + packageNameOfResources + " using xpp assets");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				xpp = factory.newPullParser();
				in_s = res.getAssets().open("appfilter.xml");
				xpp.setInput(in_s, null);
			}

			// read appfilter.xml
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					String startTagName = xpp.getName();
					if (DEBUGGING && !fallback)
						Log.d("genie", "ThemeUtils.readAppFilter(): " + packageNameOfResources + " found start tag "
								+ startTagName);
					if (startTagName.equalsIgnoreCase("scale")) {
						// Attributes are read by position, not by name. A value that does not
						// parse throws, and the catch below ends the whole read.
						t.mScaleFactor = Float.parseFloat(xpp.getAttributeValue(0));
					}
					if (startTagName.equalsIgnoreCase("iconback")) {
						t.mIconBack = xpp.getAttributeValue(0);
					}
					if (startTagName.equalsIgnoreCase("iconmask")) {
						t.mIconMask = xpp.getAttributeValue(0);
					}
					if (startTagName.equalsIgnoreCase("iconupon")) {
						t.mIconUpon = xpp.getAttributeValue(0);
					}
					if (startTagName.equalsIgnoreCase("item")) {
						// For an item, attribute 0 is the component and attribute 1 is the
						// drawable name.
						String componentInfo = xpp.getAttributeValue(0);
						String drawable = xpp.getAttributeValue(1);

						String packageName = null;

						// Package name is between '{' and '/'
						int openBraceIndex = componentInfo.indexOf('{');
						if (openBraceIndex != -1) {
							int forwardSlashIndex = componentInfo.indexOf('/', openBraceIndex + 1);
							if (forwardSlashIndex != -1) {
								// For example
								// "ComponentInfo{com.example.app/com.example.app.Main}" gives
								// "com.example.app"; a value with no brace or no slash after it
								// maps nothing.
								packageName = componentInfo.substring(openBraceIndex + 1, forwardSlashIndex);
							}
						}

						// Keep only the first drawable found for each package
						if ((packageName != null) && (t.mIcons.get(packageName) == null)) {
							t.mIcons.put(packageName, drawable);
						}

						if (DEBUGGING && !fallback)
							Log.d("genie", "ThemeUtils.readAppFilter(): " + packageName + " => " + drawable);
					}
				}
				xpp.next();
			}

			// Only a fallback read fills the cache. It caches the map of the Theme passed in, so
			// the first theme to need the fallback supplies the shared map.
			if (fallback) {
				mIconsForFallbackAppFilter = t.mIcons;
			}
			if (!fallback) {
				// Set only after the loop finishes without an exception, and cleared again below
				// if the scale factor is below zero.
				t.mAppFilterReadable = true;

				if (DEBUGGING) {
					Log.d("genie", "ThemeUtils.readAppFilter(): t.mScaleFactor=" + t.mScaleFactor);
					Log.d("genie", "ThemeUtils.readAppFilter(): t.mIconBack=" + t.mIconBack);
					Log.d("genie", "ThemeUtils.readAppFilter(): t.mIconMask=" + t.mIconMask);
					Log.d("genie", "ThemeUtils.readAppFilter(): t.mIconUpon=" + t.mIconUpon);
				}
			}
		} catch (Exception e) {
			if (DEBUGGING)
				Log.e("genie", "ThemeUtils.readAppFilter(): " + t.mGA.mPackageName + " " + e);
		} finally {
			if (in_s != null) try {in_s.close();} catch (IOException ioe) {}
			// Only a parser that came from resources needs closing; the asset path closes its
			// stream on the line above.
			if (xpp instanceof XmlResourceParser) ((XmlResourceParser) xpp).close();
		}

		if (t.mScaleFactor < 0.0f) {
			t.mAppFilterReadable = false;

			if (fallback) {
				// This would have to be an exception reading Genie's
				// appfilter.xml
				Log.e("genie", "ThemeUtils.readAppFilter(): ERROR reading default appfilter.xml");
			} else {
				// No usable appfilter.xml; fall back to Genie's own
				if (mIconsForFallbackAppFilter != null) {
					t.mIcons = mIconsForFallbackAppFilter;
					// The cached path fixes the scale and the three overlay names instead of
					// taking them from the file.
					t.mScaleFactor = 0.70f;
					t.mIconBack = "iconback";
					t.mIconMask = "iconmask";
					t.mIconUpon = "iconupon";
				} else {
					PackageManager packageManager = genieApplication.mContext.getPackageManager();
					Resources genieResources = null;
					try {
						genieResources = packageManager.getResourcesForApplication(genieApplication.mPackageName);
					} catch (Exception e) {
						Log.e("genie", "Theme.readAppFilter(): " + genieApplication.mPackageName + " " + e);
					}

					// If the resource lookup failed, genieResources is null, so the recursive call
					// throws on its first step and its own catch handles it.
					readAppFilter(genieResources, genieApplication.mPackageName, t, true);
				}
			}
		}
	}

	/**
	 * Tries four wallpaper sources in order and stops at the first that yields names: the
	 * wallpaperlist string array, then the wallpapers array, then item tags in
	 * res/xml/theme_wallpapers, and last the single name "theme_wallpaper". The size checks count
	 * the whole list, so entries already in t.mWallpapers before the call also stop the search.
	 */
	public static void readWallpapers(Resources res, String packageNameOfResources, Theme t) {
		if (DEBUGGING)
			Log.d("genie", "ThemeUtils.readWallpapers(): " + packageNameOfResources + " start");
		try {
			// Read wallpaperlist array
			int resInt = res.getIdentifier("wallpaperlist", "array", packageNameOfResources);
			if (resInt != 0) {
				if (DEBUGGING)
					Log.d("genie", "ThemeUtils.readWallpapers(): " + packageNameOfResources
							+ " found wallpaperlist string-array");
				String[] wallpapers = res.getStringArray(resInt);
				for (String wallpaper : wallpapers) {
					t.mWallpapers.add(wallpaper);
				}
			}
			if (t.mWallpapers.size() > 0) {
				if (DEBUGGING)
					Log.d("genie", "ThemeUtils.readWallpapers() found " + t.mWallpapers.size()
							+ " wallpapers using method wallpaperlist string-array (Go)");
			} else {
				resInt = res.getIdentifier("wallpapers", "array", packageNameOfResources);
				if (resInt != 0) {
					if (DEBUGGING)
						Log.d("genie", "ThemeUtils.readWallpapers(): " + packageNameOfResources
								+ " found wallpapers string-array");
					String[] wallpapers = res.getStringArray(resInt);
					for (String wallpaper : wallpapers) {
						t.mWallpapers.add(wallpaper);
					}
				}
				if (t.mWallpapers.size() > 0) {
					if (DEBUGGING)
						Log.d("genie", "ThemeUtils.readWallpapers() found " + t.mWallpapers.size()
								+ " wallpapers using method wallpapers string-array (Apex)");
				} else {
					resInt = res.getIdentifier("theme_wallpapers", "xml", packageNameOfResources);
					if (resInt != 0) {
						if (DEBUGGING)
							Log.d("genie", "ThemeUtils.readWallpapers(): " + packageNameOfResources
									+ " found theme_wallpapers.xml in res/xml");
						XmlResourceParser xpp = res.getXml(resInt);
						while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								String startTagName = xpp.getName();
								if (DEBUGGING)
									Log.d("genie", "ThemeUtils.readWallpapers() res/xml/theme_wallpapers.xml: "
											+ packageNameOfResources + " found start tag " + startTagName);
								if (startTagName.equalsIgnoreCase("item")) {
									// The first attribute holds a resource reference; the text
									// after the first slash is kept, so "@drawable/wall1" becomes
									// "wall1".
									String drawableName = xpp.getAttributeValue(0);
									int slashIndex = drawableName.indexOf('/');
									if (slashIndex >= 0) {
										drawableName = drawableName.substring(slashIndex + 1);
										t.mWallpapers.add(drawableName);
									} else {
										Log.e("genie", "ThemeUtils.readWallpapers(): " + packageNameOfResources
												+ " could not parse drawableName " + drawableName
												+ " using res/xml/theme_wallpapers.xml (Nova)");
									}
								}
							}
							xpp.next();
						}
						xpp.close();
					}
					if (t.mWallpapers.size() > 0) {
						if (DEBUGGING)
							Log.d("genie", "ThemeUtils.readWallpapers() found " + t.mWallpapers.size()
									+ " wallpapers using method res/xml/theme_wallpaper.xml (Nova)");
					} else {
						// Fall back to the single default wallpaper name
						t.mWallpapers.add("theme_wallpaper");
						if (DEBUGGING)
							Log.d("genie", "ThemeUtils.readWallpapers() found " + t.mWallpapers.size()
									+ " wallpapers by just adding theme_wallpaper (ADW)");
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the search early and keeps whatever names were already added.
			Log.e("genie", "ThemeUtils.readWallpapers(): got " + e);
		}
	}

	/**
	 * Builds a new bitmap of the same size and config and writes each pixel with red, green and
	 * blue flipped and alpha kept. For example ARGB (200,10,20,250) becomes (200,245,235,5); the
	 * original is not changed.
	 */
	public static Bitmap invert(Bitmap original) {
		// Create mutable Bitmap to hold the inverted image
		Bitmap inversion = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());

		// Get info about Bitmap
		int width = original.getWidth();
		int height = original.getHeight();
		int A, R, G, B;

		// Mutate the Bitmap
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// Get one pixel
				int pixelColor = original.getPixel(x, y);
				// Save the alpha information
				A = Color.alpha(pixelColor);
				// Inverts each pixel for red,green and blue intensity
				R = 255 - Color.red(pixelColor);
				G = 255 - Color.green(pixelColor);
				B = 255 - Color.blue(pixelColor);
				// Set newly modified pixel in the new bitmap
				inversion.setPixel(x, y, Color.argb(A, R, G, B));
			}

		// Return inverted image!
		return inversion;
	}

	/**
	 * Limits the longer side to 800 pixels and keeps the aspect ratio. For example 1600x1200 gives
	 * ratio 0.5 and 800x600, and 600x1000 gives 0.8 and 480x800; a square image takes the width
	 * branch.
	 */
	public static Bitmap scaleDownIfNecessary(Bitmap realImage) {
		int maxImageSize = 800;

		int width = realImage.getWidth();
		int height = realImage.getHeight();

		if (DEBUGGING)
			Log.v("genie", "scaleDownIfNecessary " + width + "x" + height);

		// Determine how much to scale image down
		float ratio = 1;
		if (width > maxImageSize && width >= height) {
			// width is bigger or equal
			ratio = (float) maxImageSize / width;
		}
		if (height > maxImageSize && width < height) {
			// height is bigger
			ratio = (float) maxImageSize / height;
		}

		// Casting to int truncates, so a side can come out one pixel short of the exact ratio.
		width = (int) (width * ratio);
		height = (int) (height * ratio);

		if (DEBUGGING)
			Log.v("genie", "scaleDownIfNecessary " + width + "x" + height);

		Bitmap bitmap = null;
		try {
			// An image within the limit is returned as the same object, not a copy. If scaling
			// throws, null is returned.
			if (ratio < 1) {
				bitmap = Bitmap.createScaledBitmap(realImage, width, height, false);
			} else {
				bitmap = realImage;
			}
		} catch (Exception e) {
			Log.e("genie", "scaleDownIfNecessary " + e.toString());
		}

		return bitmap;
	}
}
