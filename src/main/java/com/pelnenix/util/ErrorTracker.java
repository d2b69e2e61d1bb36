/*
 * Reads the build sha from the application's manifest meta-data.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads what crash reports tell about the build.
 */
public class ErrorTracker {
    /**
     * The build's sha, from the "build_sha" meta-data entry of the manifest's application.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("build_sha");
        } catch (PackageManager.NameNotFoundException e) {
            // This is reached only when the package manager finds no entry for this app's own
            // package name.
            return null;
        }
    }
}
