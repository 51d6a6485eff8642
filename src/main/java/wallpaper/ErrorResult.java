/*
 * Holds the user-facing explanation that is shown on a card in place of an image.
 */
package wallpaper;

// Nothing savable, with the reason to show instead.
public final class ErrorResult extends WallpaperResult {
    public final String message;

    public ErrorResult(String message) {
        this.message = message;
    }
}
