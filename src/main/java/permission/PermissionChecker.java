/*
 * Reads the host's requested permissions from its package info once, caches them as a set, and
 * answers whether camera, fine location and external storage writing are declared. The camera and
 * location checks load the set on first use. hasStoragePermission does not, so it returns false
 * until init or one of the other checks has run. Declared means listed in the manifest, not
 * granted at runtime.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import util.Logger;

// Which of the SDK's runtime permissions the host app declares in its manifest
public class PermissionChecker {
    private static final String[] USED = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static Set<String> declared;

    public static synchronized void init(Context context) {
        Set<String> result = new HashSet<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            if (info.requestedPermissions != null) {
                result.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("cannot read declared permissions: " + e.getMessage());
        }
        // A failed lookup still stores an empty set, so later checks report every permission
        // missing instead of retrying.
        declared = result;
    }

    public static void check(Context context) {
        for (String permission : USED) {
            // Logs one warning per missing permission and throws nothing.
            if (!isDeclared(context, permission)) {
                Logger.warn(permission + " is not declared in the app manifest");
            }
        }
    }

    public static boolean hasCameraPermission(Context context) {
        return isDeclared(context, Manifest.permission.CAMERA);
    }

    public static boolean hasLocationPermission(Context context) {
        return isDeclared(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static synchronized boolean hasStoragePermission() {
        return declared != null && declared.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static synchronized boolean isDeclared(Context context, String permission) {
        if (declared == null) {
            init(context);
        }
        return declared.contains(permission);
    }
}
