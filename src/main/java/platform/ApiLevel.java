/*
 * The Android API level of the device the app runs on.
 */
package platform;

import android.os.Build;

public final class ApiLevel {
    public static final Integer version = Build.VERSION.SDK_INT;

    private ApiLevel() {
    }
}
