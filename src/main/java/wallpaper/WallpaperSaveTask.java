/*
 * Worker-thread job that writes one wallpaper's bytes through MainActivity.saveToGallery under a
 * generated file name, then posts a MainThreadTask to the UI thread with the outcome. The message
 * is the success text, or null when writing throws any exception, and MainThreadTask re-enables
 * the card's save button in both cases.
 */
package wallpaper;

import com.ralrolix.wallpapersaver.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Save one wallpaper under a timestamped name, then report the
// outcome back on the UI thread.
public final class WallpaperSaveTask implements Runnable {
    public final String label;
    public final String mimeType;
    public final MainActivity activity;
    public final byte[] data;
    public final WallpaperViewHolder holder;

    public WallpaperSaveTask(String label, String mimeType, MainActivity activity, byte[] data, WallpaperViewHolder holder) {
        this.label = label;
        this.mimeType = mimeType;
        this.activity = activity;
        this.data = data;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Locale.US keeps the digits Western whatever the device locale is, so the name's
        // timestamp part is stable.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        String extension = WallpaperResult.extensionForMime(mimeType);
        // For label "home" and "image/jpeg", the name is Wallpaper-home-<timestamp>.jpg.
        String fileName = "Wallpaper-" + label + "-" + timestamp + "." + extension;
        String message = null;
        try {
            activity.saveToGallery(data, mimeType, fileName);
            message = "Saved to Pictures/Wallpaper Saver as " + fileName;
        } catch (Exception e) {
            // A null message reports the failure on the UI thread.
        }
        // Posted even on failure, because only this task turns the disabled save button back on.
        activity.runOnUiThread(new MainThreadTask(holder, message, activity));
    }
}
