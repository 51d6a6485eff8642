/*
 * Drives MainActivity under Robolectric and checks what its cards, buttons, toasts and the
 * MediaStore show for different device states. Storage access is set through the AppOpsManager
 * mode, and wallpapers through WallpaperManager.setStream or setBitmap, before the activity is
 * built, because the activity reads both as it starts. Reading and saving finish asynchronously,
 * so tests wait through loaded or waitFor, which poll while idling the main looper. setUp clears
 * DeviceWallpaperStore's static byte map before each test so wallpapers don't carry over between
 * tests; FailingWallpaperStore shares its static failure field with the test that sets it.
 */
package com.ralrolix.wallpapersaver;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.DeviceWallpaperStore;
import wallpaper.BitmapResult;
import wallpaper.WallpaperResult;
import wallpaper.WallpaperViewHolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so these fields are fetched again every time;
     * wallpapers is the manager the tests write pictures into.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WallpaperManager wallpapers = WallpaperManager.getInstance(app);

    @Before
    public void setUp() {
        // Gives Environment an external storage directory; the save tests write under it and read
        // the saved file back through the DATA path.
        ShadowEnvironment.addExternalDir("sdcard");
        // Clears the per-screen bytes kept by DeviceWallpaperStore and Robolectric's own wallpaper
        // state, so each test starts with no wallpaper on either screen.
        DeviceWallpaperStore.reset();
    }

    // Launch shows the grant card without access, and onResume re-checks.
    @Test
    public void launchShowsGrantCardUntilAccessIsGrantedAndResumed() {
        // Access has to be withdrawn before setup(), since the card that shows is chosen during
        // launch.
        setAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.grantCard.getVisibility());
        assertEquals(View.GONE, activity.homeCard.root.getVisibility());
        assertEquals(View.GONE, activity.lockCard.root.getVisibility());

        // Changing the mode alone changes nothing on screen; only the pause().resume() round trip
        // that follows makes the cards switch, which shows the check runs again in onResume.
        setAccess(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals(View.GONE, activity.grantCard.getVisibility());
        assertEquals(View.VISIBLE, activity.homeCard.root.getVisibility());
        assertEquals("Home screen", activity.homeCard.title.getText().toString());
        assertEquals("Lock screen", activity.lockCard.title.getText().toString());
    }

    // The grant button opens this app's all-files-access page, or the full list.
    @Test
    public void grantButtonOpensAllFilesAccessSettings() {
        setAccess(AppOpsManager.MODE_IGNORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.grantButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", started.getAction());
        // The data URI names this app's own package, so Settings opens the page for this app.
        assertEquals("package:com.ralrolix.wallpapersaver", started.getDataString());

        // Where only the full list can be opened, the per-app page throws and the list opens.
        shadowOf(app).checkActivities(true);
        // Only the general list action gets a ResolveInfo. With checkActivities(true), Robolectric
        // throws for the per-app intent, which has none, so the second click has to fall back to
        // this action.
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "AllFilesAccess";
        Intent fallback = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, list);
        activity.findViewById(R.id.grantButton).performClick();
        assertEquals(fallback.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionResultRechecksOnlyForItsRequestCode() {
        setAccess(AppOpsManager.MODE_IGNORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setAccess(AppOpsManager.MODE_ALLOWED);
        // The permission and grant arrays are empty, so only the request code and the app-op mode,
        // switched to allowed just above, decide the outcome. Code 2 leaves the grant card in
        // place; code 1 makes it go.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.grantCard.getVisibility());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(View.GONE, activity.grantCard.getVisibility());
        // Once access is granted the cards load. With nothing set, the home card reports that no
        // wallpaper is set.
        loaded(activity);
        assertEquals("No wallpaper is set.", activity.homeCard.status.getText().toString());
    }

    // Each card reads its file, shows its preview and offers saving.
    @Test
    public void cardsShowTheOriginalFilesWithPreviews() throws Exception {
        byte[] home = image(40, 30, Bitmap.CompressFormat.JPEG);
        byte[] lock = image(20, 10, Bitmap.CompressFormat.PNG);
        // Each screen gets its own bytes through its own flag, so the two cards can be checked
        // against different sizes and formats.
        wallpapers.setStream(new ByteArrayInputStream(home), null, true, WallpaperManager.FLAG_SYSTEM);
        wallpapers.setStream(new ByteArrayInputStream(lock), null, true, WallpaperManager.FLAG_LOCK);
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The expected size is home.length, the exact count of bytes given to setStream, so the
        // card has to show the stored file as it is and not a re-encoded copy.
        assertEquals("Original photo · 40 × 30 · JPEG · " + home.length + " bytes",
                activity.homeCard.status.getText().toString());
        assertEquals("Original photo · 20 × 10 · PNG · " + lock.length + " bytes",
                activity.lockCard.status.getText().toString());
        for (WallpaperViewHolder card : new WallpaperViewHolder[]{activity.homeCard, activity.lockCard}) {
            assertEquals(View.VISIBLE, card.preview.getVisibility());
            assertEquals(View.VISIBLE, card.saveButton.getVisibility());
        }
    }

    @Test
    public void withoutFilesCardsSayWhyOrShowThePhonesOwnCopy() throws Exception {
        // With no wallpaper at all, the home card explains why and hides its save button.
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("No wallpaper is set.", activity.homeCard.status.getText().toString());
        assertEquals(View.GONE, activity.homeCard.saveButton.getVisibility());

        // Home set alone: the lock screen has no id of its own.
        wallpapers.setStream(new ByteArrayInputStream(image(40, 30, Bitmap.CompressFormat.JPEG)), null, true,
                WallpaperManager.FLAG_SYSTEM);
        // A fresh activity is built after each change to the store, so the new state is read at
        // launch.
        activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("The lock screen uses the same picture as the home screen, so save it from the card above.",
                activity.lockCard.status.getText().toString());

        // Pictures with no file are encoded from the drawable, on home and (API 34+) lock.
        wallpapers.setBitmap(Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888), null, true,
                WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        // setBitmap drops the stored file for every flag in which. After the call above set both
        // flags, neither screen has a file, and this call gives the lock screen its own 6 × 4
        // bitmap. Both cards then fall back to the drawable and report its size.
        wallpapers.setBitmap(Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), null, true,
                WallpaperManager.FLAG_LOCK);
        activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("12 × 8 · the phone's own copy of this wallpaper", activity.homeCard.status.getText().toString());
        assertEquals("6 × 4 · the phone's own copy of this wallpaper", activity.lockCard.status.getText().toString());
        // A lock card built from the drawable still offers saving.
        assertEquals(View.VISIBLE, activity.lockCard.saveButton.getVisibility());
    }

    // Read failures become error texts, with preview and save hidden.
    @Test
    @Config(shadows = FailingWallpaperStore.class)
    public void readFailuresShowTheirErrorText() {
        // Each row pairs a throwable raised by getWallpaperFile with the home status text expected
        // for it.
        Object[][] cases = {
                {new SecurityException(), "Android declined to share this wallpaper. Try allowing access again."},
                {new OutOfMemoryError(), "This wallpaper is too large to open on this phone."},
                {new IllegalStateException(), "This wallpaper could not be read."},
        };
        for (Object[] failure : cases) {
            // The field is static so that the shadow instance Robolectric creates reads the value
            // set here; it is set before the build because reading starts at launch.
            FailingWallpaperStore.failure = (Throwable) failure[0];
            MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertEquals(failure[1], activity.homeCard.status.getText().toString());
            assertEquals(View.GONE, activity.homeCard.preview.getVisibility());
            assertEquals(View.GONE, activity.homeCard.saveButton.getVisibility());
        }
    }

    // Saving writes the original bytes into Pictures/Wallpaper Saver.
    @Test
    public void saveWritesTheFileIntoTheAlbum() throws Exception {
        byte[] home = image(40, 30, Bitmap.CompressFormat.JPEG);
        wallpapers.setStream(new ByteArrayInputStream(home), null, true, WallpaperManager.FLAG_SYSTEM);
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        activity.homeCard.saveButton.performClick();
        // The button is disabled as soon as it is clicked. Once it is enabled again the save has
        // finished, which is the condition waitFor polls.
        assertFalse(activity.homeCard.saveButton.isEnabled());
        waitFor(activity.homeCard.saveButton::isEnabled);

        String status = activity.homeCard.status.getText().toString();
        // The name has to carry eight digits, a dash and six digits after "Wallpaper-home-", with
        // a .jpg extension for the JPEG bytes. Passing status as the message shows the real text
        // if the match fails.
        assertTrue(status, status.matches("Saved to Pictures/Wallpaper Saver as Wallpaper-home-\\d{8}-\\d{6}\\.jpg"));
        assertEquals("Saved to your photos", ShadowToast.getTextOfLatestToast());
        try (Cursor row = app.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Exactly one image row has to exist, so the save adds a single entry.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertTrue(status.endsWith(row.getString(0)));
            assertTrue(row.getString(1).startsWith("Pictures/Wallpaper Saver"));
            // IS_PENDING has to read 0, so the pending flag is cleared once the bytes are written.
            assertEquals(0, row.getInt(2));
            // The file at the DATA path has to hold the same bytes as the original wallpaper.
            assertArrayEquals(home, Files.readAllBytes(new File(row.getString(3)).toPath()));
        }
    }

    @Test
    public void failedSaveShowsTheFailureToastAndReenablesTheButton() throws Exception {
        wallpapers.setStream(new ByteArrayInputStream(image(40, 30, Bitmap.CompressFormat.JPEG)), null, true,
                WallpaperManager.FLAG_SYSTEM);
        MainActivity activity = loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A file where the album folder should be makes the write fail.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // The check passes whether Pictures was just created or already existed.
        assertTrue(pictures.mkdirs() || pictures.isDirectory());
        // A plain file takes the album folder's name, so the folder can't be created and the save
        // fails.
        assertTrue(new File(pictures, "Wallpaper Saver").createNewFile());
        String before = activity.homeCard.status.getText().toString();
        activity.homeCard.saveButton.performClick();
        waitFor(activity.homeCard.saveButton::isEnabled);
        assertEquals("Could not save. Check that your phone has free space.", ShadowToast.getTextOfLatestToast());
        // A failed save reports itself only through the toast; the card's status stays as it was.
        assertEquals(before, activity.homeCard.status.getText().toString());
    }

    // onDestroy stops the executor.
    @Test
    public void destroyStopsTheExecutor() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        // executor is reachable from the test and has to be shut down once destroy() has run.
        assertTrue(controller.get().executor.isShutdown());
    }

    // Type detection by the first bytes; anything unknown is labelled PNG.
    @Test
    public void typeIsDetectedFromTheFirstBytes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every row is a set of bytes and the MIME type expected for them. The last row holds text
        // that is not an image and expects image/png as the default.
        Object[][] cases = {
                {image(4, 3, Bitmap.CompressFormat.JPEG), "image/jpeg"},
                {image(4, 3, Bitmap.CompressFormat.PNG), "image/png"},
                {"RIFF\0\0\0\0WEBPVP8 data".getBytes(StandardCharsets.ISO_8859_1), "image/webp"},
                {"\0\0\0\u0018ftypheic data".getBytes(StandardCharsets.ISO_8859_1), "image/heic"},
                {"GIF89a\1\0\1\0\0\0\0,\0\0\0\0\1\0\1\0\0\2\2D\1\0;".getBytes(StandardCharsets.ISO_8859_1), "image/gif"},
                {"plain text, no image".getBytes(StandardCharsets.ISO_8859_1), "image/png"},
        };
        for (Object[] type : cases) {
            byte[] data = (byte[]) type[0];
            // The bytes are stored even when the shadow can't decode them, because
            // DeviceWallpaperStore keeps them before decoding and returns 0 on failure. Each call
            // replaces the previous home file.
            wallpapers.setStream(new ByteArrayInputStream(data), null, true, WallpaperManager.FLAG_SYSTEM);
            // The message argument is the data read as ISO-8859-1, which names the failing row.
            assertEquals(new String(data, StandardCharsets.ISO_8859_1), type[1], activity.readWallpaperFile(WallpaperManager.FLAG_SYSTEM).mimeType);
        }
    }

    @Test
    public void sizeTextUsesMegabytesKilobytesOrBytes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2621440 is 2.5 × 1048576, shown as "2.5 MB". 5000 / 1024 is about 4.88, shown as "4 KB",
        // so kilobytes drop the fraction rather than round up. 900 is below 1024, so it is shown
        // in bytes.
        String[][] cases = {{"2621440", "2.5 MB"}, {"5000", "4 KB"}, {"900", "900 bytes"}};
        for (String[] size : cases) {
            byte[] data = new byte[Integer.parseInt(size[0])];
            // bindResult is called directly with a BitmapResult of data, MIME type, width and
            // height. Only the array's length matters; the "WEBP" label comes from the MIME type.
            activity.bindResult(activity.homeCard, new BitmapResult(data, "image/webp", 3, 2), "home");
            assertEquals("Original photo · 3 × 2 · WEBP · " + size[1], activity.homeCard.status.getText().toString());
        }
    }

    @Test
    public void previewIsSampledByPowersOfTwoNoNarrowerThanTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        activity.showPreview(activity.homeCard, image(screen * 5, 10, Bitmap.CompressFormat.PNG));
        Bitmap shown = ((BitmapDrawable) activity.homeCard.preview.getDrawable()).getBitmap();
        // For an image 5 screens wide, a sample size of 4 leaves 1.25 screens and 8 would leave
        // 0.625. The expected width of screen × 5 / 4 therefore means 4, the largest power of two
        // that keeps the preview at least as wide as the screen.
        assertEquals(screen * 5 / 4, shown.getWidth());
    }

    @Test
    public void extensionForMimeMapsKnownTypesAndDefaultsToPng() {
        // image/bmp has no entry of its own and falls back to png.
        String[][] cases = {{"image/heic", "heic"}, {"image/jpeg", "jpg"}, {"image/webp", "webp"},
                {"image/gif", "gif"}, {"image/png", "png"}, {"image/bmp", "png"}};
        for (String[] type : cases) {
            assertEquals(type[1], WallpaperResult.extensionForMime(type[0]));
        }
    }

    @Test
    public void closeSuppressedAddsTheCloseFailureButNeverTheThrowableItself() throws Exception {
        Throwable first = new IOException("read");
        IOException close = new IOException("close");
        // The lambda is a Closeable whose close throws, so the close failure has to be attached to
        // first as a suppressed exception.
        WallpaperResult.closeSuppressed(() -> { throw close; }, first);
        assertArrayEquals(new Throwable[]{close}, first.getSuppressed());

        IOException same = new IOException("same");
        // Throwable.addSuppressed throws IllegalArgumentException when a throwable is given
        // itself. When close throws the very throwable passed in, nothing may be added and no
        // exception may escape.
        WallpaperResult.closeSuppressed(() -> { throw same; }, same);
        assertEquals(0, same.getSuppressed().length);
    }

    /** A wallpaper store whose file cannot be read, for the read-failure paths. */
    @Implements(WallpaperManager.class)
    public static class FailingWallpaperStore extends DeviceWallpaperStore {
        static Throwable failure;

        @Implementation
        @Override
        protected ParcelFileDescriptor getWallpaperFile(int which) {
            // An Error can't be cast to RuntimeException, so OutOfMemoryError is rethrown here.
            // SecurityException and IllegalStateException take the cast below.
            if (failure instanceof Error) throw (Error) failure;
            throw (RuntimeException) failure;
        }
    }

    private void setAccess(int mode) {
        // Sets the all-files-access app-op for this process's uid and the app's package;
        // MainActivity's access check reads this mode.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static MainActivity loaded(MainActivity activity) {
        // Loading counts as finished once the home status no longer starts with "Reading". The
        // activity is returned so calls can be chained.
        waitFor(() -> !activity.homeCard.status.getText().toString().startsWith("Reading"));
        return activity;
    }

    private static void waitFor(BooleanSupplier done) {
        // Runs at most 100 rounds of a 50 ms sleep, about five seconds in all. Each round idles
        // the main looper so results posted from the worker thread get applied. A condition that
        // is already true returns at once.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                // The interrupt is rethrown as an AssertionError, so waitFor declares no checked
                // exception.
                throw new AssertionError(stop);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with "timed out" if the condition is still false after the last round.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank ARGB bitmap of the given size. The quality of 90 affects JPEG output
        // only, since PNG compression is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }
}
