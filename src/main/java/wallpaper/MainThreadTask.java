/*
 * Work posted through runOnUiThread by WallpaperSaveTask and WallpaperLoader, with the constructor
 * that is used setting kind. For kind 0, first is the card and second is the save message. For
 * kind 1, first is the home result and second is the lock result, and both are bound to the
 * activity's cards.
 */
package wallpaper;

import android.widget.Toast;

import checks.NullChecks;
import com.ralrolix.wallpapersaver.MainActivity;

// Runs on the UI thread: either reports a finished save on its card, or shows
// both freshly loaded cards. Kept off the background thread so no view is ever
// touched from the worker.
public final class MainThreadTask implements Runnable {
    /**
     * 0 means a save report and 1 means load results. run sends any value other than 0 to the load
     * branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final MainActivity activity;

    public MainThreadTask(WallpaperViewHolder viewHolder, String text, MainActivity activity) {
        this.kind = 0;
        this.first = viewHolder;
        this.second = text;
        this.activity = activity;
    }

    public MainThreadTask(MainActivity activity, WallpaperResult home, WallpaperResult lock) {
        this.kind = 1;
        this.activity = activity;
        this.first = home;
        this.second = lock;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.second;
        Object obj2 = this.first;
        MainActivity mainActivity = this.activity;
        switch (i) {
            // The button is re-enabled before the message is checked, so a failed save can be
            // retried.
            case 0:
                WallpaperViewHolder viewHolder = (WallpaperViewHolder) obj2;
                String str = (String) obj;
                int i2 = MainActivity.DEFAULT_INDEX;
                viewHolder.saveButton.setEnabled(true);
                // A null message means saveToGallery threw. The status line then keeps its old text
                // and only the failure toast shows.
                if (str != null) {
                    viewHolder.status.setText(str);
                    // A short, non-intrusive toast in addition to the status line.
                    Toast.makeText(mainActivity, "Saved to your photos", 0).show();
                    return;
                }
                // Duration 1 is Toast.LENGTH_LONG, which gives the longer failure text more time
                // than the 0 (LENGTH_SHORT) success toast.
                Toast.makeText(mainActivity, "Could not save. Check that your phone has free space.", 1).show();
                return;
            default:
                WallpaperResult wallpaperResult = (WallpaperResult) obj2;
                WallpaperResult wallpaperResult2 = (WallpaperResult) obj;
                // homeCard and lockCard must be set before loading finishes. If either is still
                // null, this branch ends by throwing instead of binding, and home is bound before
                // lock is checked.
                WallpaperViewHolder viewHolder2 = mainActivity.homeCard;
                if (viewHolder2 != null) {
                    mainActivity.bindResult(viewHolder2, wallpaperResult, "home");
                    WallpaperViewHolder viewHolder3 = mainActivity.lockCard;
                    if (viewHolder3 != null) {
                        mainActivity.bindResult(viewHolder3, wallpaperResult2, "lock");
                        return;
                    }
                    NullChecks.throwUninitialized("lock");
                    throw null;
                }
                NullChecks.throwUninitialized("home");
                throw null;
        }
    }
}
