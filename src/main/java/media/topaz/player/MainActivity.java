/*
 * Hosts the player page in a WebView and implements UiController so that a WebAppInterface,
 * exposed to page scripts as "Android", can drive the native side: load pages, run JavaScript, set
 * orientation, show or hide the video layer and report display and telemetry data. onCreate builds
 * the interface, the views and the video layer, configures the WebView, and then loads the player
 * page. Offline mode hands that load to webAppFeatures; otherwise the page comes from the network.
 * Work that touches views or the shared visibility flags is posted with runOnUiThread. Lifecycle
 * callbacks send resume and suspend events to the page, and media mount broadcasts become storage
 * change events.
 */
package media.topaz.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.exoplayer2.util.Util;

import java.io.InputStream;

import media.topaz.core.core.FullScreenMode;
import media.topaz.core.core.UiController;
import media.topaz.core.core.WebAppFeatures;
import media.topaz.core.core.WebAppInterface;
import media.topaz.core.data.Orientation;
import media.topaz.core.data.VideoSource;
import media.topaz.core.media.StorageTracker;
import media.topaz.core.player.TelemetryViewWrapper;
import media.topaz.core.player.VideoLayer;
import media.topaz.player.utils.DisplayStats;

public class MainActivity extends AppCompatActivity implements UiController {

    WebView webview;
    /**
     * getCurrent returns a new object on each call, so this activity has its own copy: debugging
     * starts off, and setShowDebugInformation changes only this copy.
     */
    private RunConfig config = RunConfig.getCurrent();
    Context context = this;

    // data
    private String userAgent;
    private WebAppInterface webviewCustomInterface;
    private VideoLayer videoLayer;
    /**
     * Holds the same object as webviewCustomInterface (assigned in onCreate), seen through the
     * narrower WebAppFeatures type for native-side calls.
     */
    private WebAppFeatures webAppFeatures;
    private TelemetryViewWrapper telemetryViewWrapper;
    /**
     * True after layerShowVideo and false after layerHideVideo; written only on the UI thread and
     * read by updateTelemetryViewVisibility.
     */
    private boolean videoLayerIsVisible = false;

    /**
     * Created and registered in onCreate, and unregistered in onDestroy, which needs this same
     * instance.
     */
    private BroadcastReceiver broadcastReceiver;

