/*
 * Returns true only if permission is already granted; otherwise it starts the system request with
 * Constants.PermissionRequestCode and returns false, so the answer arrives later through the
 * Activity's permission result callback. Any exception from the request is printed and still
 * yields false.
 */
package cn.tm.taskmall.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.tm.Constants;

public class PermissionUtils {
    public static boolean requestPermission(Activity activity, String permission) {
        boolean result = false;

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            try {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        Constants.PermissionRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = true;
        }

        return result;
    }
}
