package me.lorlato.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * A device counts as rooted when it runs a test-keys build, has an su binary on the usual paths
 * or has a superuser app installed.
 */
final class RootDetector {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private static final String[] SU_APPS = {"eu.chainfire.supersu", "com.noshufou.android.su"};

    static boolean isRooted(Context context) {
        // Build.TAGS is checked for null before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // The first path that exists is enough.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String app : SU_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, so reaching
                // the next line means the app is installed.
                context.getPackageManager().getPackageInfo(app, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
