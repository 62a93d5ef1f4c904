/*
 * Builds MainActivity through a launcher intent under Robolectric once the keystore provider is
 * installed and the portal.baseUrl property points at a local server started on
 * stubs/releases.json. It then prints the WebView's last loaded URL, whether the AndroidAuth and
 * AndroidPlayerBridge interfaces are present, and the title and message of any alert dialog shown
 * within ten seconds. Both the provider and the property are in place before the activity is
 * built. The finally block stops the server and removes the provider even when the launch throws.
 */
package com.norsaza.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStandIn;
import stubs.VersionApiServer;

/**
 * The start: launches MainActivity in Robolectric as the launcher of a phone does, with the portal's
 * base URL pointed at the version API stand-in and the keystore stand-in registered, and prints what
 * came up. It is no test and stays out of the default run (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.register();
        HttpServer api = VersionApiServer.start(Paths.get("stubs/releases.json"));
        try {
            // The port is read back from the started server, so the URL names whatever port it
            // bound.
            System.setProperty("portal.baseUrl", "http://localhost:" + api.getAddress().getPort() + "/");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start, resume and visible before get()
            // returns it.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
            System.out.println("WebView loaded: " + webView.getLastLoadedUrl());
            for (String name : new String[]{"AndroidAuth", "AndroidPlayerBridge"}) {
                System.out.println("JavaScript interface " + name + ": "
                        + (webView.getJavascriptInterface(name) != null ? "registered" : "missing"));
            }
            // Waits ten seconds at most; null means no dialog appeared, and then nothing is
            // printed.
            AlertDialog update = awaitDialog(10_000);
            if (update != null) {
                System.out.println("Dialog: " + shadowOf(update).getTitle() + "\n" + shadowOf(update).getMessage());
            }
        } finally {
            api.stop(0);
            AndroidKeyStoreStandIn.remove();
        }
    }

    /** Runs the main looper until the update check has shown its dialog, or the time is up. */
    static AlertDialog awaitDialog(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass sleeps in real time so work from other threads can post to the main looper,
        // then idle() runs what is due; 10_000 ms allows about 500 passes at most.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
