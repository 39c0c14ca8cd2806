/*
 * Asks the user at run time for every manifest-requested permission still denied, except a fixed
 * exclusion list. requestMissingPermissions reads the manifest list, filters and checks it, then
 * sends all denied ones in a single request.
 */
package com.dalrorio.permission;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PermissionUtils {
    /**
     * Skipped even when checkSelfPermission reports them denied, so they never appear in the
     * runtime request.
     */
    private static String[] EXCLUDED_PERMISSIONS = new String[]{
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.READ_LOGS",
            "android.permission.WRITE_SETTINGS",
            "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"
    };

    public static void requestMissingPermissions(final Activity activity) {
        // Runtime permission requests start at API level 23; below it the method returns without
        // doing anything.
        if (Build.VERSION.SDK_INT < 23) {
            // below android 6.0, no need
            return;
        }

        ArrayList<String> deniedPermissions = new ArrayList<>();
        final String[] requiredPermissions = getRequiredPermissions(activity);
        // A null list from a failed package lookup leaves nothing to request.
        if (requiredPermissions != null && requiredPermissions.length > 0) {
            List<String> excludePermissions = Arrays.asList(EXCLUDED_PERMISSIONS);
            for (final String permission : requiredPermissions) {
                if (excludePermissions != null && excludePermissions.contains(permission)) {
                    // Exclude permission list
                    continue;
                }

                final int permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permission);
                }
            }
        }

        final String[] notGrantPermissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);
        if (notGrantPermissions.length > 0) {
            // only the first denied permission is checked for a rationale
            Iterator<String> iterator = deniedPermissions.iterator();
            if (iterator.hasNext()) {
                final String permission = iterator.next();
                // Only logs the name when no rationale is due; the request below is sent either
                // way.
                if (!shouldShowRationale(activity, permission)) {
                    Log.i("PermissionsUtil", "Denied permission: " + permission);
                }
            }
            requestPermissions(activity, notGrantPermissions);
        }
    }

    public static void requestPermissions(final Activity activity, final String[] permissions) {
        // The answer arrives in the activity's onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(activity, permissions, /*requestCode*/1);
    }

    /**
     * Returns the permissions specified in the application manifest.
     *
     * @param activity for which required permissions should be checked and requested (if not already granted).
     * @return array of required permissions specified in the manifest.
     */
    private static String[] getRequiredPermissions(final Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Null when the manifest requests no permissions, which the caller handles.
            return packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        // ActivityCompat returns false below API level 23.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
