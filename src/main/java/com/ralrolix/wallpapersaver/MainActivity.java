/*
 * Shows the phone's home-screen and lock-screen wallpapers on two cards and lets the user save
 * them to a Pictures album. Each resume re-checks storage access and toggles between a grant card
 * and the two wallpaper cards. When access is present, the wallpapers are reloaded on a single
 * background thread through a loader that is given this activity. The public helpers serve that
 * loader and the click listeners. They read the raw wallpaper file, render a drawable to PNG, turn
 * read failures into error results, bind a result to a card and write bytes to the gallery.
 */
package com.ralrolix.wallpapersaver;

import wallpaper.BitmapResult;
import wallpaper.ErrorResult;
import wallpaper.PngResult;
import wallpaper.SaveClickListener;
import wallpaper.StoragePermissionListener;
import wallpaper.WallpaperLoader;
import wallpaper.WallpaperReader;
import wallpaper.WallpaperResult;
import wallpaper.WallpaperViewHolder;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import text.TextCharsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Request code for the storage prompt; onRequestPermissionsResult re-checks access only for
     * this code.
     */
    private static final int REQUEST_STORAGE = 1;
    /**
     * Folder name under Pictures, used by both save paths.
     */
    private static final String ALBUM = "Wallpaper Saver";

    /**
     * One worker thread, so queued loads run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shown only while storage access is missing, in place of both wallpaper cards.
     */
    public View grantCard;
    public WallpaperViewHolder homeCard;
    public WallpaperViewHolder lockCard;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        grantCard = findViewById(R.id.grantCard);
        homeCard = new WallpaperViewHolder(findViewById(R.id.homeCard));
        homeCard.title.setText(R.string.home_title);
        lockCard = new WallpaperViewHolder(findViewById(R.id.lockCard));
        lockCard.title.setText(R.string.lock_title);
        ((Button) findViewById(R.id.grantButton)).setOnClickListener(new StoragePermissionListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-checking on every resume picks up access granted outside the app, and it also starts
        // a fresh load each time access is present.
        updatePermissionState();
    }

    @Override
    public final void onDestroy() {
        // Discards queued loads and interrupts a running one; any later execute call is rejected
        // with RejectedExecutionException.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            updatePermissionState();
        }
    }

    public final WallpaperManager getWallpaperManager() {
        return WallpaperManager.getInstance(this);
    }

    /**
     * On API 28 with read granted but write refused, the result is false and the grant card stays
     * visible.
     */
    public final void updatePermissionState() {
        boolean allowed;
        // From API 33 the check depends only on all-files access, not on the runtime read
        // permission.
        if (Build.VERSION.SDK_INT >= 33) {
            allowed = Environment.isExternalStorageManager();
        } else {
            boolean read = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            // From API 29 write permission is treated as granted, so only read is needed there.
            boolean write = Build.VERSION.SDK_INT >= 29
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            allowed = read && write;
        }
        grantCard.setVisibility(allowed ? View.GONE : View.VISIBLE);
        homeCard.root.setVisibility(allowed ? View.VISIBLE : View.GONE);
        lockCard.root.setVisibility(allowed ? View.VISIBLE : View.GONE);
        if (allowed) loadAll();
    }

    private void loadAll() {
        // Both cards are reset before the background work starts, so a stale save button cannot be
        // pressed while a reload is running.
        for (WallpaperViewHolder holder : Arrays.asList(homeCard, lockCard)) {
            holder.status.setText("Reading…");
            holder.saveButton.setVisibility(View.GONE);
        }
        executor.execute(new WallpaperLoader(this));
    }

    /**
     * Turns failures into user-facing ErrorResults. OutOfMemoryError is an Error, not an
     * Exception, so it needs its own catch. SecurityException must come before the generic catch,
     * or it would be handled as unknown. A null from load is passed through unchanged.
     */
    public static WallpaperResult loadWallpaperResult(WallpaperReader reader) {
        try {
            return reader.load();
        } catch (SecurityException denied) {
            return new ErrorResult("Android declined to share this wallpaper. Try allowing access again.");
        } catch (OutOfMemoryError large) {
            return new ErrorResult("This wallpaper is too large to open on this phone.");
        } catch (Exception unknown) {
            return new ErrorResult("This wallpaper could not be read.");
        }
    }

    /**
     * Returns null when the system has no file for the given flag or when the file is empty; read
     * errors propagate as IOException.
     */
    public final BitmapResult readWallpaperFile(int which) throws IOException {
        // Try-with-resources skips close for a null resource, so the null check inside is enough.
        try (ParcelFileDescriptor descriptor = getWallpaperManager().getWallpaperFile(which)) {
            if (descriptor == null) return null;
            byte[] data;
            try (FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
                // available() may report 0, so the buffer starts at no less than one chunk and
                // grows as needed.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, input.available()));
                byte[] chunk = new byte[8192];
                for (int read = input.read(chunk); read >= 0; read = input.read(chunk)) {
                    buffer.write(chunk, 0, read);
                }
                data = buffer.toByteArray();
            }
            // An empty file is reported the same way as a missing one.
            if (data.length == 0) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Bounds-only decoding fills in width and height without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // Guess the image format from its leading magic bytes
            String mimeType;
            // Each length guard keeps the header reads in range; for example, the WEBP test reads
            // bytes 8 to 11, so it needs more than 12 bytes. Tests run in order, and the first
            // match wins.
            if (data.length > 3 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) {
                mimeType = "image/jpeg";
            } else if (data.length > 8 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N') {
                mimeType = "image/png";
            } else if (data.length > 12 && new String(data, 0, 4, TextCharsets.DEFAULT).equals("RIFF")
                    && new String(data, 8, 4, TextCharsets.DEFAULT).equals("WEBP")) {
                mimeType = "image/webp";
            } else if (data.length > 12 && new String(data, 4, 4, TextCharsets.DEFAULT).equals("ftyp")) {
                mimeType = "image/heic";
            } else if (data.length > 2 && data[0] == 'G' && data[1] == 'I') {
                mimeType = "image/gif";
            } else {
                // Anything unrecognised is labelled PNG.
                mimeType = "image/png";
            }
            return new BitmapResult(data, mimeType, bounds.outWidth, bounds.outHeight);
        }
    }

    /**
     * A BitmapDrawable with a bitmap is compressed as is. Other drawables are rasterised at their
     * intrinsic size, and a non-positive intrinsic dimension falls back to the screen's; a
     * drawable reporting -1 by -1 therefore becomes a full-screen bitmap.
     */
    public final PngResult encodeDrawable(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = Optional.of(drawable.getIntrinsicWidth())
                    .filter(x -> x > 0).orElse(getResources().getDisplayMetrics().widthPixels);
            int height = Optional.of(drawable.getIntrinsicHeight())
                    .filter(x -> x > 0).orElse(getResources().getDisplayMetrics().heightPixels);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Without explicit bounds the drawable would draw into its current bounds, which are
            // empty by default.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return new PngResult(output.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Picks the card layout by result type; null or any other type leaves the card unchanged. The
     * save listener's last argument is 0 for original-file results and 1 for re-encoded PNGs.
     */
    public final void bindResult(WallpaperViewHolder holder, WallpaperResult result, String baseName) {
        if (result instanceof ErrorResult) {
            holder.preview.setImageDrawable(null);
            holder.preview.setVisibility(View.GONE);
            holder.status.setText(((ErrorResult) result).message);
            holder.saveButton.setVisibility(View.GONE);
        } else if (result instanceof BitmapResult) {
            BitmapResult bitmapResult = (BitmapResult) result;
            showPreview(holder, bitmapResult.data);
            holder.saveButton.setVisibility(View.VISIBLE);
            String extension = WallpaperResult.extensionForMime(bitmapResult.mimeType).toUpperCase(Locale.US);
            // The extension helper may yield JPG, which is shown as JPEG.
            if (extension.equals("JPG")) extension = "JPEG";
            int size = bitmapResult.data.length;
            // 2621440 bytes gives "2.5 MB"; 5000 bytes gives "4 KB", because the KB value uses
            // integer division; 900 bytes gives "900 bytes".
            String sizeText = size >= 1048576
                    ? String.format(Locale.US, "%.1f MB", size / 1048576.0)
                    : size >= 1024 ? size / 1024 + " KB" : size + " bytes";
            holder.status.setText("Original photo · " + bitmapResult.width + " × " + bitmapResult.height
                    + " · " + extension + " · " + sizeText);
            holder.saveButton.setOnClickListener(new SaveClickListener(this, holder, result, baseName, 0));
        } else if (result instanceof PngResult) {
            PngResult pngResult = (PngResult) result;
            showPreview(holder, pngResult.data);
            holder.saveButton.setVisibility(View.VISIBLE);
            holder.status.setText(pngResult.width + " × " + pngResult.height
                    + " · the phone's own copy of this wallpaper");
            holder.saveButton.setOnClickListener(new SaveClickListener(this, holder, result, baseName, 1));
        }
    }

    /**
     * Decodes at a power-of-two sample size so the preview is no narrower than the screen. If the
     * data cannot be decoded, the bitmap is null and the preview is hidden.
     */
    public final void showPreview(WallpaperViewHolder holder, byte[] data) {
        int sample = 1;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int target = getResources().getDisplayMetrics().widthPixels;
        // Halve the decoded size while it still stays at least as wide as the screen
        while (bounds.outWidth / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        holder.preview.setImageBitmap(bitmap);
        holder.preview.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    /**
     * From API 29 the image is inserted through MediaStore. Earlier versions write the file
     * directly and then ask the media scanner to index it.
     */
    public final void saveToGallery(byte[] data, String mime, String fileName) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
            // A pending entry stays hidden from other apps until the flag is cleared after the
            // bytes are written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            uri = Optional.ofNullable(getContentResolver().insert(uri, values))
                    .orElseThrow(() -> new IllegalStateException("MediaStore refused the file"));
            try {
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    if (output == null) {
                        throw new IllegalStateException("No output stream");
                    }
                    output.write(data);
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } catch (Exception failure) {
                // On any failure the partly written entry is deleted before the exception is
                // rethrown, so no pending row is left behind.
                getContentResolver().delete(uri, null, null);
                throw failure;
            }
        } else {
            // Legacy path; a file of the same name in the album is overwritten, because
            // FileOutputStream truncates it.
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Could not create " + directory);
            File output = new File(directory, fileName);
            try (FileOutputStream stream = new FileOutputStream(output)) {
                stream.write(data);
            }
            // Scanning makes the new file visible in gallery apps; no completion callback is used.
            MediaScannerConnection.scanFile(this, new String[]{output.getAbsolutePath()},
                    new String[]{mime}, null);
        }
    }

}
