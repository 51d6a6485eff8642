/*
 * Result whose bytes keep their original encoding. Its mimeType goes to WallpaperSaveTask, which
 * picks the file extension from it.
 */
package wallpaper;

// Image bytes in their own format, with their MIME type and size.
public final class BitmapResult extends WallpaperResult {
    public final byte[] data;
    public final String mimeType;
    public final int width;
    public final int height;

    public BitmapResult(byte[] data, String mimeType, int width, int height) {
        this.data = data;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
