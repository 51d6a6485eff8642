/*
 * Stand-in for a class of the Android host (API 36), test class path only: Robolectric 4.18.1's
 * wallpaper shadow names it, and SDK 35 lacks it, so WallpaperManager could not load without it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
