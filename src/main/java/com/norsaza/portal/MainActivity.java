/*
 * Wraps a web portal in one WebView and adapts it for phones and TVs. Navigation is limited to the
 * portal's own hosts and popups are discarded. Every page load gets injected marker scripts,
 * downloads go through DownloadManager, and WebAppInterface exposes native calls to page
 * JavaScript under two names. On TV, remote keys become calls to page functions. During fullscreen
 * video, a natively drawn cursor is moved with the D-pad and turned into synthetic hover and touch
 * events on the custom view. A background update check can lead to an APK download, whose
 * completion broadcast launches the installer.
 */
package com.norsaza.portal;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * All wiring happens in onCreate. The download receiver is registered at the end of onCreate and
 * unregistered in onDestroy, and customView being non-null is the single switch between normal
 * mode and fullscreen mode for keys, back handling and cursor events.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private android.widget.FrameLayout customViewContainer;
    /**
     * Non-null exactly while a fullscreen view supplied by onShowCustomView is attached to
     * customViewContainer. dispatchKeyEvent, the back callback and the synthetic event helpers all
     * branch on this field.
     */
    private android.view.View customView;
    /**
     * Kept so that exitFullscreenCustomView can tell the WebView the fullscreen view was
     * dismissed. It is cleared after one use.
     */
    private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
    private ImageView tvFullscreenCursor;
    /**
     * Cursor position in pixels inside the fullscreen view. It stays -1 until the first TV
     * fullscreen session centers it, and is then reused by D-pad moves and clicks.
     */
    private float tvFullscreenCursorX = -1;
    private float tvFullscreenCursorY = -1;
    /**
     * Held as a field so dispatchKeyEvent can ask the same bridge instance the page writes to
     * whether an input is focused.
     */
    private WebAppInterface nativeBridge;
    /**
     * Stays null if encrypted preferences could not be created. Every credential method checks for
     * null, so saving, reading and auto login then silently do nothing.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Can be reached from the back callback, the back key-up in dispatchKeyEvent and
     * onHideCustomView. The early return makes extra calls harmless.
     */
    public void exitFullscreenCustomView() {
        if (customView == null) return;

        if (tvFullscreenCursor != null) {
            tvFullscreenCursor.setVisibility(View.GONE);
        }

        if (customViewContainer != null && customView != null) {
            customViewContainer.removeView(customView);
        }
        // Cleared before onCustomViewHidden is called, so if the WebView reacts by calling
        // onHideCustomView again, that call stops at the first guard.
        customView = null;

        if (customViewContainer != null) {
            customViewContainer.setVisibility(View.GONE);
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        // Releases the sensor-landscape lock set when fullscreen began.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The pending file-chooser callback; at most one is held. Each stored callback is answered
     * once, either with URIs or with null, by the result launcher or when a newer chooser request
     * replaces it.
     */
    private android.webkit.ValueCallback<android.net.Uri[]> uploadMessage;

    /**
     * Returned to page JavaScript by getAppVersion only. The update check compares against its own
     * numeric threshold, not this string.
     */
    private static final String APP_VERSION = "1.0.26";
    /**
     * Can be overridden through a JVM system property and otherwise uses the default. It drives
     * the start URL, the navigation allow check, the permission origin check and the update
     * endpoint.
     */
    private static final String BASE_URL = System.getProperty("portal.baseUrl", "https://streamsite.example/");

    private ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * Set true only by a successful biometric callback and reset by injectAutoLogin, so one
     * authentication permits one auto-login attempt.
     */
    private boolean biometricAuthenticated = false;
    /**
     * -1 means no update download is in flight. Otherwise it holds the id returned by enqueue,
     * which the completion receiver compares against.
     */
    private long updateDownloadId = -1;
    /**
     * FileProvider content URI for the update APK. It is computed before the download is enqueued
     * so it is ready when the completion broadcast arrives.
     */
    private android.net.Uri updateFileUri = null;

    /**
     * The completion broadcast fires for every DownloadManager download, including ones started by
     * the page's download listener. Only the stored update id is acted on, and only when the row
     * reports success, so a failed update download ends silently.
     */
    private android.content.BroadcastReceiver onDownloadComplete = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == updateDownloadId && id != -1) {
                android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                // try-with-resources closes the cursor. moveToFirst returns false if the download
                // row no longer exists, which skips the install.
                try (android.database.Cursor c = dm.query(new android.app.DownloadManager.Query().setFilterById(id))) {
                    if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)) == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                        installUpdate();
                    }
                }
            }
        }
    };

    /**
     * Setup order matters. The result launcher is registered before the activity starts, as the
     * Activity Result API requires. Settings, clients and the download listener are attached
     * before the first loadUrl, so the first page already uses them.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Request audio permissions early
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.MODIFY_AUDIO_SETTINGS
            }, 101);
        }

        // Check for Apk Updates
        checkForUpdates();

        // Configure cookie manager
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Initialize Encrypted Shared Preferences for secure biometric login credentials
        try {
            // If key creation or preference creation throws, the error is only logged and
            // sharedPreferences stays null for the rest of the activity's life.
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            sharedPreferences = EncryptedSharedPreferences.create(
                    this,
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            android.util.Log.e("MainActivity", "Error initializing EncryptedSharedPreferences", e);
        }

        // Deliver the picked files back to the WebView file chooser
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    // A result with no waiting callback, for example one already answered by a
                    // newer chooser request, is dropped.
                    if (uploadMessage == null) return;
                    Uri[] results = null;
                    // A cancelled pick or missing data leaves results null, which tells the
                    // WebView no file was chosen.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // A single pick usually arrives as the data URI, and a multi-pick arrives
                        // as ClipData; for example, three images with no data string yield an
                        // array of three URIs.
                        String dataString = result.getData().getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else if (result.getData().getClipData() != null) {
                            int count = result.getData().getClipData().getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = result.getData().getClipData().getItemAt(i).getUri();
                            }
                        }
                    }
                    // Answering and then clearing keeps the rule of at most one outstanding
                    // callback.
                    uploadMessage.onReceiveValue(results);
                    uploadMessage = null;
                });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        webView = findViewById(R.id.webview);
        customViewContainer = findViewById(R.id.customViewContainer);
        tvFullscreenCursor = findViewById(R.id.tvFullscreenCursor);

        // Focus setup for TV remote keys, ensures JS keydown listeners fire correctly
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        // On TV pull-to-refresh is turned off entirely. On other devices a pull calls reload, and
        // onPageFinished later clears the spinner.
        if (isRunningOnTv()) {
            swipeRefreshLayout.setEnabled(false);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            swipeRefreshLayout.setOnRefreshListener(() -> webView.reload());
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        
        // Layout and viewport configuration
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setNeedInitialFocus(true);
        // Lets media start without a tap, so TV pages can play using only key-driven script calls.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Accept cookies, including third-party ones
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        
        // Route window.open through onCreateWindow; no automatic popups
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(false); // disable zoom controls
        webSettings.setDisplayZoomControls(false);
        if (isRunningOnTv()) {
            webSettings.setTextZoom(100); // standard text scaling on Android TV
        }
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        
        // Use a standard browser User-Agent
        if (isRunningOnTv()) {
            String tvUserAgent = "Mozilla/5.0 (Linux; Android 12; AFTMM) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36";
            webSettings.setUserAgentString(tvUserAgent);
        } else {
            String androidUserAgent = "Mozilla/5.0 (Linux; Android 13; SM-S901B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36";
            webSettings.setUserAgentString(androidUserAgent);
        }

        // The same object is registered under both names, so state such as isInputFocused and the
        // hover throttle is shared whichever name the page uses.
        nativeBridge = new WebAppInterface();
        webView.addJavascriptInterface(nativeBridge, "AndroidAuth");
        webView.addJavascriptInterface(nativeBridge, "AndroidPlayerBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    return handleUrlNavigation(view, url);
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlNavigation(view, url);
            }

            // Allows a URL whose host and scheme both match BASE_URL. Failing that, it allows the
            // loopback and emulator hosts with any scheme, because && binds tighter than ||.
            // Otherwise it requires https plus a fixed host list, where subdomains match only
            // through a leading dot. So http on a listed host is rejected, and a host that merely
            // ends in the same letters without the dot does not match.
            private boolean isInternalOrAuthorizedUrl(String url) {
                if (url == null) return false;
                try {
                    Uri parsed = Uri.parse(url);
                    String host = parsed.getHost();
                    String scheme = parsed.getScheme();
                    // URIs without a host, such as opaque schemes, are rejected here before any
                    // comparison.
                    if (host == null || scheme == null) return false;
                    host = host.toLowerCase();

                    // Check if it matches the configured base URL host
                    try {
                        Uri baseUri = Uri.parse(BASE_URL);
                        if (baseUri.getHost() != null && host.equalsIgnoreCase(baseUri.getHost()) && scheme.equalsIgnoreCase(baseUri.getScheme())) {
                            return true;
                        }
                    } catch (Exception e) {
                        // Ignore base URL parsing error
                    }

                    // Fallback safe check: local hosts, else the portal's own hosts over https
                    return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("10.0.2.2") ||
                           scheme.equalsIgnoreCase("https") && (
                           host.equals("streamsite.example") || host.endsWith(".streamsite.example") ||
                           host.equals("vendor.example") || host.endsWith(".vendor.example") ||
                           host.equals("accounts.google.com"));
                } catch (Exception e) {
                    return false;
                }
            }

            // Returning true stops the WebView's own load. Allowed URLs are therefore loaded
            // explicitly and return true, blocked URLs also return true so nothing loads, and only
            // the cases that return false reach the WebView.
            private boolean handleUrlNavigation(WebView view, String url) {
                if (url == null) return false;

                // Hand mailto:, tel:, and whatsapp: links to the OS
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("whatsapp:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // Intent could not be resolved
                    }
                    return false;
                }

                // Let the WebView load APK links itself so the download listener picks them up
                if (url.endsWith(".apk")) {
                    return false;
                }

                // Strict AdShield Sandbox: allow only internal/authorized hosts, block everything else
                if (isInternalOrAuthorizedUrl(url)) {
                    // Internal host, load inside webview
                    view.loadUrl(url);
                    return true;
                } else {
                    // External redirect or popup: swallow it
                    android.util.Log.w("MainActivity", "[AdShield] Neutralized rogue player popup/redirect: " + url);
                    return true;
                }
            }

            // Runs after every finished page, so each injected script must tolerate repeats.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the spinner started by a swipe refresh. This is harmless when no refresh
                // was running.
                swipeRefreshLayout.setRefreshing(false);

                // Enable mobile-friendly dropdown submenu interactions
                view.evaluateJavascript(
                    "setTimeout(function() {" +
                    "  var dropdowns = document.querySelectorAll('.dropdown-submenu .dropdown-toggle');" +
                    "  dropdowns.forEach(function(element) {" +
                    "    var newEl = element.cloneNode(true);" +
                    "    element.parentNode.replaceChild(newEl, element);" +
                    "    newEl.addEventListener('click', function(e) {" +
                    "      e.preventDefault();" +
                    "      e.stopPropagation();" +
                    "      var openSubmenus = this.closest('.dropdown-menu').querySelectorAll('.dropdown-submenu.show');" +
                    "      openSubmenus.forEach(function(submenu) {" +
                    "         if (submenu !== e.target.parentElement) submenu.classList.remove('show');" +
                    "      });" +
                    "      this.parentElement.classList.toggle('show');" +
                    "    });" +
                    "  });" +
                    "}, 500);",
                    null
                );

                // Mark the page as running inside the app
                view.evaluateJavascript(
                    "document.documentElement.classList.add('in-cinebaaj-app');" +
                    "document.cookie = 'is_cinebaaj_app=1; path=/; max-age=31536000';",
                    null
                );

                // Sets page-visible TV flags and calls enableTvMode only if the page defines it,
                // so pages without TV support are unaffected.
                if (isRunningOnTv()) {
                    // Inject CSS class on body
                    view.evaluateJavascript(
                        "document.body.classList.add('tv-mode');" +
                        "window.isAndroidTV = true;" +
                        "localStorage.setItem('tv_mode', 'true');" +
                        "document.cookie = 'is_cinebaaj_tv=1; path=/; max-age=31536000';" +
                        "if (typeof window.enableTvMode === 'function') { window.enableTvMode(); }",
                        null
                    );
                }

                // Inject native Android system model details into hidden input on login forms
                view.evaluateJavascript(
                    "var form = document.querySelector('.login-form');" +
                    "if (form && !form.dataset.bound) {" +
                    "    form.dataset.bound = 'true';" +
                    "    var osInput = document.createElement('input');" +
                    "    osInput.type = 'hidden';" +
                    "    osInput.name = 'app_device_details';" +
                    "    osInput.value = " + JSONObject.quote(android.os.Build.MODEL) + ";" +
                    "    form.appendChild(osInput);" +
                    "}",
                    null
                );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows only the error description in a short toast; the URL and error code are
                // not shown.
                Toast.makeText(MainActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                // Reject pages with certificate errors
                handler.cancel();
            }

            // Once the renderer is gone this WebView can no longer be used. It is detached and
            // destroyed, and recreate builds a new activity that loads the start URL again.
            // Returning true tells the system the app handled the crash. Until then webView is
            // null, which safeEvalJs and the bridge helpers check.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                android.util.Log.e("MainActivity", "WebView render process died. Recovering gracefully...");
                if (webView != null) {
                    android.view.ViewGroup parent = (android.view.ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                    try {
                        webView.destroy();
                    } catch (Exception ignored) {}
                    webView = null;
                }
                recreate();
                return true;
            }
        });

        // window.open is accepted by giving the WebView a throwaway WebView through the transport.
        // That WebView is never attached to the layout, and its client cancels every navigation,
        // so popup content never loads. If the transport is missing or anything throws, false is
        // returned and no window is created.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
                // AdShield: Intercept and neutralize any popups (window.open) before they launch
                try {
                    android.webkit.WebView dummySink = new android.webkit.WebView(view.getContext());
                    dummySink.setWebViewClient(new android.webkit.WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                            return true; // Swallow all opens
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(android.webkit.WebView v, android.webkit.WebResourceRequest req) {
                            return true; // Swallow all opens
                        }
                    });

                    android.webkit.WebView.WebViewTransport transport = (android.webkit.WebView.WebViewTransport) resultMsg.obj;
                    if (transport != null) {
                        transport.setWebView(dummySink);
                        resultMsg.sendToTarget();
                        android.util.Log.i("MainActivity", "[AdShield] Neutralized popup window request before launch.");
                        return true; // Return true to prevent default popup launch
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "[AdShield] Error swallowing popup: " + e.getMessage());
                }
                return false;
            }

            // A second fullscreen request while one is showing ends the current one through
            // onHideCustomView and immediately reports the new one as hidden, so neither stays on
            // screen.
            @Override
            public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
                if (customView != null) {
                    onHideCustomView();
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                customViewCallback = callback;

                // Hiding the swipe layout hides the WebView with it, so the fullscreen view is the
                // only visible content.
                swipeRefreshLayout.setVisibility(android.view.View.GONE);
                customViewContainer.setVisibility(android.view.View.VISIBLE);
                customViewContainer.addView(view);

                // Lock orientation to landscape when entering native fullscreen video playback
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // Initialize and show the software mouse cursor when playing fullscreen video on Android TV
                if (isRunningOnTv()) {
                    // The cursor starts in the display's center; for example, 1920×1080 gives
                    // (960, 540).
                    int screenW = getResources().getDisplayMetrics().widthPixels;
                    int screenH = getResources().getDisplayMetrics().heightPixels;
                    tvFullscreenCursorX = screenW / 2f;
                    tvFullscreenCursorY = screenH / 2f;
                    updateFullscreenCursorPosition();
                    // Posted so it runs after this callback returns. If the view still has zero
                    // size, dispatchCustomViewHover falls back to the display size.
                    customView.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        }
                    });
                }
            }

            @Override
            public void onHideCustomView() {
                exitFullscreenCustomView();
            }

            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest request) {
                // Decides on the UI thread. All requested resources, such as the microphone, are
                // granted only to https origins on BASE_URL's host or its subdomains; every other
                // origin is denied.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAppOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            android.util.Log.w("MainActivity", "Denied permission request from origin: " + request.getOrigin());
                            request.deny();
                        }
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still waiting is answered with null first, because the WebView expects
                // a reply to each callback.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;

                // createIntent builds the picker intent from the page's file input settings.
                // Launching fails only when no app can handle it; then false tells the WebView the
                // chooser was not shown.
                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    return false;
                }
                return true;
            }
        });

        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    
                    String fileName = android.webkit.URLUtil.guessFileName(url, contentDisposition, mimetype);
                    
                    // Pass session cookies along for private downloads
                    String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
                    
                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(request);
                        // The toast shows only when a DownloadManager exists; any exception while
                        // building the request shows the failure toast instead.
                        Toast.makeText(getApplicationContext(), "Downloading " + fileName + "...", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Failed to start download", Toast.LENGTH_SHORT).show();
                    android.util.Log.e("DownloadError", "Error initiating download", e);
                }
            }
        });

        String targetUrl = BASE_URL;
        if (isRunningOnTv()) {
            // Append suffix automatically for TV
            if (!targetUrl.endsWith("/")) targetUrl += "/";
            targetUrl += "tv/";
        }
        webView.loadUrl(targetUrl);

        // Back is handled in order: fullscreen exits first, TV hands the press to page script, and
        // otherwise WebView history is used. At the first page the callback disables itself and
        // re-dispatches, so the default back behaviour runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null) {
                    exitFullscreenCustomView();
                } else if (isRunningOnTv()) {
                    safeEvalJs("if (typeof window.tvHandleBackPress === 'function') { window.tvHandleBackPress(); } else { " +
                               "if (window.history.length > 1) { window.history.back(); } " +
                               "}");
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Register download complete receiver
        androidx.core.content.ContextCompat.registerReceiver(this, onDownloadComplete,
                new android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * unregisterReceiver throws if the receiver was never registered, for example when onCreate
     * failed early; that exception is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(onDownloadComplete);
        } catch (Exception ignored) {}
    }

    /**
     * Queried fresh on every call, never cached. A television UI mode, the leanback feature or the
     * television hardware feature each count as TV, and any exception counts as not TV.
     */
    public boolean isRunningOnTv() {
        // Build-variant check; this variant never forces TV mode
        if ("android_tv".equals("mobile_tab")) {
            return true;
        }
        try {
            android.app.UiModeManager uiModeManager = (android.app.UiModeManager) getSystemService(android.content.Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                   getPackageManager().hasSystemFeature("android.hardware.type.television");
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null || origin.getHost() == null) return false;
        if (!"https".equalsIgnoreCase(origin.getScheme())) return false;
        String baseHost = Uri.parse(BASE_URL).getHost();
        if (baseHost == null) return false;
        String host = origin.getHost().toLowerCase();
        baseHost = baseHost.toLowerCase();
        return host.equals(baseHost) || host.endsWith("." + baseHost);
    }

    /**
     * Moves the cursor image up and left by 16 dp so the image sits centered on the point; at
     * density 2.0, a cursor at (960, 540) is translated to (928, 508).
     */
    private void updateFullscreenCursorPosition() {
        if (tvFullscreenCursor != null) {
            float density = getResources().getDisplayMetrics().density;
            tvFullscreenCursor.setTranslationX(tvFullscreenCursorX - (16f * density));
            tvFullscreenCursor.setTranslationY(tvFullscreenCursorY - (16f * density));
            tvFullscreenCursor.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Builds a mouse hover-move event at the given point. Coordinates are clamped to 0..size-1,
     * using the display size when the view has no width or height yet; for example, x = 2000 on a
     * 1920 px wide view becomes 1919.
     */
    private void dispatchCustomViewHover(float x, float y) {
        if (customView == null) return;
        long now = android.os.SystemClock.uptimeMillis();
        
        int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        float clampedX = Math.max(0, Math.min(viewW - 1, x));
        float clampedY = Math.max(0, Math.min(viewH - 1, y));

        android.view.MotionEvent.PointerProperties[] pointerProperties = { new android.view.MotionEvent.PointerProperties() };
        pointerProperties[0].id = 0;
        pointerProperties[0].toolType = android.view.MotionEvent.TOOL_TYPE_MOUSE;

        android.view.MotionEvent.PointerCoords[] pointerCoords = { new android.view.MotionEvent.PointerCoords() };
        pointerCoords[0].x = clampedX;
        pointerCoords[0].y = clampedY;
        pointerCoords[0].pressure = 0;
        pointerCoords[0].size = 1;

        // Arguments after the coordinates set metaState 0, buttonState 0, precision 1, deviceId 0,
        // edgeFlags 0, a mouse source and flags 0. Recycling afterwards returns the pooled event.
        android.view.MotionEvent hoverEvent = android.view.MotionEvent.obtain(
                now, now, android.view.MotionEvent.ACTION_HOVER_MOVE, 1,
                pointerProperties, pointerCoords, 0, 0, 1f, 1f, 0, 0,
                android.view.InputDevice.SOURCE_MOUSE, 0);
        customView.dispatchGenericMotionEvent(hoverEvent);
        hoverEvent.recycle();
    }

    /**
     * Simulates a tap as a sequence: a hover and ACTION_DOWN now, ACTION_UP and a hover after 40
     * ms, and another hover at 120 ms. The up event reuses downTime so the view pairs it with the
     * down as one gesture. If fullscreen ends in between, the delayed steps stop at the null
     * check.
     */
    private void dispatchCustomViewClick(float x, float y) {
        if (customView == null) return;
        long downTime = android.os.SystemClock.uptimeMillis();
        int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        float clampedX = Math.max(0, Math.min(viewW - 1, x));
        float clampedY = Math.max(0, Math.min(viewH - 1, y));

        // Dispatch HOVER_MOVE first to prime controls and showing cursor
        dispatchCustomViewHover(clampedX, clampedY);

        // Dispatch ACTION_DOWN
        android.view.MotionEvent downEvent = android.view.MotionEvent.obtain(
                downTime, downTime, android.view.MotionEvent.ACTION_DOWN, clampedX, clampedY, 0);
        downEvent.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        customView.dispatchTouchEvent(downEvent);
        downEvent.recycle();

        // Dispatch ACTION_UP after a brief delay to complete the tap
        customView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customView == null) return;
                long upTime = android.os.SystemClock.uptimeMillis();
                android.view.MotionEvent upEvent = android.view.MotionEvent.obtain(
                        downTime, upTime, android.view.MotionEvent.ACTION_UP, clampedX, clampedY, 0);
                upEvent.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
                customView.dispatchTouchEvent(upEvent);
                upEvent.recycle();

                // Hover again after release at the same point
                dispatchCustomViewHover(clampedX, clampedY);
            }
        }, 40);

        // Prime another hover slightly later to keep the cursor and player UI visible
        customView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customView != null) {
                    dispatchCustomViewHover(clampedX, clampedY);
                }
            }
        }, 120);
    }

    /**
     * Does nothing once the WebView is gone, for example after a renderer crash, or while the
     * activity is closing. Script results are ignored and errors are only logged.
     */
    private void safeEvalJs(String js) {
        if (webView == null || js == null || isFinishing() || isDestroyed()) return;
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            android.util.Log.w("MainActivity", "safeEvalJs error: " + e.getMessage());
        }
    }

    /**
     * Works in three modes. With a fullscreen view, keys drive the native cursor. On TV with a
     * page input focused, keys take the normal path. Otherwise on TV, keys map to page functions.
     * Other devices always get default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (customView != null) {
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            // Back is consumed on both down and up, and fullscreen exits only on up, so one press
            // exits once.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_UP) {
                    exitFullscreenCustomView();
                }
                return true; // Intercept and consume to prevent Activity finish
            }

            // The fullscreen view gets play and pause keys first. If it ignores them, the first
            // down press becomes a click at the cursor, and every other event for these keys is
            // consumed.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                
                // Let the fullscreen view handle play/pause keys first
                boolean handled = customView.dispatchKeyEvent(event);
                if (handled) return true;

                // Otherwise fall back to a click at the cursor
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    dispatchCustomViewClick(tvFullscreenCursorX, tvFullscreenCursorY);
                }
                return true;
            }

            // Forward seek and track keys straight to the custom view
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || 
                keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                return customView.dispatchKeyEvent(event);
            }

            // The cursor moves 16 px on a first press and 28 px on each repeat; holding right from
            // x 960 gives 976, then 1004, 1032, and so on. Stored positions stay within 0..width
            // or 0..height, and hover dispatch clamps them further to size-1.
            if (action == KeyEvent.ACTION_DOWN) {
                boolean isInitialPress = event.getRepeatCount() == 0;
                int step = isInitialPress ? 16 : 28;
                int viewW = customView.getWidth() > 0 ? customView.getWidth() : getResources().getDisplayMetrics().widthPixels;
                int viewH = customView.getHeight() > 0 ? customView.getHeight() : getResources().getDisplayMetrics().heightPixels;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        tvFullscreenCursorY = Math.max(0, tvFullscreenCursorY - step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        tvFullscreenCursorY = Math.min(viewH, tvFullscreenCursorY + step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        tvFullscreenCursorX = Math.max(0, tvFullscreenCursorX - step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        tvFullscreenCursorX = Math.min(viewW, tvFullscreenCursorX + step);
                        updateFullscreenCursorPosition();
                        dispatchCustomViewHover(tvFullscreenCursorX, tvFullscreenCursorY);
                        return true;
                    // Confirm keys click only on the first press, so holding one does not repeat
                    // clicks. Key-up events for these keys reach the view through the final
                    // forward.
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                        if (isInitialPress) {
                            dispatchCustomViewClick(tvFullscreenCursorX, tvFullscreenCursorY);
                        }
                        return true;
                }
            }
            
            // Forward all other keys to the custom view
            return customView.dispatchKeyEvent(event);
        }

        // The page tells the bridge when an input or search field is focused. Keys then reach the
        // page normally, so typing works, and only a back press also asks the page to leave input
        // mode.
        if (isRunningOnTv()) {
            // Intercept Back and skip input mode handling if the user is actively typing in an input or search bar
            if (nativeBridge != null && nativeBridge.isInputFocused()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    safeEvalJs("if (typeof window.exitTvInputMode === 'function') { window.exitTvInputMode(); }");
                }
                return super.dispatchKeyEvent(event);
            }

            int keyCode = event.getKeyCode();
            int action = event.getAction();
            boolean isFirstPress = event.getRepeatCount() == 0;

            // Repeats are thinned for all keys: repeat counts 1 to 7 are consumed, 8 passes, 9 to
            // 15 are consumed, 16 passes, and so on. Down events for keys not listed below, once
            // past this filter, go to default handling.
            if (action == KeyEvent.ACTION_DOWN) {
                // While a key is held, only every eighth repeat is passed on
                if (!isFirstPress && (event.getRepeatCount() % 8 != 0)) {
                    return true; // ignore minor key repeats
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                        if (isFirstPress) {
                            safeEvalJs("if (typeof window.tvCursorClick === 'function') { window.tvCursorClick(); }");
                        }
                        return true;
                    case KeyEvent.KEYCODE_CAPTIONS:
                        safeEvalJs("if (typeof window.tvCycleSubtitles === 'function') { window.tvCycleSubtitles(); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                        safeEvalJs("if (typeof window.tvCycleAudio === 'function') { window.tvCycleAudio(); }");
                        return true;
                    case KeyEvent.KEYCODE_PAGE_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        safeEvalJs("if (typeof window.tvPageScroll === 'function') { window.tvPageScroll(-1); }");
                        return true;
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        safeEvalJs("if (typeof window.tvPageScroll === 'function') { window.tvPageScroll(1); }");
                        return true;
                    // Back is consumed on every down event here, but only the first press runs the
                    // page's back handler or history step.
                    case KeyEvent.KEYCODE_BACK:
                        if (isFirstPress) {
                            safeEvalJs("if (typeof window.tvHandleBackPress === 'function') { window.tvHandleBackPress(); } else { " +
                                       "if (window.history.length > 1) { window.history.back(); } " +
                                       "}");
                        }
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BUTTON_Y:
                    case KeyEvent.KEYCODE_INFO:
                        safeEvalJs("if (typeof window.tvToggleControls === 'function') { window.tvToggleControls(); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        safeEvalJs("if (typeof window.tvTogglePlay === 'function') { window.tvTogglePlay(); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        safeEvalJs("if (typeof window.tvSeek === 'function') { window.tvSeek(10); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        safeEvalJs("if (typeof window.tvSeek === 'function') { window.tvSeek(-10); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        safeEvalJs("if (typeof window.tvNextEpisode === 'function') { window.tvNextEpisode(); }");
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        safeEvalJs("if (typeof window.tvPrevEpisode === 'function') { window.tvPrevEpisode(); }");
                        return true;
                    // The values 37 to 40 are the DOM arrow keyCodes for left, up, right and down.
                    // isFirstPress tells the page whether this is the first press or a passed
                    // repeat of a held key.
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Tell JS cursor movement is active
                        int jsKey = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 40 :
                                    keyCode == KeyEvent.KEYCODE_DPAD_UP ? 38 :
                                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 37 : 39;
                        safeEvalJs("if (typeof window.tvCursorMove === 'function') { " +
                                   "window.tvCursorMove(" + jsKey + ", true, " + isFirstPress + "); }");
                        return true;
                }
            } else if (action == KeyEvent.ACTION_UP) {
                // Releasing a D-pad key sends the matching tvCursorStop, which pairs with the
                // tvCursorMove calls sent while it was down. Other key-up events get default
                // handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        int jsKey = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 40 :
                                    keyCode == KeyEvent.KEYCODE_DPAD_UP ? 38 :
                                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 37 : 39;
                        safeEvalJs("if (typeof window.tvCursorStop === 'function') { " +
                                   "window.tvCursorStop(" + jsKey + "); }");
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Opens the downloaded APK through the FileProvider URI. The read grant lets the installer
     * open the file, and NEW_TASK is set on the intent. Failure is logged and the user is told to
     * install manually.
     */
    private void installUpdate() {
        if (updateFileUri == null) return;
        try {
            android.content.Intent installIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            installIntent.setDataAndType(updateFileUri, "application/vnd.android.package-archive");
            installIntent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        } catch (Exception e) {
            android.util.Log.e("InstallUpdate", "Failed to start install intent", e);
            Toast.makeText(this, "Failed to start installation. Please install from Downloads manually.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves to the app's external Downloads folder under a timestamped name such as
     * update_<millis>.apk, so repeated downloads never overwrite each other. DownloadManager
     * writes through a file URI, while the installer later gets a content URI for the same file.
     * getUriForFile throws if no FileProvider matches the authority, and that lands in the catch.
     */
    private void downloadAndInstallUpdate(String downloadUrl, boolean isMandatory) {
        try {
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(downloadUrl));
            request.setMimeType("application/vnd.android.package-archive");
            request.setTitle("Downloading Update");
            request.setDescription("Downloading the latest version of Sample App...");
            
            String fileName = "update_" + System.currentTimeMillis() + ".apk";
            java.io.File destFile = new java.io.File(getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), fileName);
            request.setDestinationUri(android.net.Uri.fromFile(destFile));
            
            updateFileUri = androidx.core.content.FileProvider.getUriForFile(
                    MainActivity.this,
                    getApplicationContext().getPackageName() + ".fileprovider",
                    destFile
            );
            
            android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                updateDownloadId = dm.enqueue(request);
                Toast.makeText(this, "Downloading update... Please wait.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            android.util.Log.e("DownloadUpdate", "Failed to enqueue update download", e);
            Toast.makeText(this, "Failed to download update.", Toast.LENGTH_SHORT).show();
            // If the update was mandatory and could not be queued, all activities of the task are
            // closed, since the dialog allowed no other choice.
            if (isMandatory) {
                finishAffinity();
            }
        }
    }

    /**
     * Runs the request on a single-thread executor. Calling shutdown right after execute lets the
     * queued task finish before the thread ends.
     */
    private void checkForUpdates() {
        java.util.concurrent.ExecutorService updateExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String baseUrl = BASE_URL;
                    if (baseUrl.contains("?")) {
                        baseUrl = baseUrl.substring(0, baseUrl.indexOf("?"));
                    }
                    if (!baseUrl.endsWith("/")) baseUrl += "/";
                    java.net.URL url = new java.net.URL(baseUrl + "api/check_app_version.php?type=mobile_tab");
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and read time out after six seconds each. Timeouts, non-200 replies
                    // and other errors end in a log entry and no dialog.
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);

                    if (conn.getResponseCode() == java.net.HttpURLConnection.HTTP_OK) {
                        StringBuilder response = new StringBuilder();
                        try (java.io.BufferedReader in = new java.io.BufferedReader(
                                new java.io.InputStreamReader(conn.getInputStream()))) {
                            String line;
                            while ((line = in.readLine()) != null) {
                                response.append(line);
                            }
                        } finally {
                            conn.disconnect();
                        }

                        // Expects success plus a data object with version_code, download_url,
                        // is_mandatory and release_notes. A missing key throws JSONException,
                        // which the outer catch logs.
                        org.json.JSONObject json = new org.json.JSONObject(response.toString());
                        if (json.getBoolean("success")) {
                            org.json.JSONObject data = json.getJSONObject("data");
                            final int serverVersionCode = data.getInt("version_code");
                            final String downloadUrl = data.getString("download_url");
                            final boolean isMandatory = data.getBoolean("is_mandatory");
                            final String releaseNotes = data.getString("release_notes");

                            // The dialog appears only when the server's version_code is greater
                            // than 126, and it is posted to the UI thread because dialogs must be
                            // built there.
                            if (serverVersionCode > 126) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showUpdateDialog(releaseNotes, isMandatory, downloadUrl);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("UpdateCheck", "Error checking for updates", e);
                }
            }
        });
        updateExecutor.shutdown();
    }

    /**
     * Release notes are added only when they are not blank and not the literal string "null". A
     * mandatory update makes the dialog non-cancelable and has no Later button, so Update Now is
     * the only way out.
     */
    private void showUpdateDialog(String releaseNotes, boolean isMandatory, final String downloadUrl) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Update Available");

        String message = "A new version of the app is available.";
        if (releaseNotes != null && !releaseNotes.trim().isEmpty() && !releaseNotes.equals("null")) {
            message += "\n\nRelease Notes:\n" + releaseNotes;
        }
        builder.setMessage(message);
        builder.setCancelable(!isMandatory);

        builder.setPositiveButton("Update Now", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                downloadAndInstallUpdate(downloadUrl, isMandatory);
            }
        });

        if (!isMandatory) {
            builder.setNegativeButton("Later", new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    /**
     * Callbacks run on the main executor. Cancelling or tapping the negative button arrives as
     * onAuthenticationError. onAuthenticationFailed reports one unrecognised attempt while the
     * prompt stays open. Only success leads to auto login.
     */
    private void showBiometricPrompt() {
        java.util.concurrent.Executor executor = ContextCompat.getMainExecutor(this);
        androidx.biometric.BiometricPrompt biometricPrompt = new androidx.biometric.BiometricPrompt(this,
                executor, new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                biometricAuthenticated = true;
                Toast.makeText(getApplicationContext(), "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                injectAutoLogin();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        androidx.biometric.BiometricPrompt.PromptInfo promptInfo = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for Sample App")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Requires a fresh successful authentication and both stored values non-empty. The script
     * fills the username and password fields by id, adds or reuses a hidden biometric_auth field
     * set to 1, re-enables the submit button and submits the form.
     */
    private void injectAutoLogin() {
        if (!biometricAuthenticated || sharedPreferences == null)
            return;
        String username = sharedPreferences.getString("username", "");
        String password = sharedPreferences.getString("password", "");
        if (username.isEmpty() || password.isEmpty())
            return;
        // Credentials are inserted as quoted JS string literals
        String js =
                "javascript:(function() {" +
                        "var u = document.getElementById('username');" +
                        "var p = document.getElementById('password');" +
                        "var form = document.querySelector('.login-form');" +
                        "if (u && p && form) {" +
                        "    u.value = " + JSONObject.quote(username) + ";" +
                        "    p.value = " + JSONObject.quote(password) + ";" +
                        "    var bioInput = document.getElementById('biometric_auth_field');" +
                        "    if (!bioInput) {" +
                        "        bioInput = document.createElement('input');" +
                        "        bioInput.type = 'hidden';" +
                        "        bioInput.name = 'biometric_auth';" +
                        "        bioInput.id = 'biometric_auth_field';" +
                        "        form.appendChild(bioInput);" +
                        "    }" +
                        "    bioInput.value = '1';" +
                        "    var btn = document.querySelector('.submit-btn');" +
                        "    if (btn) { btn.disabled = false; btn.style.transform = 'translate(0px, 0px)'; }" +
                        "    form.submit();" +
                        "}" +
                        "})()";
        // The flag is reset even when the page lacks the form, so each auto-login attempt needs a
        // new authentication.
        webView.evaluateJavascript(js, null);
        biometricAuthenticated = false;
    }

    @Override
    protected void onPause() {
        // Flushing here and in onStop writes pending cookies to storage, so a session set just
        // before the app is paused or killed is not lost.
        super.onPause();
        // Force Android CookieManager to persist any newly modified cookies to disk immediately
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persist cookies when the app goes into the background
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    /**
     * Annotated methods can be called from page JavaScript under either registered name. These
     * calls arrive on a WebView background thread, so any view work is posted with runOnUiThread.
     * Methods without the annotation, such as dispatchWebViewHover, are not visible to scripts.
     */
    public class WebAppInterface {
        /**
         * Timestamp of the last hover that was not throttled; hoverAtCssCoordinates reads and
         * writes it before posting to the UI thread.
         */
        private long lastHoverDispatchTime = 0;

        @android.webkit.JavascriptInterface
        public String getAppVersion() {
            return APP_VERSION;
        }

        @android.webkit.JavascriptInterface
        public void exitApp() {
            // Flushes cookies before closing every activity in the task, so the session survives
            // an exit requested by the page.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CookieManager.getInstance().flush();
                    } catch (Exception ignored) {}
                    finishAffinity();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void saveCredentials(String user, String password) {
            // A call with a null user or password is ignored. apply writes asynchronously,
            // replacing any earlier pair.
            if (sharedPreferences != null && user != null && password != null) {
                sharedPreferences.edit()
                        .putString("username", user)
                        .putString("password", password)
                        .apply();
            }
        }

        @android.webkit.JavascriptInterface
        public boolean hasSavedCredentials() {
            if (sharedPreferences == null) return false;
            String u = sharedPreferences.getString("username", "");
            String p = sharedPreferences.getString("password", "");
            // Reports true only when preferences exist and both values are non-empty, matching the
            // condition injectAutoLogin checks.
            return !u.isEmpty() && !p.isEmpty();
        }

        @android.webkit.JavascriptInterface
        public void clearCredentials() {
            if (sharedPreferences != null) {
                sharedPreferences.edit()
                        .remove("username")
                        .remove("password")
                        .apply();
            }
        }

        @android.webkit.JavascriptInterface
        public void promptBiometric() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBiometricPrompt();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void setStatusBarColor(String colorHex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // parseColor accepts forms such as #RRGGBB or #AARRGGBB; any other string
                        // throws and is only logged.
                        getWindow().setStatusBarColor(android.graphics.Color.parseColor(colorHex));
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "Invalid status bar color: " + colorHex, e);
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public boolean isTvDevice() {
            return isRunningOnTv();
        }

        // Helper method to dispatch hover at actual view coordinates
        public void dispatchWebViewHover(float physicalX, float physicalY) {
            if (webView == null) return;
            long now = android.os.SystemClock.uptimeMillis();
            
            int viewW = webView.getWidth() > 0 ? webView.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int viewH = webView.getHeight() > 0 ? webView.getHeight() : getResources().getDisplayMetrics().heightPixels;
            float clampedX = Math.max(0, Math.min(viewW - 1, physicalX));
            float clampedY = Math.max(0, Math.min(viewH - 1, physicalY));

            android.view.MotionEvent.PointerProperties[] pointerProperties = { new android.view.MotionEvent.PointerProperties() };
            pointerProperties[0].id = 0;
            pointerProperties[0].toolType = android.view.MotionEvent.TOOL_TYPE_MOUSE;

            android.view.MotionEvent.PointerCoords[] pointerCoords = { new android.view.MotionEvent.PointerCoords() };
            pointerCoords[0].x = clampedX;
            pointerCoords[0].y = clampedY;
            pointerCoords[0].pressure = 0;
            pointerCoords[0].size = 1;

            android.view.MotionEvent hoverEvent = android.view.MotionEvent.obtain(
                    now, now, android.view.MotionEvent.ACTION_HOVER_MOVE, 1,
                    pointerProperties, pointerCoords, 0, 0, 1f, 1f, 0, 0,
                    android.view.InputDevice.SOURCE_MOUSE, 0);
            webView.dispatchGenericMotionEvent(hoverEvent);
            hoverEvent.recycle();
        }

        /**
         * Hover requests within 100 ms of the last accepted one are dropped, not queued, so the
         * final position of a fast move can be lost. CSS units are scaled by viewWidth /
         * cssViewportWidth; for example, a 1920 px view with a 960 px viewport gives scale 2, so
         * (100, 50) becomes (200, 100). A non-positive viewport width falls back to the display
         * density.
         */
        @android.webkit.JavascriptInterface
        public void hoverAtCssCoordinates(float cssX, float cssY, float cssViewportWidth) {
            long now = android.os.SystemClock.uptimeMillis();
            if (now - lastHoverDispatchTime < 100) {
                return; // Anti-jitter / debounce rapid mouse move events down to 100ms
            }
            lastHoverDispatchTime = now;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int viewWidth = webView.getWidth();
                    // A view that has not been laid out yet gets no hover at all.
                    if (viewWidth <= 0) return;

                    float scale;
                    if (cssViewportWidth > 0) {
                        scale = viewWidth / cssViewportWidth;
                    } else {
                        scale = getResources().getDisplayMetrics().density;
                    }

                    float physicalX = cssX * scale;
                    float physicalY = cssY * scale;

                    dispatchWebViewHover(physicalX, physicalY);
                }
            });
        }

        // Helper method to dispatch ACTION_DOWN and delayed ACTION_UP at physical pixel coordinates
        private void dispatchTouchDownUp(float physicalX, float physicalY) {
            if (webView == null) return;
            int w = webView.getWidth();
            int h = webView.getHeight();
            if (w <= 0 || h <= 0) return;

            float clampedX = Math.max(0, Math.min(w - 1, physicalX));
            float clampedY = Math.max(0, Math.min(h - 1, physicalY));
            long downTime = android.os.SystemClock.uptimeMillis();

            // Hover immediately before click/touch to simulate real mouse behavior
            dispatchWebViewHover(clampedX, clampedY);

            // Dispatch ACTION_DOWN
            android.view.MotionEvent downEvent = android.view.MotionEvent.obtain(
                    downTime, downTime, android.view.MotionEvent.ACTION_DOWN, clampedX, clampedY, 0);
            downEvent.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
            webView.dispatchTouchEvent(downEvent);
            downEvent.recycle();

            // Dispatch ACTION_UP slightly later to complete the tap gesture
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    long upTime = android.os.SystemClock.uptimeMillis();
                    android.view.MotionEvent upEvent = android.view.MotionEvent.obtain(
                            downTime, upTime, android.view.MotionEvent.ACTION_UP, clampedX, clampedY, 0);
                    upEvent.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
                    webView.dispatchTouchEvent(upEvent);
                    upEvent.recycle();

                    // Keep hovering at the tap point after release
                    dispatchWebViewHover(clampedX, clampedY);
                }
            }, 40);

            // Follow-up hover slightly later to keep state consistent
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        dispatchWebViewHover(clampedX, clampedY);
                    }
                }
            }, 120);
        }

        @android.webkit.JavascriptInterface
        public void simulatePlayerClick() {
            // Clicks at fixed fractions of the WebView size; for example, on a 1920×1080 view this
            // gives (960, 453.6).
            simulatePlayerClickAt(0.5f, 0.42f);
        }

        @android.webkit.JavascriptInterface
        public void simulatePlayerClickAt(final float ratioX, final float ratioY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int width = webView.getWidth();
                    int height = webView.getHeight();
                    if (width <= 0 || height <= 0) return;

                    // Ratios are not range-checked here. Points outside the view are pulled to its
                    // edge by the clamp in dispatchTouchDownUp.
                    float clickX = width * ratioX;
                    float clickY = height * ratioY;

                    dispatchTouchDownUp(clickX, clickY);
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void simulateClickAtCssCoordinates(final float cssX, final float cssY, final float cssViewportWidth) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    int viewWidth = webView.getWidth();
                    int viewHeight = webView.getHeight();
                    if (viewWidth <= 0 || viewHeight <= 0) return;

                    // Same CSS-to-pixel scaling as hoverAtCssCoordinates, but this call has no
                    // throttle, so every click request is delivered.
                    float scale;
                    if (cssViewportWidth > 0) {
                        scale = viewWidth / cssViewportWidth;
                    } else {
                        scale = getResources().getDisplayMetrics().density;
                    }

                    float physicalX = cssX * scale;
                    float physicalY = cssY * scale;

                    dispatchTouchDownUp(physicalX, physicalY);
                }
            });
        }

        /**
         * Volatile because the page writes it from the bridge thread while dispatchKeyEvent reads
         * it on the UI thread.
         */
        private volatile boolean isInputFocused = false;

        @android.webkit.JavascriptInterface
        public void setInputFocused(boolean focused) {
            this.isInputFocused = focused;
        }

        public boolean isInputFocused() {
            return isInputFocused;
        }

        @android.webkit.JavascriptInterface
        public void simulateClickAtPixel(final float x, final float y) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) return;
                    // Input values are multiplied by the display density; at density 2.0, (100,
                    // 40) becomes the pixel point (200, 80).
                    float density = getResources().getDisplayMetrics().density;
                    float physicalX = x * density;
                    float physicalY = y * density;
                    dispatchTouchDownUp(physicalX, physicalY);
                }
            });
        }
    }
}
