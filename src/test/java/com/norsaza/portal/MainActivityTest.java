/*
 * Drives MainActivity under Robolectric by launching it with the leanback feature on or off, then
 * calling the WebView's own clients, listeners and JavaScript interface objects directly. Results
 * are read through ShadowWebView and the shadows of the activity, toasts, DownloadManager and
 * BiometricPrompt. Every test calls launch first, because it fills the shared fields that the
 * helpers read. Remote keys go through activity.dispatchKeyEvent, fullscreen video through
 * onShowCustomView with a Player view that records what reaches it, and delayed work through
 * idleFor on the paused main looper. The keystore provider is removed after each test so that
 * neither it nor its keys carry into the next.
 */
package com.norsaza.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.hardware.biometrics.BiometricPrompt;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by launch: the controller drives the lifecycle, and web is the shadow used to read
     * loads, evaluated scripts and installed clients.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    /**
     * The object registered as AndroidPlayerBridge, cast to the same WebAppInterface type as the
     * AndroidAuth object.
     */
    private MainActivity.WebAppInterface bridge;

    private void launch(boolean tv) {
        // The leanback feature is set before the activity is built, since the TV tests show that
        // the start URL and pull-to-refresh follow it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, tv);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        bridge = (MainActivity.WebAppInterface) web.getJavascriptInterface("AndroidPlayerBridge");
    }

    /**
     * Runs after every test, including those that never registered the provider;
     * Security.removeProvider does nothing for a name that is not installed.
     */
    @After
    public void removeKeystore() {
        AndroidKeyStoreStandIn.remove();
    }

    private boolean key(int action, int keyCode, int repeat) {
        // Both event times are zero; the repeat count lets a test play a held key, where 0 is the
        // first press.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
    }

    private void pressBack() {
        // A full press, down then up, as a remote or phone sends it.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs what falls due in that span;
        // idle(0) runs only what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A video player view that records what reaches it. */
    private static class Player extends View {
        /**
         * Each event is copied with obtain so the record stays valid if the sender recycles the
         * original.
         */
        final List<MotionEvent> touches = new ArrayList<>();
        final List<Integer> keys = new ArrayList<>();
        /**
         * Set by the callback that showFullscreen passes along with the view, so a test can see
         * the activity ask for the view to be hidden.
         */
        boolean hidden;

        Player(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touches.add(MotionEvent.obtain(event));
            // Returning true marks the touch as consumed.
            return true;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            return true;
        }
    }

    private Player showFullscreen() {
        Player player = new Player(activity);
        // The chrome client receives the view just as the WebView would hand over a fullscreen
        // video element.
        web.getWebChromeClient().onShowCustomView(player, () -> player.hidden = true);
        return player;
    }

    // Job 1
    @Test
    public void startLoadsThePortalWithTheBridge() {
        launch(false);
        // Phone start page; the TV test expects the tv/ path instead.
        assertEquals("https://streamsite.example/", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertTrue(webView.getSettings().getUserAgentString().contains("Mobile Safari"));
        // The AndroidAuth object reports the app's version name.
        assertEquals("1.0.26", ((MainActivity.WebAppInterface) web.getJavascriptInterface("AndroidAuth")).getAppVersion());
        // RECORD_AUDIO is requested during launch.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    // Job 2
    @Test
    public void pullToRefreshReloadsOnAPhone() throws Exception {
        launch(false);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection and called the way a finished pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One reload for one refresh.
        assertEquals(1, web.getReloadInvocations());
    }

    // Jobs 2, 1 and 4 on a TV
    @Test
    public void tvStartsOnTheTvPageWithoutPullToRefresh() {
        launch(true);
        assertEquals("https://streamsite.example/tv/", web.getLastLoadedUrl());
        // Disabled, so a pull on a TV starts no refresh.
        assertFalse(activity.findViewById(R.id.swipeContainer).isEnabled());
        assertTrue(bridge.isTvDevice());
        List<String> scripts = new ArrayList<>();
        // onPageFinished gets a recording WebView, so the scripts it injects are collected instead
        // of run.
        web.getWebViewClient().onPageFinished(recorder(scripts), "https://streamsite.example/tv/");
        assertTrue(String.join("\n", scripts).contains("document.body.classList.add('tv-mode')"));
    }

    // Job 3
    @Test
    public void linksGoToTheSystemTheWebViewOrNowhere() {
        launch(false);
        // Clears any activity started so far, so the next check sees only the one the tel: link
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        WebViewClient client = web.getWebViewClient();
        // true means the WebView does not load it; the activity hands the number to the system as
        // an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4712345678"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+4712345678", dial.getDataString());

        // false leaves this https link on another host to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://cdn.other.example/portal.apk"));

        // The portal host is overridden too, yet it is loaded in the same WebView through loadUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://streamsite.example/movies"));
        assertEquals("https://streamsite.example/movies", web.getLastLoadedUrl());
        // These four are swallowed: nothing loads and no activity starts. streamsite.other.example
        // and notstreamsite.example only contain or end in the portal name, and the last link is
        // plain http on the portal host.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ads.other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://streamsite.other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notstreamsite.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://streamsite.example/login"));
        assertEquals("https://streamsite.example/movies", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A subdomain of the portal is treated as the portal and loads in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://live.streamsite.example/"));
        assertEquals("https://live.streamsite.example/", web.getLastLoadedUrl());

        // A popup request must get a WebView back through the transport in the message; the
        // returned sink is a separate WebView whose client swallows the ad URL.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message popup = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.getWebChromeClient().onCreateWindow(webView, false, true, popup));
        WebView sink = transport.getWebView();
        assertNotEquals(webView, sink);
        assertTrue(shadowOf(sink).getWebViewClient().shouldOverrideUrlLoading(sink, "https://ads.other.example/"));
    }

    /**
     * evaluateJavascript only collects the script; the callback is never called.
     */
    private WebView recorder(List<String> scripts) {
        return new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
            }
        };
    }

    // Job 4
    @Test
    public void pageFinishedStopsTheSpinnerAndMarksThePage() {
        launch(false);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Set first, so the assertion shows that onPageFinished turns the spinner off.
        swipe.setRefreshing(true);
        List<String> scripts = new ArrayList<>();
        web.getWebViewClient().onPageFinished(recorder(scripts), "https://streamsite.example/login");
        assertFalse(swipe.isRefreshing());
        String all = String.join("\n", scripts);
        assertTrue(all.contains("classList.add('in-cinebaaj-app')"));
        // Build.MODEL goes in JSON-quoted, so a model name holding quotes stays one string
        // literal.
        assertTrue(all.contains("osInput.value = " + JSONObject.quote(Build.MODEL) + ";"));
        assertTrue(all.contains("dropdown-submenu"));
        // No tv-mode class on a phone.
        assertFalse(all.contains("tv-mode"));
    }

    // Job 5
    @Test
    public void failuresToastCancelAndRecover() {
        launch(false);
        WebViewClient client = web.getWebViewClient();
        // The toast is "Error: " followed by the description given.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://streamsite.example/");
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

        boolean[] cancelled = {false};
        // Only cancel is recorded: an SSL error on the portal must be cancelled, not passed.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://streamsite.example/"));
        assertTrue(cancelled[0]);

        // Returning true reports the renderer loss as handled. The WebView is detached at once,
        // and the activity is recreated when the looper runs; after that, controller.get gives the
        // new instance, which loads the start URL again.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        assertNull(webView.getParent());
        idle(0);
        MainActivity recreated = controller.get();
        assertNotEquals(activity, recreated);
        assertEquals("https://streamsite.example/",
                shadowOf((WebView) recreated.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void fullscreenVideoReplacesThePageUntilBack() {
        launch(false);
        Player player = showFullscreen();
        View container = activity.findViewById(R.id.customViewContainer);
        // The video view goes into customViewContainer, the page's swipe container is hidden and
        // the screen is set to sensor landscape.
        assertSame(container, player.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeContainer).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Back through the dispatcher undoes each step and calls the hide callback, without
        // finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(player.getParent());
        assertTrue(player.hidden);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipeContainer).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    // Job 7
    @Test
    public void tvRemoteMovesTheCursorOverFullscreenVideo() {
        launch(true);
        Player player = showFullscreen();
        View cursor = activity.findViewById(R.id.tvFullscreenCursor);
        // On a TV the cursor overlay shows over fullscreen video.
        assertEquals(View.VISIBLE, cursor.getVisibility());
        float startX = cursor.getTranslationX();
        float startY = cursor.getTranslationY();
        // Right moves x by 16, and this up press with repeat count 1 moves y by 28; both return
        // true, so the keys are consumed. For example, a start of (100, 300) ends at (116, 272).
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
        assertEquals(startX + 16, cursor.getTranslationX(), 0.01);
        assertEquals(startY - 28, cursor.getTranslationY(), 0.01);

        float density = activity.getResources().getDisplayMetrics().density;
        // Center taps the player at the cursor. After 200 ms both DOWN and UP have arrived, 16 dp
        // right of and below the cursor's translation, so at density 2 a cursor at (116, 272) taps
        // (148, 304).
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        idle(200);
        assertEquals(2, player.touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, player.touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, player.touches.get(1).getAction());
        assertEquals(cursor.getTranslationX() + 16 * density, player.touches.get(0).getX(), 0.01);
        assertEquals(cursor.getTranslationY() + 16 * density, player.touches.get(0).getY(), 0.01);

        // Media keys other than the cursor keys reach the player view as key events.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0));
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), player.keys);
    }

    // Job 8
    @Test
    public void tvRemoteCallsThePageFunctions() {
        launch(true);
        // Each pair is a key and the page function its press must call; every press must also be
        // consumed.
        Object[][] keys = {
                {KeyEvent.KEYCODE_DPAD_CENTER, "window.tvCursorClick()"},
                {KeyEvent.KEYCODE_CAPTIONS, "window.tvCycleSubtitles()"},
                {KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK, "window.tvCycleAudio()"},
                {KeyEvent.KEYCODE_CHANNEL_UP, "window.tvPageScroll(-1)"},
                {KeyEvent.KEYCODE_PAGE_DOWN, "window.tvPageScroll(1)"},
                {KeyEvent.KEYCODE_BACK, "window.tvHandleBackPress()"},
                {KeyEvent.KEYCODE_MENU, "window.tvToggleControls()"},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "window.tvTogglePlay()"},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "window.tvSeek(10)"},
                {KeyEvent.KEYCODE_MEDIA_REWIND, "window.tvSeek(-10)"},
                {KeyEvent.KEYCODE_MEDIA_NEXT, "window.tvNextEpisode()"},
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, "window.tvPrevEpisode()"},
                {KeyEvent.KEYCODE_DPAD_DOWN, "window.tvCursorMove(40, true, true)"},
        };
        for (Object[] pair : keys) {
            assertTrue(key(KeyEvent.ACTION_DOWN, (Integer) pair[0], 0));
            // The expected call doubles as the failure message, naming the key that missed.
            assertTrue((String) pair[1], web.getLastEvaluatedJavascript().contains((String) pair[1]));
        }
        // Releasing a held direction stops the cursor.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.tvCursorStop(40)"));

        // Held keys: only every eighth repeat goes on
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 8));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.tvCursorMove(37, true, false)"));
        // Repeat 3 is consumed yet evaluates nothing, so the last script is still the left move.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 3));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.tvCursorMove(37, true, false)"));

        // While a page input has focus, keys pass through and back leaves input mode
        bridge.setInputFocused(true);
        // With an input focused, the up key evaluates no script: the last one is still the left
        // move.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.tvCursorMove(37, true, false)"));
        // Back then calls exitTvInputMode instead of tvHandleBackPress.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.exitTvInputMode()"));
    }

    // Job 9
    @Test
    public void backOnAPhoneLeavesFullscreenThenGoesBackThenLeaves() {
        launch(false);
        Player player = showFullscreen();
        // The first back only leaves fullscreen; goBack is not called.
        pressBack();
        assertNull(player.getParent());
        assertEquals(0, web.getGoBackInvocations());

        web.setCanGoBack(true);
        // With history, back goes back a page and keeps the activity.
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // Without history, back finishes the activity and calls no goBack.
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    // Job 10
    @Test
    public void webPermissionsGoToThePortalAlone() {
        launch(false);
        // Granted for https on the portal host or a subdomain; plain http and a host that only
        // ends in the portal name are denied.
        assertTrue(permission("https://streamsite.example"));
        assertTrue(permission("https://live.streamsite.example"));
        assertFalse(permission("http://streamsite.example"));
        assertFalse(permission("https://notstreamsite.example"));
    }

    private boolean permission(String origin) {
        // Stays null if the client neither grants nor denies; unboxing it at the return then
        // throws and fails the test.
        Boolean[] granted = {null};
        web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                // Counts as granted only when the grant holds exactly one resource.
                granted[0] = resources.length == 1;
            }

            @Override
            public void deny() {
                granted[0] = false;
            }
        });
        return granted[0];
    }

    // Job 11
    @Test
    public void fileChooserReturnsThePickedFiles() {
        launch(false);
        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");
        Intent single = new Intent().setData(one);
        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(one)));
        several.getClipData().addItem(new ClipData.Item(two));

        // A single pick arrives as the result's data URI.
        assertEquals(List.of(one), List.of(choose(Activity.RESULT_OK, single)));
        // Several picks arrive from the clip data, in order.
        assertEquals(List.of(one, two), List.of(choose(Activity.RESULT_OK, several)));
        // A cancelled picker still answers, with null.
        assertNull(choose(Activity.RESULT_CANCELED, null));
    }

    private Uri[] choose(int resultCode, Intent data) {
        List<Uri[]> delivered = new ArrayList<>();
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // The callback adds each delivery to the list; createIntent supplies the picker intent
        // that the activity is expected to start for a result.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, delivered::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return picker; }
        }));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // Feeds the result back into the activity's result handling, as the picker would.
        shadowOf(activity).receiveResult(started, resultCode, data);
        // Exactly one delivery per chooser, so the page's callback is neither left waiting nor
        // called twice.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    // Job 12
    @Test
    public void downloadsAreQueuedWithTheDownloadManager() {
        launch(false);
        // The file name comes from the Content-Disposition header, not from the URL's last segment
        // "guide"; the user agent is passed on as a request header.
        web.getDownloadListener().onDownloadStart("https://streamsite.example/files/guide", "PortalAgent",
                "attachment; filename=\"guide.pdf\"", "application/pdf", 2048);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("guide.pdf", shadowOf(request).getTitle().toString());
        // Saved under that name in a Download directory.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/guide.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("User-Agent", "PortalAgent")));
        assertEquals("Downloading guide.pdf...", ShadowToast.getTextOfLatestToast());
    }

    // Jobs 14 and 15
    @Test
    public void credentialsAreSavedCheckedAndCleared() {
        // Registered before launch, so the credential storage can create its key through the
        // AndroidKeyStore provider.
        AndroidKeyStoreStandIn.register();
        launch(false);
        MainActivity.WebAppInterface auth = (MainActivity.WebAppInterface) web.getJavascriptInterface("AndroidAuth");
        // Starts empty, and clearCredentials returns it to that state.
        assertFalse(auth.hasSavedCredentials());
        auth.saveCredentials("ann", "s3cret");
        assertTrue(auth.hasSavedCredentials());
        auth.clearCredentials();
        assertFalse(auth.hasSavedCredentials());
    }

    @Test
    public void biometricSuccessFillsInAndSubmitsTheLogin() {
        AndroidKeyStoreStandIn.register();
        launch(false);
        MainActivity.WebAppInterface auth = (MainActivity.WebAppInterface) web.getJavascriptInterface("AndroidAuth");
        // Nothing is saved yet, so success only toasts and no script is evaluated.
        auth.promptBiometric();
        idle(100);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(100);
        assertEquals("Authentication succeeded!", ShadowToast.getTextOfLatestToast());
        assertNull(web.getLastEvaluatedJavascript());

        // A password with quotes and an apostrophe shows that values are JSON-quoted into the
        // fill-in script.
        auth.saveCredentials("ann", "it's \"quoted\"");
        auth.promptBiometric();
        idle(100);
        // One failure toasts but leaves the session open, so the success that follows still fills
        // in the form.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle(100);
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(100);
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js.contains("u.value = \"ann\";"));
        assertTrue(js.contains("p.value = " + JSONObject.quote("it's \"quoted\"") + ";"));
        assertTrue(js.contains("form.submit();"));

        auth.promptBiometric();
        idle(100);
        // The error toast carries the error text after "Authentication error: ".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        idle(100);
        assertEquals("Authentication error: Too many attempts", ShadowToast.getTextOfLatestToast());
    }

    // Job 16
    @Test
    public void bridgeUtilitiesAnswerThePage() {
        launch(false);
        assertFalse(bridge.isTvDevice());
        bridge.setStatusBarColor("#FF112233");
        assertEquals(Color.parseColor("#FF112233"), activity.getWindow().getStatusBarColor());
        // An unparseable colour is ignored, and the previous one stays.
        bridge.setStatusBarColor("not a colour");
        assertEquals(Color.parseColor("#FF112233"), activity.getWindow().getStatusBarColor());
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    // Job 17
    @Test
    public void simulatedPointerTouchesTheWebViewAtScaledCoordinates() throws Exception {
        launch(false);
        List<MotionEvent> touches = new ArrayList<>();
        List<MotionEvent> hovers = new ArrayList<>();
        webView.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        // Records only HOVER_MOVE events; the listener returns the result of add, which is true.
        webView.setOnHoverListener((v, e) -> e.getAction() == MotionEvent.ACTION_HOVER_MOVE && hovers.add(MotionEvent.obtain(e)));
        // ShadowWebView drops WebView.setFrame, so the host never sizes it: give it the frame its parent measured
        for (String[] edge : new String[][]{{"mRight", "getMeasuredWidth"}, {"mBottom", "getMeasuredHeight"}}) {
            Field field = View.class.getDeclaredField(edge[0]);
            field.setAccessible(true);
            // Sets mRight and mBottom to the measured size so that getWidth and getHeight report
            // it; mLeft and mTop stay 0.
            field.setInt(webView, (Integer) View.class.getMethod(edge[1]).invoke(webView));
        }
        int width = webView.getWidth();
        assertTrue(width > 0);

        // With the third argument at half the view width, coordinates are doubled: (10, 20) lands
        // at (20, 40), and the UP follows within 200 ms.
        bridge.simulateClickAtCssCoordinates(10, 20, width / 2f);
        idle(200);
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        assertEquals(20, touches.get(0).getX(), 0.01);
        assertEquals(40, touches.get(0).getY(), 0.01);
        // Three hover moves come before the tap.
        assertEquals(3, hovers.size());

        // A fraction above 1 is held to the last pixel, width - 1; 0.5 gives half the height.
        bridge.simulatePlayerClickAt(2f, 0.5f);
        assertEquals(width - 1, touches.get(2).getX(), 0.01);
        assertEquals(webView.getHeight() * 0.5f, touches.get(2).getY(), 0.01);

        float density = activity.getResources().getDisplayMetrics().density;
        // Pixel arguments are multiplied by the display density.
        bridge.simulateClickAtPixel(5, 6);
        assertEquals(5 * density, touches.get(3).getX(), 0.01);

        // Lets the earlier taps finish so their hovers do not reach the cleared list.
        idle(200);
        hovers.clear();
        // With 0 as the third argument the scale is the display density; the second hover, sent
        // straight after, adds no move, so only (7, 8) is recorded.
        bridge.hoverAtCssCoordinates(7, 8, 0);
        bridge.hoverAtCssCoordinates(9, 9, 0);
        assertEquals(1, hovers.size());
        assertEquals(7 * density, hovers.get(0).getX(), 0.01);
    }

    // Job 18
    @Test
    public void destroyUnregistersTheDownloadReceiver() {
        launch(false);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The download-complete receiver is registered during launch.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete));
        // Taking the activity through destroy must unregister it.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(complete));
    }
}
