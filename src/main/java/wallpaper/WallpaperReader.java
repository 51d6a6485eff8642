/*
 * Turns one wallpaper into a WallpaperResult. screen 0 selects home and any other value selects
 * lock. Each path first asks MainActivity.readWallpaperFile for the stored file, using flag 1
 * (FLAG_SYSTEM) or 2 (FLAG_LOCK), and treats null as not available. It then picks among encoding a
 * drawable, reporting a live wallpaper, and another ErrorResult.
 */
package wallpaper;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.ralrolix.wallpapersaver.MainActivity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

// Resolve one wallpaper (home or lock) to image bytes, or to
// why there is none.
public final class WallpaperReader {
    /**
     * 0 reads home; every other value takes the lock path.
     */
    public final int screen;
    public final MainActivity activity;

    public WallpaperReader(MainActivity activity, int screen) {
        this.screen = screen;
        this.activity = activity;
    }

    public final WallpaperResult load() throws IOException, IllegalAccessException, InvocationTargetException {
        MainActivity mainActivity = this.activity;
        switch (screen) {
            case 0: {
                // Prefer the stored wallpaper file; otherwise fall back to the drawable.
                WallpaperResult readWallpaperFile = mainActivity.readWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                if (readWallpaperFile == null) {
                    // A non-null WallpaperInfo means a live wallpaper, which has no still image to
                    // encode.
                    if (mainActivity.getWallpaperManager().getWallpaperInfo() != null) {
                        readWallpaperFile = new ErrorResult(
                                "A live wallpaper is set here. Live wallpapers are animated, so there is no single photo to save.");
                    } else {
                        // With no flag, getDrawable returns the home screen's image.
                        Drawable drawable = mainActivity.getWallpaperManager().getDrawable();
                        if (drawable == null) {
                            readWallpaperFile = new ErrorResult("No wallpaper is set.");
                        } else {
                            readWallpaperFile = mainActivity.encodeDrawable(drawable);
                        }
                    }
                }
                return readWallpaperFile;
            }
            default: {
                WallpaperResult readWallpaperFile2 = mainActivity.readWallpaperFile(WallpaperManager.FLAG_LOCK);
                if (readWallpaperFile2 == null) {
                    // getWallpaperId(FLAG_LOCK) is negative when no separate lock wallpaper is
                    // set, so the lock screen mirrors home.
                    if (mainActivity.getWallpaperManager().getWallpaperId(WallpaperManager.FLAG_LOCK) < 0) {
                        readWallpaperFile2 = new ErrorResult(
                                "The lock screen uses the same picture as the home screen, so save it from the card above.");
                    } else {
                        // The flag-taking getWallpaperInfo and getDrawable exist only from API 34,
                        // so older devices go straight to the error below.
                        if (Build.VERSION.SDK_INT >= 34) {
                            if (WallpaperHelper.getLockWallpaperInfo(mainActivity.getWallpaperManager()) != null) {
                                return new ErrorResult(
                                        "A live wallpaper is set on the lock screen, so there is no single photo to save.");
                            }
                            Drawable drawable = WallpaperHelper.getLockScreenDrawable(mainActivity.getWallpaperManager());
                            // A null drawable on API 34 or later falls through to the same message
                            // that older devices get.
                            if (drawable != null) {
                                return mainActivity.encodeDrawable(drawable);
                            }
                        }
                        readWallpaperFile2 = new ErrorResult(
                                "This phone's lock screen keeps its picture outside Android's shared wallpaper store, so it cannot be read here.");
                    }
                }
                return readWallpaperFile2;
            }
        }
    }
}
