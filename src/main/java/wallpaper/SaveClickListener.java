/*
 * Click handler for a card's save button, where kind says which WallpaperResult subtype was bound.
 * Kind 0 expects a BitmapResult and keeps its MIME type; any other value expects a PngResult and
 * saves it as image/png. Both paths disable the button and then submit a WallpaperSaveTask to the
 * activity's executor, so the write happens off the UI thread.
 */
package wallpaper;

import android.view.View;

import com.ralrolix.wallpapersaver.MainActivity;

// Save the wallpaper already on screen on a worker thread; the card's save
// button stays disabled until the save reports back.
public final class SaveClickListener implements View.OnClickListener {
    /**
     * Must match the class of result, because onClick casts without checking; a mismatch throws
     * ClassCastException.
     */
    public final int kind;
    public final WallpaperViewHolder holder;
    public final WallpaperResult result;
    public final String label;
    public final MainActivity activity;

    public SaveClickListener(MainActivity activity, WallpaperViewHolder holder, WallpaperResult result, String label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
        this.result = result;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                BitmapResult bitmapResult = (BitmapResult) result;
                byte[] data = bitmapResult.data;
                String mimeType = bitmapResult.mimeType;
                WallpaperViewHolder viewHolder = this.holder;
                // Disabled before the task is queued, so further taps cannot start another save.
                // MainThreadTask turns it back on when the save reports.
                viewHolder.saveButton.setEnabled(false);
                MainActivity mainActivity = this.activity;
                mainActivity.executor.execute(new WallpaperSaveTask(this.label, mimeType, mainActivity, data, viewHolder));
                return;
            }
            default: {
                byte[] data = ((PngResult) result).data;
                WallpaperViewHolder viewHolder = this.holder;
                viewHolder.saveButton.setEnabled(false);
                MainActivity mainActivity = this.activity;
                // PngResult carries no MIME type, so the type is fixed here, and extensionForMime
                // maps it to "png".
                mainActivity.executor.execute(new WallpaperSaveTask(this.label, "image/png", mainActivity, data, viewHolder));
                return;
            }
        }
    }
}
