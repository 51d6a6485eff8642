/*
 * Background job that resolves the home wallpaper (screen 0) and then the lock wallpaper (screen
 * 1) through WallpaperReader and MainActivity.loadWallpaperResult. It then posts both results in a
 * single MainThreadTask, so both cards are bound in one UI-thread step.
 */
package wallpaper;

import com.ralrolix.wallpapersaver.MainActivity;

// Collect the two wallpapers off the main thread, then show
// them on it.
public final class WallpaperLoader implements Runnable {
    public final MainActivity activity;

    public WallpaperLoader(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        WallpaperResult home = MainActivity.loadWallpaperResult(new WallpaperReader(mainActivity, 0));
        WallpaperResult lock = MainActivity.loadWallpaperResult(new WallpaperReader(mainActivity, 1));
        mainActivity.runOnUiThread(new MainThreadTask(mainActivity, home, lock));
    }
}
