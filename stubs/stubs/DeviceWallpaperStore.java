/*
 * Stand-in for the phone's wallpaper store under Robolectric (not app code; the README names it).
 * Robolectric's own shadow hands back a PNG re-encoding of the picture and gives the lock screen
 * an id before one is set; like a phone, this one keeps the bytes given to setStream for each
 * screen, hands them back as the wallpaper file, and gives -1 as the id of a screen with no
 * picture. A picture given to setBitmap has no file, as a phone's built-in one; getDrawable shows
 * it, and the lock screen shows the home picture while it has none of its own.
 */
package stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@Implements(WallpaperManager.class)
public class DeviceWallpaperStore extends ShadowWallpaperManager {
    private static final Map<Integer, byte[]> files = new HashMap<>();

    @Implementation
    @Override
    protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which) {
        byte[] data;
        try {
            data = stream.readAllBytes();
        } catch (IOException failure) {
            return 0;
        }
        for (int flag : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            if ((which & flag) != 0) files.put(flag, data);
        }
        try {
            return super.setStream(new ByteArrayInputStream(data), visibleCropHint, allowBackup, which);
        } catch (RuntimeException undecodable) {
            // The file is kept as given, though it shows no picture.
            return 0;
        }
    }

    @Implementation
    @Override
    protected int setBitmap(Bitmap image, Rect visibleCropHint, boolean allowBackup, int which) {
        files.keySet().removeIf(flag -> (which & flag) != 0);
        return super.setBitmap(image, visibleCropHint, allowBackup, which);
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor getWallpaperFile(int which) {
        byte[] data = files.get(which);
        if (data == null) return null;
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wallpaper_" + which);
            Files.write(file.toPath(), data);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException failure) {
            return null;
        }
    }

    @Implementation
    @Override
    protected int getWallpaperId(int which) {
        return getBitmap(which) != null ? super.getWallpaperId(which) : -1;
    }

    @Implementation
    protected Drawable getDrawable() {
        return getDrawable(WallpaperManager.FLAG_SYSTEM);
    }

    @Implementation
    protected Drawable getDrawable(int which) {
        Bitmap image = getBitmap(which);
        if (image == null) image = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return image == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), image);
    }

    @Resetter
    public static void reset() {
        files.clear();
        ShadowWallpaperManager.reset();
    }
}
