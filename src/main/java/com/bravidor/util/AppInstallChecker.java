/*
 * Checks whether the package manager knows a package name, where a lookup that throws
 * NameNotFoundException means false.
 */
package com.bravidor.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {

    public static boolean isInstalled(Context context, String pkg) {
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so
            // those report true as well.
            context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

}
