/*
 * Click handler that sends the user toward storage access. On API 33 and above it opens the
 * per-app all-files-access settings page, and if starting that throws, it opens the full list
 * instead. Below API 33 it asks at runtime for read access, and adds write access below API 29.
 */
package wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import collections.ArrayCollection;
import com.ralrolix.wallpapersaver.MainActivity;

import java.util.ArrayList;

// On Android 13+ the "All files access" permission is granted from a special
// settings list rather than a dialog, so this opens this app's entry in that list.
public final class StoragePermissionListener implements View.OnClickListener {
    public final MainActivity activity;

    public StoragePermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        if (Build.VERSION.SDK_INT >= 33) {
            // The package: URI selects this app's own row rather than the list of all apps.
            Intent intent = new Intent(
                    "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + mainActivity.getPackageName()));
            try {
                mainActivity.startActivity(intent);
                return;
            } catch (Exception unused) {
                // Fall back to the full list when the per-app page cannot be opened.
                mainActivity.startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
                return;
            }
        }
        // Below Android 13: read is always requested; write only below Android 10.
        ArrayList<String> arrayList = new ArrayList<>(new ArrayCollection<>(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}));
        if (Build.VERSION.SDK_INT < 29) {
            arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // Request code 1 identifies this request when the result comes back to the activity's
        // permission callback.
        mainActivity.requestPermissions(arrayList.toArray(new String[0]), 1);
    }
}
