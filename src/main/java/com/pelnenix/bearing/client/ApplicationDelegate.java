/*
 * Starts the app and keeps crash reports. onCreate stores the application context in a static
 * field that getContext() hands out. It then chains a default uncaught-exception handler in front
 * of the previous one.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application. Keeps the application context for the classes that have none of their
 * own and sets the crash reporter going.
 */
public class ApplicationDelegate extends Application {
    /**
     * Null until onCreate runs, so getContext() returns null before the app has started.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Every uncaught exception is saved as the latest crash report, then handed on to the
        // handler that was there before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
