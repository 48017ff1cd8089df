// Stand-in for a host class: Robolectric 4.18.1's WallpaperManager shadow names
// android.app.wallpaper.WallpaperDescription (Android 16), which SDK 35's android-all lacks, so
// WallpaperManager could not load under Robolectric on SDK 35. Nothing calls it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
