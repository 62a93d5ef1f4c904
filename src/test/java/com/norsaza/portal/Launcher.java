package com.norsaza.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MainActivity in Robolectric as the launcher of a phone does, and prints what came up.
 * It is no test and stays out of the default run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("WebView loaded: " + webView.getLastLoadedUrl());
        for (String name : new String[]{"AndroidAuth", "AndroidPlayerBridge"}) {
            System.out.println("JavaScript interface " + name + ": "
                    + (webView.getJavascriptInterface(name) != null ? "registered" : "missing"));
        }
    }
}
