/*
 * Hosts one WebView that shows a server's pages, set up in onCreate from ServerConfig and then
 * driven by lifecycle, touch and key callbacks. onCreate sets the WebView options and wires its
 * clients and listeners. It then restores saved state, resolves a server from several candidates,
 * or loads home and starts an update check. Each load through loadPage first recomputes cache
 * mode, the media-gesture policy and pull-to-refresh for the target address. In kiosk mode, the
 * shared fields barsShown, hideTask and tapCount tie together a 180 s system-bar timer,
 * full-screen window flags and a corner-tap gesture that opens settings. Delayed work runs as
 * DelayedActionTask codes posted on main-thread handlers or the WebView's queue.
 */
package bd.ecb34.cpms;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bd.ecb34.ecbapp.R;

import compat.WebViewSupport;

import dialog.UpdateDialogTask;

import util.NetworkUtils;

import app.web.BackCallback;
import app.web.BackgroundTask;
import app.web.ChromeClient;
import app.web.DelayedActionTask;
import app.web.DownloadHandler;
import app.web.FileChooserResultHandler;
import app.web.LongClickListener;
import app.web.PageRunnable;
import app.web.ViewClickListener;
import app.web.ViewClient;

import webkit.ConverterHolder;
import webkit.WebFeature;
import webkit.WebFeatures;

import worker.ServiceWorkerHolder;
import worker.ServiceWorkerSettings;

