/*
 * Checks and requests runtime permissions through the support library's ContextCompat and
 * ActivityCompat helpers; the constructor is private, so only the static methods are used.
 */
package tuba.tools.files;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    private static final int REQUEST_CODE = 1;

    private PermissionUtils() {
    }

    /**
     * @return {@code true} when every one of the permissions is granted
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // Every request carries the same REQUEST_CODE, so a result can't tell which call made it.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
