/*
 * Base type for ErrorResult, BitmapResult and PngResult, which the readers return and the cards
 * bind. Two static helpers sit here as well: one closes a resource while keeping an earlier
 * throwable, and one maps a MIME type to a file extension.
 */
package wallpaper;

import platform.ApiLevel;
import reflection.SuppressedMethod;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Outcome of reading one wallpaper: its bytes, or why there are none.
public abstract class WallpaperResult {
    // Closes the resource; a close() failure is attached to the given throwable
    // as suppressed, reflectively on API levels below 19.
    public static final void closeSuppressed(Closeable closeable, Throwable th) throws IllegalAccessException, InvocationTargetException {
        try {
            closeable.close();
        } catch (Throwable exception) {
            // When close throws the very throwable passed in, it is skipped, because a throwable
            // cannot suppress itself.
            if (th != exception) {
                Integer num = ApiLevel.version;
                // A null version falls through to the direct addSuppressed call.
                if (num != null && num.intValue() < 19) {
                    Method method = SuppressedMethod.addSuppressed;
                    if (method != null) {
                        method.invoke(th, exception);
                    }
                } else {
                    th.addSuppressed(exception);
                }
            }
        }
    }

    // Extension for a MIME type; the default branch is PNG, which
    // is also the fallback for anything unrecognized.
    public static String extensionForMime(String str) {
        // A null type makes the string switch throw NullPointerException. "image/png" and an
        // unlisted type such as "image/bmp" both give "png".
        switch (str) {
            case "image/heic":
                return "heic";
            case "image/jpeg":
                return "jpg";
            case "image/webp":
                return "webp";
            case "image/gif":
                return "gif";
            default:
                return "png";
        }
    }
}
