/*
 * Checks the crash reports that ApplicationDelegate's handler writes through CrashReporter: their
 * header lines, the overwrite on each crash and the event line. It also checks the mail intent
 * that sendCrashReportViaEmail starts. The recipient, subject, text and attachment URI all depend
 * on the user's admin flag and on whether a report exists.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * CrashReporter is a process-wide singleton, and the User and Event statics set in one test
     * also stay set for the next.
     */
    private final CrashReporter reporter = CrashReporter.getInstance();

    /**
     * Throws on a new thread so the default uncaught-exception handler runs. join waits for the
     * report to be written before crash_report.txt in the files directory is read.
     */
    private String crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
        return new String(Files.readAllBytes(
                new File(application.getFilesDir(), "crash_report.txt").toPath()));
    }

    /**
     * The mail intent arrives wrapped in a chooser, and its EXTRA_INTENT is the actual send
     * intent.
     */
    private Intent sendMail() {
        reporter.sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void uncaughtExceptionLeavesTheLatestReport() throws Exception {
        // The test application is ApplicationDelegate, so its onCreate has run and its handler is
        // in place.
        assertTrue(ApplicationDelegate.getContext() instanceof ApplicationDelegate);
        assertFalse(reporter.crashReportExists());
        Event.setSelectedEventOid("event-7");

        String report = crash("first");

        String[] lines = report.split("\n");
        assertTrue(lines[0], lines[0].matches("CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC"));
        assertEquals("CC App Oid: WprRiuM4dW", lines[1]);
        assertEquals("CC Build Environment: development", lines[2]);
        assertEquals("CC Build Sha: local-build", lines[3]);
        assertEquals("CC Release Version: 1.0", lines[4]);
        assertEquals("CC Event Oid: event-7", lines[5]);
        // Three blank lines separate the header from the stack trace.
        assertEquals("", lines[6] + lines[7] + lines[8]);
        assertEquals("java.lang.IllegalStateException: first", lines[9]);
        assertTrue(reporter.crashReportExists());

        // A second crash replaces the file, so only the latest report is kept.
        report = crash("second");
        assertTrue(report.contains("IllegalStateException: second"));
        assertFalse(report.contains("first"));
    }

    @Test
    public void reportIsOfferedByMailToAnAdmin() throws Exception {
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@mail.example");
        // Saving directly, without a crash, gives sendMail a report to attach.
        reporter.saveCrashReportToFile(new RuntimeException("boom"));

        Intent mail = sendMail();

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[]{"admin@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Bearing"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pelnenix.appWprRiuM4dW.file.provider/files/crash_report.txt",
                attachment.toString());
        // A first byte above 0 shows the attachment opens through the file provider and has
        // content.
        assertTrue(application.getContentResolver().openInputStream(attachment).read() > 0);
    }

    @Test
    public void reportRules() throws Exception {
        // No event line while no event is selected.
        Event.setSelectedEventOid(null);
        assertFalse(crash("none").contains("CC Event Oid"));
        // Removing the file leaves no report, so the mail below goes without an attachment.
        new File(application.getFilesDir(), "crash_report.txt").delete();

        // Anyone but an app-level admin mails support, and without a report nothing is attached.
        User.getInstance().setAdminAtAppLevel(false);
        Intent mail = sendMail();
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no app to take the mail, a toast says so.
        shadowOf(application).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
