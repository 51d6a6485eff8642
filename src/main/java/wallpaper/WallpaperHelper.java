/*
 * Two static wrappers pass WallpaperManager.FLAG_LOCK to getWallpaperInfo and getDrawable, so the
 * caller gets the lock screen's live wallpaper info or its still image drawable rather than the
 * home screen's.
 */
package wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

/**
 * Reads the lock-screen wallpaper through the WallpaperManager overloads that take a
 * wallpaper flag.
 */
public abstract class WallpaperHelper {

    public static WallpaperInfo getLockWallpaperInfo(WallpaperManager manager) {
        return manager.getWallpaperInfo(WallpaperManager.FLAG_LOCK);
    }

    public static Drawable getLockScreenDrawable(WallpaperManager manager) {
        return manager.getDrawable(WallpaperManager.FLAG_LOCK);
    }
}
