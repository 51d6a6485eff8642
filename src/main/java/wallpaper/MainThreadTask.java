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

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (kind) {
            // The button is re-enabled before the message is checked, so a failed save can be
            // retried.
            case 0:
                WallpaperViewHolder viewHolder = (WallpaperViewHolder) first;
                String message = (String) second;
                viewHolder.saveButton.setEnabled(true);
                // A null message means saveToGallery threw. The status line then keeps its old text
                // and only the failure toast shows.
                if (message != null) {
                    viewHolder.status.setText(message);
                    // A short, non-intrusive toast in addition to the status line.
                    Toast.makeText(mainActivity, "Saved to your photos", Toast.LENGTH_SHORT).show();
                    return;
                }
                // LENGTH_LONG gives the longer failure text more time than the success toast.
                Toast.makeText(mainActivity, "Could not save. Check that your phone has free space.", Toast.LENGTH_LONG).show();
                return;
            default:
                WallpaperResult home = (WallpaperResult) first;
                WallpaperResult lock = (WallpaperResult) second;
                // homeCard and lockCard must be set before loading finishes. If either is still
                // null, this branch ends by throwing instead of binding, and home is bound before
                // lock is checked.
                WallpaperViewHolder homeCard = mainActivity.homeCard;
                if (homeCard != null) {
                    mainActivity.bindResult(homeCard, home, "home");
                    WallpaperViewHolder lockCard = mainActivity.lockCard;
                    if (lockCard != null) {
                        mainActivity.bindResult(lockCard, lock, "lock");
                        return;
                    }
                    NullChecks.throwUninitialized("lock");
                }
                NullChecks.throwUninitialized("home");
        }
    }
}
