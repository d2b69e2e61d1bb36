/*
 * Saves the latest crash as a text file in the app's files directory and later offers it for
 * sending by email. saveCrashReportToFile writes build and event header lines followed by the
 * stack trace; crashReportExists and sendCrashReportViaEmail use the same fixed path from
 * getCrashFile, so a report must be saved before it can be attached. getInstance hands out one
 * shared object created on first call.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter
{
    private static CrashReporter instance;

    public CrashReporter() {}

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        // The timestamp is formatted in UTC, as date, 24-hour time and zone name, whatever the
        // device's time zone.
        String errorTimestamp = "CC App Crash Date: " + sdf.format(Calendar.getInstance(tz).getTime());
        String applicationOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File crashReportFile = getCrashFile();

        if (crashReportFile.exists()) {
            // Deleting first makes each save replace the previous report, so only the latest crash
            // is kept.
            crashReportFile.delete();
        }

        if (crashReportFile.getParentFile() != null && !crashReportFile.getParentFile().exists()) {
            crashReportFile.getParentFile().mkdirs();
        }

        // An IOException is swallowed, so a failure leaves no file or a partial one and crash
        // handling carries on.
        try {
            crashReportFile.createNewFile();

            PrintWriter stacktraceWriter = new PrintWriter(crashReportFile);
            stacktraceWriter.println(errorTimestamp);
            stacktraceWriter.println(applicationOid);
            stacktraceWriter.println(environment);
            stacktraceWriter.println(buildSha);
            stacktraceWriter.println(releaseVersion);
            // The event line is written only when the selected event oid is non-empty.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                stacktraceWriter.println(eventOid);
            }
            // println adds its own line break, so the header is followed by three blank lines
            // before the stack trace.
            stacktraceWriter.println("\n\n");

            throwable.printStackTrace(stacktraceWriter);

            stacktraceWriter.close();
        }
        catch (IOException noop) {
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ getEmailRecipient() });
        i.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        i.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());

        // Lets the app chosen from the chooser read the FileProvider URI attached below.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Add the crash report file to the attachment
        File crashReport = getCrashFile();
        if (crashReport.exists()) {
            // The authority given here must match a FileProvider configured to cover the files
            // directory, or getUriForFile throws.
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.pelnenix.appWprRiuM4dW.file.provider",
                    crashReport));
        }

        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the chooser starts from the application
            // context, not an activity; if no app can handle it, a toast is shown instead.
            context.startActivity(Intent.createChooser(i, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins get the report sent to their own display address; everyone else gets
        // the fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }

        return "support@mail.example";
    }

    /**
     * Subject and body are both format strings filled with the app's display name.
     */
    protected String getCrashReportEmailSubject() {
        String applicationName    = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, applicationName);
    }

    protected String getCrashReportEmailBody() {
        String applicationName  = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, applicationName);
    }
}