import java.util.ArrayList;
import java.util.HashMap;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Single-WebView host. Window flags, the bar timer, corner taps and downloads all branch on
 * whether serverConfig.isKiosk() holds.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Delay before retryTask runs once the offline view shows. A later failure restarts it rather
     * than adding a second run.
     */
    public static final long RETRY_MS = 20_000;
    /**
     * Bars stay shown for 180 s (3 min) after the last showBars call before hideTask
     * runs.
     */
    private static final long HIDE_BARS_MS = 180_000;
    /**
     * Number of top-right corner taps in dispatchTouchEvent that triggers openSettings; the count
     * goes back to zero once it is reached.
     */
    private static final int TAPS_FOR_SETTINGS = 5;
    /**
     * Measured from the first corner tap of a run, because lastTapTime changes only when a run
     * starts or breaks. Taps at 0, 1, 2, 3 and 3.9 s open settings, while a fifth tap at 4.1 s
     * starts a new run at 1.
     */
    private static final long TAP_WINDOW_MS = 4_000;

    /**
     * Layout root; exitFullscreen casts it to FrameLayout, so R.id.root in the layout must stay a
     * FrameLayout.
     */
    public View rootView;

    public WebView webView;

    public SwipeRefreshLayout refreshLayout;

    public View offlineView;

    /**
     * Created on first use by showOffline on the main looper; onDestroy removes retryTask from it.
     */
    public Handler retryHandler;

    public DelayedActionTask retryTask;

    /**
     * True while the kiosk system bars are shown. While it holds, applyWindowFlags returns without
     * touching the window.
     */
    public boolean barsShown;

    public Handler hideHandler;

    /**
     * A single reused instance, so showBars, hideBars and onDestroy can cancel the pending hide by
     * identity.
     */
    public DelayedActionTask hideTask;

    /**
     * Set on a kiosk home-page visit. The next non-home navigation clears it and posts
     * DelayedActionTask code 2, while loadHome clears it without posting.
     */
    public boolean pendingHome;

    /**
     * Read once from serverConfig.isDpad() in onCreate; it turns on remote-key paging, leaves
     * orientation unchanged and removes root padding.
     */
    public boolean dpadMode;

    public boolean loadFailed;

    /**
     * Uptime of the tap that started the current corner-tap run, or of the last tap outside the
     * corner.
     */
    public long lastTapTime;

    /**
     * Corner taps in the current run; a tap outside the corner sets it to 0.
     */
    public int tapCount;

    /**
     * Source of the kiosk, lookup, dpad, text zoom, base address and home address settings read
     * throughout the activity.
     */
    public ServerConfig serverConfig;

    public ServerConfig fallbackConfig;

    /**
     * Full-screen view added to rootView; exitFullscreen removes it and treats null as not in full
     * screen.
     */
    public View customView;

    /**
     * Called through onCustomViewHidden when exitFullscreen removes customView, then cleared so it
     * is called only once.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Orientation that exitFullscreen restores when dpadMode is off.
     */
    public int savedOrientation;

    public ValueCallback pendingCallback;

    /**
     * Registered in onCreate, with FileChooserResultHandler receiving the result; registration has
     * to happen before the activity is started.
     */
    public ActivityResultLauncher activityLauncher;

    /**
     * Last address accepted by retryFromCache, so the same address is never posted twice in a row.
     */
    public String lastUrl;

    /**
     * Switches to cache-first loading and posts the address once; returns false for an empty or repeated address.
     */
    public static boolean retryFromCache(final MainActivity activity, final String url) {
        if (activity.webView != null && url != null && !url.isEmpty() && !url.equals(activity.lastUrl)) {
            activity.lastUrl = url;
            // This cache mode stays in place until the next loadPage, whose updateCacheMode sets
            // it again from the network state.
            activity.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Posted to the WebView's queue, so UpdateDialogTask code 1 runs on the UI thread
            // after the current callback returns.
            activity.webView.post(new UpdateDialogTask(activity, 1, url));
            return true;
        }
        return false;
    }

    /**
     * Marks the load as failed and swaps the page for the offline view. The idle timer starts only
     * when serverConfig.isKiosk() holds.
     */
    public static void showOffline(final MainActivity activity) {
        activity.loadFailed = true;
        // Stops the pull-to-refresh spinner, which would otherwise keep turning over the offline
        // view.
        activity.refreshLayout.setRefreshing(false);
        // INVISIBLE rather than GONE keeps the WebView laid out at its size while it is hidden.
        activity.webView.setVisibility(View.INVISIBLE);
        activity.offlineView.setVisibility(View.VISIBLE);
        if (!activity.serverConfig.isKiosk()) {
            return;
        }
        if (activity.retryHandler == null) {
            activity.retryHandler = new Handler(Looper.getMainLooper());
        }
        if (activity.retryTask == null) {
            activity.retryTask = new DelayedActionTask(activity, 1);
        }
        // removeCallbacks matches by instance, which is why retryTask is kept in a field and
        // reused.
        activity.retryHandler.removeCallbacks(activity.retryTask);
        activity.retryHandler.postDelayed(activity.retryTask, RETRY_MS);
    }

    /**
     * Only acts when serverConfig is set and isKiosk() holds. An isHome(url) match shows the bars and arms
     * pendingHome. Any other address hides them and runs task 2 once if pendingHome was armed.
     */
    public static void onKioskNavigation(final MainActivity activity, final String url) {
        final ServerConfig config = activity.serverConfig;
        if (config != null && config.isKiosk()) {
            if (activity.serverConfig.isHome(url)) {
                activity.pendingHome = true;
                activity.showBars();
                return;
            }
            activity.hideBars();
            if (activity.pendingHome) {
                activity.pendingHome = false;
                // Posted rather than run directly, so code 2 runs after this navigation callback
                // has returned.
                activity.webView.post(new DelayedActionTask(activity, 2));
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // serverConfig is built before anything else, because dpadMode, the window choices and
        // every later guard read it.
        serverConfig = new ServerConfig(this);
        fallbackConfig = new ServerConfig(this, serverConfig);
        dpadMode = serverConfig.isDpad();
        if (TextUtils.isEmpty(serverConfig.prefs.getString("base_url", null))
                && TextUtils.isEmpty("https://portal.example")) {
            // No saved server and no built-in default: ask for one first.
            startActivity(new Intent(this, SetupActivity.class));
            // finish followed by return skips the rest of setup, including setContentView, so
            // every view field stays null for this instance.
            finish();
            return;
        }
        // The theme is set before setContentView so that the inflated views use it.
        setTheme(R.style.Theme_Cpms);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.root);
        webView = findViewById(R.id.web);
        refreshLayout = findViewById(R.id.refresh);
        offlineView = findViewById(R.id.offline);
        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // it is called here in onCreate.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new FileChooserResultHandler(this));
        final WebSettings settings = webView.getSettings();
        // Keeps the WebView's default user agent and adds a CPMS-App token at the end.
        settings.setUserAgentString(settings.getUserAgentString() + " CPMS-App/2.4.2");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // File and content access are turned off, including access from file URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        // HTTPS pages may not load any HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The wide viewport honours the page's viewport meta tag; overview mode is off, so pages
        // are not zoomed out to fit.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(serverConfig.textZoom());
        // With no address yet, a user gesture is needed for media unless serverConfig.isKiosk() holds.
        updateMediaPolicy(null);
        // Static setting, so remote debugging stays off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        // Each optional feature uses the same pattern: the platform API if it exists, otherwise
        // the support-library boundary interface. If neither is available,
        // WebFeatures.unsupported() is thrown and the exception propagates out of onCreate.
        if (WebViewSupport.isFeatureSupported("SAFE_BROWSING_ENABLE")) {
            final WebFeature safeBrowsing = WebFeatures.SAFE_BROWSING_ENABLE;
            if (safeBrowsing.isFrameworkSupported()) {
                settings.setSafeBrowsingEnabled(true);
            } else {
                if (!safeBrowsing.isWebViewSupported()) {
                    throw WebFeatures.unsupported();
                }
                ((WebSettingsBoundaryInterface) WebViewSupport.castTo(WebSettingsBoundaryInterface.class,
                        ((WebkitToCompatConverterBoundaryInterface) ConverterHolder.INSTANCE.converter).convertSettings(settings)))
                        .setSafeBrowsingEnabled(true);
            }
        }
        // All four service-worker settings share one try block, so a RuntimeException in one skips
        // every setting after it.
        if (WebViewSupport.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
            try {
                final ServiceWorkerSettings workerSettings = ServiceWorkerHolder.INSTANCE.settings;
                if (WebViewSupport.isFeatureSupported("SERVICE_WORKER_CACHE_MODE")) {
                    final WebFeature cacheMode = WebFeatures.SERVICE_WORKER_CACHE_MODE;
                    if (cacheMode.isFrameworkSupported()) {
                        // Service workers use the same default cache policy as the page.
                        workerSettings.frameworkSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    } else {
                        if (!cacheMode.isWebViewSupported()) {
                            throw WebFeatures.unsupported();
                        }
                        workerSettings.boundarySettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                }
                if (WebViewSupport.isFeatureSupported("SERVICE_WORKER_BLOCK_NETWORK_LOADS")) {
                    final WebFeature blockLoads = WebFeatures.SERVICE_WORKER_BLOCK_NETWORK_LOADS;
                    if (blockLoads.isFrameworkSupported()) {
                        // Service workers keep network access.
                        workerSettings.frameworkSettings().setBlockNetworkLoads(false);
                    } else {
                        if (!blockLoads.isWebViewSupported()) {
                            throw WebFeatures.unsupported();
                        }
                        workerSettings.boundarySettings().setBlockNetworkLoads(false);
                    }
                }
                if (WebViewSupport.isFeatureSupported("SERVICE_WORKER_CONTENT_ACCESS")) {
                    final WebFeature contentAccess = WebFeatures.SERVICE_WORKER_CONTENT_ACCESS;
                    if (contentAccess.isFrameworkSupported()) {
                        // Service workers get the same content and file restrictions as the page.
                        workerSettings.frameworkSettings().setAllowContentAccess(false);
                    } else {
                        if (!contentAccess.isWebViewSupported()) {
                            throw WebFeatures.unsupported();
                        }
                        workerSettings.boundarySettings().setAllowContentAccess(false);
                    }
                }
                if (WebViewSupport.isFeatureSupported("SERVICE_WORKER_FILE_ACCESS")) {
                    final WebFeature fileAccess = WebFeatures.SERVICE_WORKER_FILE_ACCESS;
                    if (fileAccess.isFrameworkSupported()) {
                        workerSettings.frameworkSettings().setAllowFileAccess(false);
                    } else {
                        if (!fileAccess.isWebViewSupported()) {
                            throw WebFeatures.unsupported();
                        }
                        workerSettings.boundarySettings().setAllowFileAccess(false);
                    }
                }
            } catch (RuntimeException e) {
                // Service worker settings are optional.
            }
        }
        // Unlike the other features, there is no framework branch; darkening is allowed only
        // through the boundary interface.
        if (WebViewSupport.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            if (!WebFeatures.ALGORITHMIC_DARKENING.isWebViewSupported()) {
                throw WebFeatures.unsupported();
            }
            ((WebSettingsBoundaryInterface) WebViewSupport.castTo(WebSettingsBoundaryInterface.class,
                    ((WebkitToCompatConverterBoundaryInterface) ConverterHolder.INSTANCE.converter).convertSettings(settings)))
                    .setAlgorithmicDarkeningAllowed(true);
        }
        // Cookies from the page's own site are accepted, third-party cookies are refused for this
        // WebView, and file-scheme cookies are refused for the whole process.
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);
        CookieManager.setAcceptFileSchemeCookies(false);
        // ViewClient and ChromeClient both receive this activity and can call its public fields
        // and methods.
        webView.setWebViewClient(new ViewClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(true);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setOnLongClickListener(new LongClickListener(this));
        // The spinner cycles between the two colour resources.
        refreshLayout.setColorSchemeResources(R.color.army, R.color.gold);
        refreshLayout.setOnRefreshListener(new FileChooserResultHandler(this));
        refreshLayout.setOnChildScrollUpCallback(new FileChooserResultHandler(this));
        // Nothing is loaded yet, so the current URL is null and refresh is enabled unless the
        // kiosk lock applies.
        updateRefreshEnabled(null);
        // When serverConfig.isKiosk() holds, no download listener is installed, so download links start
        // nothing.
        if (!serverConfig.isKiosk()) {
            webView.setDownloadListener(new DownloadHandler(this));
        }
        // Does nothing unless serverConfig.isKiosk() holds and barsShown is false.
        applyWindowFlags();
        // Zero padding lets the page fill the root, and the WebView takes focus so that D-pad keys
        // reach it.
        if (dpadMode) {
            rootView.setPadding(0, 0, 0, 0);
            webView.requestFocus();
        }
        final TextView offlineBody = offlineView.findViewById(R.id.offline_body);
        // The offline message takes baseUrl() as its format argument.
        offlineBody.setText(getString(R.string.offline_body, serverConfig.baseUrl()));
        offlineView.findViewById(R.id.retry).setOnClickListener(new ViewClickListener(this, 0));
        offlineView.findViewById(R.id.change_server).setOnClickListener(new ViewClickListener(this, 1));
        // Back presses go to BackCallback, registered against this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this));
        // A restored WebView gets back its page and history, so neither loadHome nor
        // checkForUpdate runs on this path.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (NetworkUtils.serverCandidates().size() > 1
                && TextUtils.isEmpty(serverConfig.prefs.getString("base_url", null))) {
            final FileChooserResultHandler home = new FileChooserResultHandler(this);
            final Context app = getApplicationContext();
            final Handler main = new Handler(Looper.getMainLooper());
            // The list is read again, and each size takes its own route. Empty posts PageRunnable
            // code 9, a single entry posts UpdateDialogTask code 2, and more go through the
            // network check.
            final ArrayList<String> candidates = NetworkUtils.serverCandidates();
            if (candidates.isEmpty()) {
                main.post(new PageRunnable(home, null, 9));
            } else if (candidates.size() == 1) {
                // A single candidate needs no network check.
                main.post(new UpdateDialogTask(home, 2, candidates));
            } else {
                // notCellular is false only when the active network has a cellular transport and
                // no Wi-Fi, Ethernet or VPN transport. A phone on Wi-Fi gives true and one on
                // mobile data only gives false. Any exception or missing network gives true.
                boolean notCellular;
                try {
                    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            final Network active = cm.getActiveNetwork();
                            NetworkCapabilities caps;
                            if (active != null && (caps = cm.getNetworkCapabilities(active)) != null
                                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                notCellular = !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                            } else {
                                notCellular = true;
                            }
                        } else {
                            // Before API 23 only the legacy network type can be read; TYPE_MOBILE
                            // counts as cellular.
                            final NetworkInfo info = cm.getActiveNetworkInfo();
                            notCellular = info == null || info.getType() != ConnectivityManager.TYPE_MOBILE;
                        }
                    } else {
                        notCellular = true;
                    }
                } catch (final Exception e) {
                    notCellular = true;
                }
                // On a cellular-only connection, skip candidates that are reachable only locally.
                final ArrayList<String> reachable = new ArrayList<>();
                final int size = candidates.size();
                for (int i = 0; i < size; i++) {
                    final String candidate = candidates.get(i);
                    if (!notCellular && NetworkUtils.isLocal(candidate)) {
                        continue;
                    }
                    reachable.add(candidate);
                }
                // If every candidate was local on a cellular link, all of them are tried anyway
                // rather than none.
                if (reachable.isEmpty()) {
                    reachable.addAll(candidates);
                }
                // A single survivor is posted straight to the main thread with PageRunnable code
                // 0. Two or more go to BackgroundTask code 0 on the cpms-resolve thread, together
                // with the main-thread handler.
                if (reachable.size() == 1) {
                    main.post(new PageRunnable(home, reachable.get(0), 0));
                } else {
                    new Thread(new BackgroundTask(reachable, app, main, home, 0), "cpms-resolve").start();
                }
            }
        } else {
            // Default path: load home, then check for updates; checkForUpdate returns at once in
            // kiosk mode.
            loadHome();
            checkForUpdate();
        }
    }

    /**
     * Clears pendingHome, so the next non-home navigation does not post code 2 from an earlier
     * home visit. It then posts DelayedActionTask code 4 on the WebView's queue.
     */
    public final void loadHome() {
        pendingHome = false;
        webView.post(new DelayedActionTask(this, 4));
    }

    /**
     * Skipped when serverConfig.isKiosk() holds or baseUrl() is null or empty. The check runs on the
     * "cpms-update" thread.
     */
    public final void checkForUpdate() {
        if (serverConfig == null || serverConfig.isKiosk()) {
            return;
        }
        final String serverUrl = serverConfig.baseUrl();
        final FileChooserResultHandler callback = new FileChooserResultHandler(this);
        final Context app = getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // The thread starts only for a non-empty address. BackgroundTask code 1 gets the
        // application context, the main-thread handler and a FileChooserResultHandler for this
        // activity.
        if (serverUrl != null && !serverUrl.isEmpty()) {
            new Thread(new BackgroundTask(serverUrl, app, main, callback, 1), "cpms-update").start();
        }
    }

    /**
     * Works only when serverConfig.isKiosk() holds. It also resets any tap run and shows the bars for
     * 180 s before loading homeUrl().
     */
    public final void openSettings() {
        if (webView == null || serverConfig == null || !serverConfig.isKiosk()) {
            return;
        }
        // Clears any partial corner-tap run, including when the menu key opened settings.
        tapCount = 0;
        showBars();
        // Goes through loadPage, so cache, media and refresh settings are recomputed for
        // homeUrl().
        loadPage(serverConfig.homeUrl(), null);
    }

    /**
     * While barsShown is true, applyWindowFlags does nothing, so FULLSCREEN stays cleared until
     * hideBars or hideTask. Each call restarts the 180 s timer.
     */
    public final void showBars() {
        if (serverConfig == null || !serverConfig.isKiosk()) {
            return;
        }
        // Only the first call after the bars were hidden changes the window; later calls just push
        // the hide time back.
        if (!barsShown) {
            barsShown = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Content is laid out inside the bars again while they are shown.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).show(WindowInsetsCompat.Type.systemBars());
        }
        if (hideHandler == null) {
            hideHandler = new Handler(Looper.getMainLooper());
        }
        if (hideTask == null) {
            hideTask = new DelayedActionTask(this, 3);
        }
        // Removing first leaves a single pending hide. Example: calls at 0 s and 60 s leave one
        // hide, due at 240 s.
        hideHandler.removeCallbacks(hideTask);
        hideHandler.postDelayed(hideTask, HIDE_BARS_MS);
    }

    /**
     * Returns at once if the bars are already hidden, so a second call leaves the window
     * untouched.
     */
    public final void hideBars() {
        if (!barsShown) {
            return;
        }
        // Cleared before applyWindowFlags, which returns early while barsShown is true.
        barsShown = false;
        if (hideHandler != null && hideTask != null) {
            hideHandler.removeCallbacks(hideTask);
        }
        applyWindowFlags();
    }

    /**
     * Orientation follows the user when serverConfig.isLookup() holds and is locked to sensor landscape
     * otherwise; dpadMode leaves it as it is.
     */
    public final void applyWindowFlags() {
        if (!serverConfig.isKiosk() || barsShown) {
            return;
        }
        // showBars clears only FULLSCREEN, so KEEP_SCREEN_ON stays set from the first time it is
        // added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!dpadMode) {
            setRequestedOrientation(serverConfig.isLookup() ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // Lookup kiosks lay out content inside the system-bar insets; other kiosks draw under the
        // bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), serverConfig.isLookup());
        configureSystemBars();
        // Refresh is recomputed for the current page, because the kiosk lock depends on isLookup()
        // and dpadMode.
        updateRefreshEnabled(null);
    }

    /**
     * Hides the system bars; a swipe shows them for a moment.
     */
    public final void configureSystemBars() {
        final Window window = getWindow();
        final View decorView = getWindow().getDecorView();
        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public final void onDestroy() {
        // Pending retry and hide tasks are removed so none of them runs after the activity is
        // destroyed.
        if (retryHandler != null && retryTask != null) {
            retryHandler.removeCallbacks(retryTask);
        }
        if (hideHandler != null && hideTask != null) {
            hideHandler.removeCallbacks(hideTask);
        }
        // Runs while webView still exists, because it may make the WebView visible again and call
        // the custom-view callback.
        exitFullscreen();
        if (webView != null) {
            // Cookies are written to storage before the WebView is destroyed.
            CookieManager.getInstance().flush();
            webView.destroy();
            // Nulling it lets the null checks in sendKey, loadPage, reloadPage and the lifecycle
            // callbacks skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean dispatchTouchEvent(final MotionEvent event) {
        // Only ACTION_DOWN is counted, and only in kiosk mode. The event is always passed on, so
        // corner taps still reach the page.
        if (serverConfig != null && serverConfig.isKiosk() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final View decor = getWindow().getDecorView();
            // The corner is the rightmost 15% and topmost 15% of the decor view, in raw screen
            // coordinates. On 1080×1920 a tap needs x above 918 and y below 288.
            final boolean corner = decor.getWidth() > 0 && decor.getHeight() > 0 && event.getRawX() > decor.getWidth() * 0.85f && event.getRawY() < decor.getHeight() * 0.15f;
            final long now = SystemClock.uptimeMillis();
            // A tap outside the corner also restarts the window with a count of 0, so a corner tap
            // within 4 s after it counts as 1.
            if (corner && now - lastTapTime <= TAP_WINDOW_MS) {
                tapCount++;
                if (tapCount >= TAPS_FOR_SETTINGS) {
                    tapCount = 0;
                    openSettings();
                }
            } else {
                tapCount = corner ? 1 : 0;
                lastTapTime = now;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A null url means the page currently shown. Refresh stays off when serverConfig.isKiosk() holds and
     * either isLookup() is false or dpadMode is on.
     */
    public final void updateRefreshEnabled(final String url) {
        if (refreshLayout == null || serverConfig == null) {
            return;
        }
        // Example: a lookup kiosk without dpadMode is not locked, while a kiosk without lookup is
        // always locked.
        final boolean locked = serverConfig.isKiosk() && (!serverConfig.isLookup() || dpadMode);
        String target = url;
        if (target == null) {
            // With no url and no WebView, target stays null and only the kiosk lock decides.
            target = webView != null ? webView.getUrl() : null;
        }
        String path = null;
        // Pages on other hosts are never treated as monitor pages, so for them refresh follows the
        // lock alone.
        if (target != null && serverConfig.isOnServer(target)) {
            try {
                path = Uri.parse(target).getPath();
            } catch (RuntimeException e) {
                path = null;
            }
        }
        boolean monitor = false;
        // Worked example: "/monitor/lookup/7" keeps refresh enabled, while "/monitor/board"
        // disables it. The path is only read when isOnServer(target) holds.
        if (path != null && path.startsWith("/monitor/")) {
            String lookupPath = null;
            if (target != null && serverConfig.isOnServer(target)) {
                try {
                    lookupPath = Uri.parse(target).getPath();
                } catch (RuntimeException e) {
                    // An unparsable address counts as no path.
                }
            }
            // Monitor pages disable pull-to-refresh, except the lookup pages.
            monitor = lookupPath == null || !lookupPath.startsWith("/monitor/lookup/");
        }
        refreshLayout.setEnabled(!locked && !monitor);
    }

    public final void updateCacheMode() {
        if (webView == null) {
            return;
        }
        // Starts true, so a missing ConnectivityManager or a thrown exception leaves the default
        // cache mode in place.
        boolean online = true;
        try {
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Network active = cm.getActiveNetwork();
                    final NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
                    // An active network without NET_CAPABILITY_INTERNET counts as offline, and so
                    // does having no active network.
                    online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                } else {
                    final NetworkInfo info = cm.getActiveNetworkInfo();
                    online = info != null && info.isConnected();
                }
            }
        } catch (final Exception ignored) {
            // Assume online if the network state cannot be read.
        }
        // Offline loads use cached copies even when stale and go to the network only when nothing
        // is cached.
        webView.getSettings().setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            // Undoes the webView.onPause call made in onPause.
            webView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        // Cookies are written to storage on every pause as well as in onDestroy.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the back-forward list that onCreate hands back to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Flags are applied again every time focus returns while serverConfig.isKiosk() holds.
        if (hasFocus && serverConfig != null && serverConfig.isKiosk()) {
            applyWindowFlags();
        }
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && serverConfig != null && serverConfig.isKiosk()) {
            // Menu key opens the settings page.
            openSettings();
            return true;
        }
        if (dpadMode && webView != null) {
            // In dpadMode, page and channel keys scroll one step, with false meaning no jump to
            // the top or bottom. The media skip and seek keys become left and right D-pad presses.
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    webView.pageUp(false);
                    return true;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    webView.pageDown(false);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (dpadMode) {
            // Consumes the key-up of every key that onKeyDown remaps in dpadMode, so only the
            // remapped action takes effect.
            switch (keyCode) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public final void sendKey(final int code) {
        if (webView == null) {
            return;
        }
        // Focus comes first so the synthetic events reach the WebView; a down and an up are sent
        // as one press.
        webView.requestFocus();
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public final void reloadPage() {
        if (webView == null) {
            return;
        }
        // Reloads through loadPage instead of webView.reload(), so cache mode, media policy and
        // refresh are recomputed. An empty or null URL falls back to the home page.
        final String current = webView.getUrl();
        if (current == null || current.isEmpty()) {
            loadHome();
        } else {
            loadPage(current, null);
        }
    }

    public final void loadPage(final String url, final HashMap headers) {
        if (webView == null || url == null) {
            return;
        }
        // Cache mode is set before loadUrl so this request uses it. Media and refresh rules follow
        // the target url, not the page being left.
        updateCacheMode();
        updateMediaPolicy(url);
        updateRefreshEnabled(url);
        // A null headers map uses the plain overload; a non-null map is sent as extra request
        // headers.
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
    }

    public final void exitFullscreen() {
        // Has no effect unless a custom view is showing, so repeated calls and the call from
        // onDestroy change nothing.
        if (customView != null) {
            ((FrameLayout) rootView).removeView(customView);
            // Cleared before the callback runs, so a nested call finds no custom view and returns.
            customView = null;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (!dpadMode) {
                // Orientation is left alone in dpadMode, matching applyWindowFlags.
                setRequestedOrientation(savedOrientation);
            }
            if (serverConfig.isKiosk()) {
                // Brings back the kiosk full-screen flags and hidden bars, unless barsShown is
                // true.
                applyWindowFlags();
            }
        }
    }

    public final void updateMediaPolicy(final String url) {
        if (webView == null || serverConfig == null) {
            return;
        }
        // When serverConfig.isKiosk() holds, media may play without a gesture everywhere. Otherwise that
        // applies only to "/monitor/" paths where isOnServer(url) holds.
        boolean autoplay = serverConfig.isKiosk();
        if (!autoplay) {
            String path = null;
            if (url != null && serverConfig.isOnServer(url)) {
                try {
                    path = Uri.parse(url).getPath();
                } catch (RuntimeException e) {
                    // An unparsable address counts as no path.
                }
            }
            autoplay = path != null && path.startsWith("/monitor/");
        }
        // The setting is inverted: autoplay true means no gesture is needed. Example: outside
        // kiosk mode, an on-server "/monitor/x" path gives autoplay true, while "/home" or another
        // host gives false.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!autoplay);
    }

}
