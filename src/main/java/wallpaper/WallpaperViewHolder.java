/*
 * Looks up a card's title, preview, status and save views once by id and keeps them with the
 * card's root view. MainThreadTask and SaveClickListener then use the stored status and saveButton
 * fields instead of searching again.
 */
package wallpaper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import checks.NullChecks;
import com.ralrolix.wallpapersaver.R;

/** Resolved views of one wallpaper card. */
public final class WallpaperViewHolder {
    public final TextView title;
    public final ImageView preview;
    public final TextView status;
    public final Button saveButton;
    public final View root;

    /**
     * Each lookup is null-checked before its cast. A layout that lacks any of the four ids
     * therefore fails here in the constructor, not later when a field is first used.
     */
    public WallpaperViewHolder(View itemView) {
        View findViewById = itemView.findViewById(R.id.title);
        NullChecks.checkNotNullValue(findViewById, "findViewById(...)");
        this.title = (TextView) findViewById;
        View findViewById2 = itemView.findViewById(R.id.preview);
        NullChecks.checkNotNullValue(findViewById2, "findViewById(...)");
        this.preview = (ImageView) findViewById2;
        View findViewById3 = itemView.findViewById(R.id.status);
        NullChecks.checkNotNullValue(findViewById3, "findViewById(...)");
        this.status = (TextView) findViewById3;
        View findViewById4 = itemView.findViewById(R.id.save);
        NullChecks.checkNotNullValue(findViewById4, "findViewById(...)");
        this.saveButton = (Button) findViewById4;
        this.root = itemView;
    }
}
