/*
 * Saves of this type always use image/png, because it carries no MIME type of its own.
 */
package wallpaper;

// PNG-encoded image bytes with their size.
public final class PngResult extends WallpaperResult {
    public final byte[] data;
    public final int width;
    public final int height;

    public PngResult(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }
}