    private static final String TAG = "MainActivity";
    private static final String LIFECYCLE_TAG = TAG + " lifecycle";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LIFECYCLE_TAG, "create");

        // Built first because webAppFeatures, set from it on the next line, is used by the storage
        // receiver, the request interceptor and the lifecycle callbacks. The activity is passed as
        // both Context and UiController.
        webviewCustomInterface = new WebAppInterface(this, this, config);
        webAppFeatures = webviewCustomInterface;
        subscribeOnSystemEvents();
        FullScreenMode.enable(this);
        setContentView(R.layout.activity_main);

        webview = findViewById(R.id.webview);

        // ExoPlayer's Util.getUserAgent prefixes the given string with app information. The same
        // result goes to VideoLayer and, in configureWebView, to the WebView.
        userAgent = Util.getUserAgent(this, "Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)");
        videoLayer = new VideoLayer(
                this,
                findViewById(R.id.simpleExoPlayerView),
                findViewById(R.id.videoPlayerLayout),
                userAgent
        );

        // configureWebView must run before navigatePlayerUrl so that the client, the settings and
        // the "Android" interface are in place for the first load.
        configureWebView();
        navigatePlayerUrl();
        updateTelemetryViewVisibility();
    }

    private void configureWebView() {
        // Alpha is 0, so the WebView is fully transparent wherever the page draws nothing.
        webview.setBackgroundColor(0x00FFFFFF);
        // setWebContentsDebuggingEnabled is static and applies to every WebView in the process,
        // and it exists only from KitKat on.
        if (config.showDebugInformation && Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setUserAgentString(userAgent);
        // Loads skip the HTTP cache, so each reload fetches the player page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Every request is offered to webAppFeatures first, on a WebView worker thread. A
                // non-null stream is returned with a generic MIME type and an empty encoding; null
                // lets the WebView fetch the URL itself.
                InputStream fileInputStream = webAppFeatures.openFileByUrl(url);
                if (fileInputStream != null) {
                    return new WebResourceResponse("application/unknown", "", fileInputStream);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }
        });
        // Page scripts reach the interface as the global object Android until onDestroy removes
        // it.
        webview.addJavascriptInterface(webviewCustomInterface, "Android");
    }

    private void navigatePlayerUrl() {
        // In RunConfig, offline mode equals production mode, so any non-default API URL always
        // loads the page straight from the network.
        if (config.isOfflineModeEnabled()) {
            webAppFeatures.smartLoadPlayerHtml();
        } else {
            webview.loadUrl(config.getPlayerUrl());
        }
    }

    // UiController

    @Override
    public void webViewEvaluateJavaScript(final String jsCode) {
        // WebView must be used on the UI thread. The null check skips calls that arrive after
        // onDestroy cleared webview.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    // A javascript: URL runs the code inside the current page instead of
                    // navigating.
                    webview.loadUrl("javascript:" + jsCode);
                }
            }
        });
    }

    @Override
    public void webViewLoadAsset(String assetFileName) {
        // Maps to the app's assets folder, so "player.html" loads assets/player.html.
        webview.loadUrl("file:///android_asset/" + assetFileName);
    }

    @Override
    public void webViewLoadSaved(String playerHtml) {
        if (webview == null) {
            return;
        }
        // The player URL is both the base URL and the history URL, so relative links in the saved
        // HTML resolve against apiBaseUrl + "/get-player-static" as if the page came from the
        // server.
        webview.loadDataWithBaseURL(config.getPlayerUrl(), playerHtml, "text/html", "UTF-8", config.getPlayerUrl());
    }

    @Override
    public void setScreenOrientation(Orientation value) {
        // Any other value, null included, falls through to landscape.
        if (value == Orientation.vertical) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (value == Orientation.reverseVertical) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void layerShowVideo(final VideoSource videoSource, final int left, final int top, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set first, so the telemetry overlay, which takes videoLayer, is
                // created before the video is shown.
                videoLayerIsVisible = true;
                updateTelemetryViewVisibility();

                videoLayer.layerShowVideo(videoSource, left, top, width, height);
            }
        });
    }

    @Override
    public void layerHideVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reverse order: the layer is hidden first, and then the overlay is released
                // once the flag is cleared.
                videoLayer.layerHideVideo();

                videoLayerIsVisible = false;
                updateTelemetryViewVisibility();
            }
        });
    }

    @Override
    public String getDisplayPhysicalResolution() {
        return DisplayStats.getDisplayPhysicalResolution(this);
    }

    @Override
    public String getDisplayViewportSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the whole display, system bars included; for example, a 1920 by
        // 1080 panel gives "1920x1080".
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;
    }

    @Override
    public Orientation getDisplayOrientation() {
        return DisplayStats.getDisplayOrientation(this);
    }

    @Override
    public String getPlayerTelemetry() {
        return videoLayer.getTelemetry();
    }

    @Override
    public boolean getShowDebugInformation() {
        return config.showDebugInformation;
    }

    @Override
    public void setShowDebugInformation(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag and the overlay change together on the UI thread, so the overlay
                // appears or goes away right after the page toggles debugging.
                config.showDebugInformation = value;
                updateTelemetryViewVisibility();
            }
        });
    }

    private void updateTelemetryViewVisibility() {
        // Debug on with the video visible creates the overlay if there is none. Every other case
        // releases an existing overlay or does nothing, so calling this repeatedly has no extra
        // effect.
        if (config.showDebugInformation && videoLayerIsVisible) {
            // An existing wrapper keeps running; replacing it would leave it unreleased.
            if (telemetryViewWrapper == null)
                telemetryViewWrapper = new TelemetryViewWrapper(this, findViewById(R.id.telemetryText), videoLayer);
        } else if (telemetryViewWrapper != null) {
            telemetryViewWrapper.release();
            telemetryViewWrapper = null;
        }
    }

    // Activity lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LIFECYCLE_TAG, "start");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LIFECYCLE_TAG, "resume");
        // The page gets the event by name, with no payload; onPause sends the matching suspend
        // event.
        webAppFeatures.triggerApiEvent("systemAppResume", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LIFECYCLE_TAG, "pause");
        webAppFeatures.triggerApiEvent("systemAppSuspend", null);
        // Runs on every pause, including when another window only partly covers the activity,
        // after the page has been told of the suspend.
        videoLayer.onActivityHiding();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LIFECYCLE_TAG, "stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LIFECYCLE_TAG, "destroy");

        // Released here whatever the flags say, because the activity is going away.
        if (telemetryViewWrapper != null) {
            telemetryViewWrapper.release();
            telemetryViewWrapper = null;
        }
        unsubscribeFromSystemEvents();
        // Navigating to about:blank leaves the player page before the interface is removed and the
        // view destroyed. Nulling webview afterwards makes later webViewEvaluateJavaScript and
        // webViewLoadSaved calls no-ops.
        webview.loadUrl("about:blank");
        webview.removeJavascriptInterface("Android");
        webview.destroy();
        webview = null;
    }

    private void subscribeOnSystemEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry a file: URI for the volume, and a filter with actions alone does
        // not match intents that have data, so the scheme is required.
        filter.addDataScheme("file");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String path = intent.getData().getPath();
                // Only ACTION_MEDIA_MOUNTED counts as added; every other action in the filter,
                // eject or bad removal for example, reports a removal.
                final boolean isAdded = intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Turns the volume path into this app's files path on that volume; a null
                        // result drops the event.
                        String appFilesPath = StorageTracker.getAppFilesPathByMediaIntentPath(path, BuildConfig.APPLICATION_ID);
                        if (appFilesPath != null) {
                            webAppFeatures.onStorageChanged(isAdded, appFilesPath);
                        }
                    }
                });
            }
        };
        // With no handler given, onReceive runs on the main thread.
        registerReceiver(broadcastReceiver, filter);
    }

    private void unsubscribeFromSystemEvents() {
        // Called once, from onDestroy, matching the single registration made in onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
