/*
 * Checks the in-app update flow against a local HTTP server that serves a releases file the tests
 * rewrite. The server and the portal.baseUrl property are set once per class, before any activity
 * exists. Each test writes its releases before building MainActivity and then waits for the update
 * dialog through Launcher.awaitDialog. The first test follows an accepted update through a
 * DownloadManager request and the completion broadcast to the install intent. The second confirms
 * that the current version code raises nothing.
 */
package com.norsaza.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VersionApiServer;

/** Job 13. Runs in a JVM of its own (see pom.xml): the portal's base URL points at the version API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Shared by both tests: the releases file the server serves, rewritten by each test before it
     * builds an activity.
     */
    private static Path releases;
    private static HttpServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        releases = Files.createTempFile("releases", ".json");
        api = VersionApiServer.start(releases);
        // Set once, before any activity exists in this JVM.
        System.setProperty("portal.baseUrl", "http://localhost:" + api.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopApi() throws Exception {
        api.stop(0);
        Files.delete(releases);
    }

    /**
     * Writes a mobile_tab release with the given code and flag next to an android_tv release at
     * 200; the second test shows the android_tv entry does not raise the dialog, even though 200
     * is higher.
     */
    private static void release(int versionCode, boolean mandatory) throws Exception {
        Files.writeString(releases, "[{\"type\":\"mobile_tab\",\"version_code\":" + versionCode
                + ",\"download_url\":\"https://streamsite.example/portal.apk\",\"is_mandatory\":" + mandatory
                + ",\"release_notes\":\"Smoother video.\"},{\"type\":\"android_tv\",\"version_code\":200,"
                + "\"download_url\":\"https://streamsite.example/tv.apk\",\"is_mandatory\":false,\"release_notes\":\"TV\"}]");
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // 127 is one above 126, the code that raises no dialog in the second test, and this
        // release is mandatory.
        release(127, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = Launcher.awaitDialog(10_000);
        assertNotNull(dialog);
        assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Release Notes:\nSmoother video."));
        // A mandatory update cannot be dismissed: the dialog is not cancelable and has no visible
        // negative button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's work so the download is queued.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("https://streamsite.example/portal.apk", shadowOf(request).getUri().toString());
        // The APK goes to the app's external Downloads directory; replaceFirst strips the file
        // name from the path.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(),
                shadowOf(request).getDestination().getPath().replaceFirst("/[^/]*$", ""));

        // Another download's completion opens no installer
        shadowOf(activity).clearNextStartedActivities();
        // Id 7 matches no queued request.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is the id this test expects the shadow DownloadManager gave the single queued
        // request; the status is set to successful before the broadcast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider with the package-archive MIME type.
        assertEquals("com.norsaza.portal.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(shadowOf(request).getDestination().getLastPathSegment()));
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        release(126, false);
        Robolectric.setupActivity(MainActivity.class);
        // Waits three seconds; null means no dialog was shown.
        assertNull(Launcher.awaitDialog(3_000));
    }
}
