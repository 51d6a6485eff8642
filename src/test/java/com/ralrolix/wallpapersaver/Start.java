/*
 * The app's start under Robolectric, doing the host's part only: it sets the phone's wallpapers
 * and storage access from the command line, launches MainActivity as the launcher would, lets
 * loading finish and prints what the screen shows; with -Dsave=home or lock it presses that
 * card's save button and prints the outcome. Not a test: run it with the README's start command.
 */
package com.ralrolix.wallpapersaver;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import wallpaper.WallpaperViewHolder;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android host for the single start method, which drives MainActivity
 * from system properties and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The external directory has to exist before launch, because a save writes into Pictures
        // under it.
        ShadowEnvironment.addExternalDir("sdcard");
        // Only the value "denied" withdraws access; any other value, or none, leaves the default
        // mode.
        if ("denied".equals(System.getProperty("access"))) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        }
        setWallpaper(app, System.getProperty("home"), WallpaperManager.FLAG_SYSTEM);
        setWallpaper(app, System.getProperty("lock"), WallpaperManager.FLAG_LOCK);

        // Unlike setup(), this chain stops after resume(), the point at which the activity has
        // chosen between the grant card and the wallpaper cards.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Without access no cards load, so the run ends here without waiting.
        if (activity.grantCard.getVisibility() == View.VISIBLE) {
            System.out.println("Storage access is missing: the grant card shows.");
            return;
        }
        // Unlike the tests' wait, this one doesn't fail on a timeout; it prints whatever the cards
        // show after the last round.
        waitFor(() -> !activity.homeCard.status.getText().toString().startsWith("Reading"));
        print(activity.homeCard);
        print(activity.lockCard);

        String save = System.getProperty("save", "");
        if (save.isEmpty()) return;
        // Any value other than "lock", including a mistyped one, saves the home card.
        WallpaperViewHolder card = save.equals("lock") ? activity.lockCard : activity.homeCard;
        card.saveButton.performClick();
        waitFor(card.saveButton::isEnabled);
        System.out.println("After saving " + save + ": " + card.status.getText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Prints every row in the primary external images collection. A null cursor prints
            // nothing.
            while (rows != null && rows.moveToNext()) {
                System.out.println("Saved file: " + rows.getString(0) + "/" + rows.getString(1) + ", "
                        + new File(rows.getString(2)).length() + " bytes");
            }
        }
    }

    /**
     * A missing or empty property leaves that screen without a wallpaper. A path that can't be
     * opened throws out of start and ends the run.
     */
    private static void setWallpaper(Application app, String path, int which) throws Exception {
        if (path == null || path.isEmpty()) return;
        try (InputStream input = new FileInputStream(path)) {
            WallpaperManager.getInstance(app).setStream(input, null, true, which);
        }
    }

    /**
     * Runs up to 100 rounds of a 100 ms sleep, idling the main looper after each. It returns
     * silently on a timeout, and an interrupt propagates to the caller.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints the card's title and status, then whether its preview and save button are visible.
     */
    private static void print(WallpaperViewHolder card) {
        System.out.println(card.title.getText() + ": " + card.status.getText());
        System.out.println("  preview " + (card.preview.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", save button " + (card.saveButton.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
