/*
 * Robolectric tests that drive MainActivity, SetupActivity and the web-view clients from the
 * outside, one behaviour per test. launch writes settings into the cpms.settings preferences and
 * starts the app from its launcher intent. serve starts a real loopback HTTP server, so health and
 * update requests get live answers. The remaining helpers read the shadow WebView's last loaded
 * URL, clients and listeners, press dialog buttons, and run pending main-looper tasks before each
 * assertion.
 */
package bd.ecb34.cpms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.BackgroundTask;
import app.web.FileChooserResultHandler;
import app.web.ViewClient;

import bd.ecb34.ecbapp.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a job, through the app as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** Answers both /health/ and /app/latest.json: a CPMS server offering 9.9.9. */
    static final String OFFER = "{\"service\": \"cpms\", \"available\": true, \"version\": \"9.9.9\", \"url\": \"/app/\"}";

    /**
     * Saves the settings, given as name and value pairs, then starts the app as the launcher does,
     * in a fresh process: no server is resolved yet.
     */
    static ActivityController<MainActivity> launch(Object... settings) throws InterruptedException {
        // resolvedBase is static, so without this a base resolved by an earlier test in the same
        // JVM would become the base for every test that saves no address.
        ServerConfig.resolvedBase = null;
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences.Editor editor = new ServerConfig(context).prefs.edit();
        // Settings come as alternating names and values, and the value's type picks putBoolean,
        // putInt or putString. For example, ("text_zoom", 120) is stored as an int and ("kiosk",
        // true) as a boolean; an odd count of arguments throws.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else if (settings[i + 1] instanceof Integer) {
                editor.putInt((String) settings[i], (Integer) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes synchronously, so no write is still pending when the activity reads its
        // settings.
        editor.commit();
        // Starting from the launcher intent makes the start match a real launch rather than a bare
        // component intent.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        Start.settle();
        return controller;
    }

    static MainActivity start(Object... settings) throws InterruptedException {
        return launch(settings).get();
    }

    /** A loopback server that answers every request with status and body after delay ms; a redirect goes to body. */
    static String serve(int status, String body, long delay) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The delay lets a test make one candidate slow, to show whether resolution
                // follows list order or reply order.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Location is sent on every reply; clients act on it only when the status is a
            // redirect.
            exchange.getResponseHeaders().set("Location", body);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A thread pool lets a slow reply run alongside other requests to the same server instead
        // of holding them up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The host is localhost, which NetworkUtils.isLocal counts as local.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The active network: one transport, with or without a way to the internet. */
    static void network(int transport, boolean internet) {
        final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // The capabilities are attached to the current active network, so code that looks up that
        // network sees the chosen transport and internet flag.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Resolves the server among candidates, as MainActivity hands them to BackgroundTask. */
    static void resolve(MainActivity activity, String... candidates) throws InterruptedException {
        // run is called directly on the test thread; only the work it posts to the main-looper
        // handler is left for later, and Start.settle follows.
        new BackgroundTask(new ArrayList<>(Arrays.asList(candidates)), activity, new Handler(Looper.getMainLooper()),
                new FileChooserResultHandler(activity), 0).run();
        Start.settle();
    }

    static String loaded(MainActivity activity) {
        // This is the URL of the most recent loadUrl call on the shadow WebView, not a page that
        // was actually rendered.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static ViewClient client(MainActivity activity) {
        return (ViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int button) {
        // Clicks a button of the newest dialog, then runs whatever the click posted, so the
        // assertions see its effects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** A main-frame request for url. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startOpensTheStartPageWithTheAppsWebViewSettings() throws Exception {
        // A server that answers 404 to everything: the address is saved, but any health or update
        // request fails, so no dialog appears.
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base, "text_zoom", 120);
        final WebSettings settings = activity.webView.getSettings();
        // The start page is the saved base plus one slash.
        assertEquals(base + "/", loaded(activity));
        assertTrue(settings.getUserAgentString().endsWith(" CPMS-App/2.4.2"));
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(120, settings.getTextZoom());
        // The offline screen starts hidden, yet its text already names the server address.
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.offline_body)).getText().toString().contains(base));
    }

    @Test
    public void resolutionTakesTheFirstHealthyCandidateInListOrderThenChecksForAnUpdate() throws Exception {
        final MainActivity activity = start();
        // None of the built-in candidates answers here: the last one is used.
        assertEquals("https://portal.example/", loaded(activity));
        final String slow = serve(200, OFFER, 300);
        // The first candidate answers 503, the second is healthy but 300 ms slow, the third is
        // healthy and fast. The expected base is the slow one, so list order wins over speed.
        resolve(activity, serve(503, OFFER, 0), slow, serve(200, OFFER, 0));
        assertEquals(slow + "/", loaded(activity));
        // The chosen base is remembered under resolved_base in the separate cpms.server
        // preferences.
        assertEquals(slow, activity.getSharedPreferences("cpms.server", Context.MODE_PRIVATE).getString("resolved_base", null));
        // After resolution, an update check against the new base shows the 9.9.9 offer.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("9.9.9"));
    }

    @Test
    public void updateOfferOpensTheAppPageOrIsDeclinedForGood() throws Exception {
        // This server answers both the health check and the update check with OFFER, version 9.9.9
        // at /app/.
        final String base = serve(200, OFFER, 0);
        final MainActivity activity = start("base_url", base);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("9.9.9"));
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button loads the offer's /app/ path on the same server.
        assertEquals(base + "/app/", loaded(activity));
        activity.checkForUpdate();
        Start.settle();
        // The dialog is kept so its identity can be compared later: after a decline, the next
        // check must not create a new dialog.
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        activity.checkForUpdate();
        Start.settle();
        // The latest dialog is still the declined one, so the second check after the decline
        // showed nothing.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linksLoadInPlaceMinimiseOrAreConfirmedForTheBrowser() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base);
        // false means the WebView loads a link on the server by itself.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, request(base + "/patients/")));
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("cpms://minimise")));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // An off-server link is consumed and held behind a confirmation dialog. Only the positive
        // button starts an outside activity, whose data is the same URL.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://other.example/page")));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void failedLoadRetriesFromCacheOnceThenShowsTheOfflineScreen() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base);
        final String page = base + "/patients/";
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // With an online network set, the first error reloads the same page in cache-else-network
        // mode while the offline screen stays hidden.
        client(activity).onReceivedError(activity.webView, request(page), null);
        idle();
        assertEquals(page, loaded(activity));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.getSettings().getCacheMode());
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        // A second error on the same page shows the offline screen instead of trying again.
        client(activity).onReceivedError(activity.webView, request(page), null);
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        // Retry hides the offline screen, and Change server then opens SetupActivity.
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        activity.findViewById(R.id.change_server).performClick();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        final SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error is cancelled rather than proceeded, and it shows both the offline screen
        // and a dialog titled ssl_title.
        client(activity).onReceivedSslError(activity.webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        assertEquals(activity.getString(R.string.ssl_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void onSiteDownloadsGoToDownloadManagerWithCookieAndAgent() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base);
        final DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        final DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // A session cookie for the base, which is expected to be copied into the download
        // request's headers.
        CookieManager.getInstance().setCookie(base, "session=abc");
        // The file name comes from the Content-Disposition value, here report.pdf, and appears in
        // the download_started toast.
        listener.onDownloadStart(base + "/files/report.pdf", "agent/1", "attachment; filename=report.pdf", "application/pdf", 10);
        assertEquals(activity.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getRequestHeaders().toString().contains("session=abc"));
        // A download from off the server is refused with a toast and adds no request, so the count
        // stays at 1.
        listener.onDownloadStart("https://other.example/x.pdf", "agent/1", null, "application/pdf", 10);
        assertEquals(activity.getString(R.string.download_refused), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void fileInputGetsOneFileSeveralOrNoneOnCancel() throws Exception {
        final MainActivity activity = start("base_url", serve(404, "", 0));
        final Uri one = Uri.parse("content://docs/1");
        final Uri two = Uri.parse("content://docs/2");
        // A raw-URI clip with an empty label; adding the second item makes it a two-file pick.
        final ClipData both = ClipData.newRawUri("", one);
        both.addItem(new ClipData.Item(two));
        final Intent several = new Intent();
        several.setClipData(both);
        // Three rounds: a single data URI, a clip of two URIs, and a cancel with no intent. The
        // expected callbacks are {one}, {one, two} and null.
        final Intent[] results = {new Intent().setData(one), several, null};
        final Uri[][] expected = {{one}, {one, two}, null};
        for (int i = 0; i < results.length; i++) {
            // The holder is seeded with an empty array, so a null delivered by the callback can be
            // told apart from no callback at all.
            final Uri[][] got = {{}};
            // The chooser must accept the request and start an ACTION_CHOOSER activity for a
            // result.
            assertTrue(chrome(activity).onShowFileChooser(activity.webView, uris -> got[0] = uris, new Picker()));
            final ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // A null result is sent as RESULT_CANCELED; any other result is sent as RESULT_OK.
            shadowOf(activity).receiveResult(chooser.intent, results[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results[i]);
            assertArrayEquals(expected[i], got[0]);
        }
    }

    /** A page's file input that takes several files of any type. */
    static final class Picker extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[0]; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * Any content type is requested; the test expects the app to launch this inside a chooser.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    @Test
    public void fullScreenVideoCoversThePageInLandscapeUntilHidden() throws Exception {
        final MainActivity activity = start("base_url", serve(404, "", 0));
        final View video = new View(activity);
        final boolean[] hidden = {false};
        // Showing the video adds it to rootView, hides the page with INVISIBLE and turns the
        // screen to landscape. Hiding it undoes all three and calls the callback.
        chrome(activity).onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.rootView, video.getParent());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        chrome(activity).onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /** A touch at x, y in the window. */
    static void tap(MainActivity activity, float x, float y) {
        // Only a down event is sent for each tap, with no matching up event.
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static void cornerTaps(MainActivity activity, int taps) {
        for (int i = 0; i < taps; i++) {
            // The top-right pixel of the window: one less than the width across, one pixel down
            // from the top.
            tap(activity, activity.getWindow().getDecorView().getWidth() - 1, 1);
        }
        idle();
    }

    @Test
    public void kioskRunsFullScreenThroughTheLinkGatewayAndOpensHomeOnFiveCornerTaps() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base, "kiosk", true);
        // Kiosk mode sets the full-screen and keep-screen-on window flags and fixes the
        // orientation to landscape.
        final int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The first load goes through the link gateway to the login path and carries authHeaders;
        // because lookup is not set, the mode is monitor.
        assertEquals(base + "/monitor/link/?to=/accounts/login/", loaded(activity));
        assertEquals("monitor", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-CPMS-Mode"));
        // In kiosk mode no download listener is set, and long presses are consumed, so no context
        // menu opens.
        assertNull(shadowOf(activity.webView).getDownloadListener());
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        // Five taps in that corner open the home page and bring back the status and navigation
        // bars.
        cornerTaps(activity, 5);
        assertEquals(base + "/", loaded(activity));
        assertTrue(activity.barsShown);
        assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
        // Leaving the home page returns to the monitor.
        client(activity).onPageStarted(activity.webView, base + "/", null);
        // The pages start in order, home first and then /patients/. The gateway's target is
        // /monitor/, not the login page.
        client(activity).onPageStarted(activity.webView, base + "/patients/", null);
        idle();
        assertEquals(base + "/monitor/link/?to=/monitor/", loaded(activity));
        // The menu key is consumed and opens the home page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        idle();
        assertEquals(base + "/", loaded(activity));
        // With no video and no history, back in kiosk mode leaves the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dpadModeTakesThePageAndMediaKeys() throws Exception {
        final MainActivity activity = start("base_url", serve(404, "", 0), "dpad", true);
        // In d-pad mode, page, channel and media keys are all consumed, on both key down and key
        // up.
        for (int key : new int[] {KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_REWIND}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base);
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        activity.webView.loadUrl(base + "/patients/");
        // The cache mode is set to LOAD_NO_CACHE before the refresh, so finding LOAD_DEFAULT
        // afterwards shows that the mode was set again.
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(activity.refreshLayout, "mListener")).onRefresh();
        // Reloaded through loadPage, which sets the cache mode again.
        assertEquals(base + "/patients/", loaded(activity));
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.getSettings().getCacheMode());
        // Pull-to-refresh may start only at the top of the page; once the page is scrolled to 40,
        // the child reports it can scroll up.
        assertFalse(activity.refreshLayout.canChildScrollUp());
        activity.webView.scrollTo(0, 40);
        assertTrue(activity.refreshLayout.canChildScrollUp());
    }

    @Test
    public void backLeavesVideoThenGoesBackInThePageThenLeavesTheApp() throws Exception {
        final MainActivity activity = start("base_url", serve(404, "", 0));
        final OnBackPressedDispatcher back = activity.getOnBackPressedDispatcher();
        chrome(activity).onShowCustomView(new View(activity), () -> { });
        // Both a video and back history are present. The first press only leaves the video, the
        // second goes back in the page, and the third, with no history left, finishes.
        shadowOf(activity.webView).setCanGoBack(true);
        back.onBackPressed();
        assertNull(activity.customView);
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        back.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        back.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupRefusesAnEmptyAddressAndSavesAGoodOne() {
        // With fresh preferences kiosk is off and the mode group is hidden; turning kiosk on shows
        // it.
        final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(View.GONE, setup.modeGroup.getVisibility());
        setup.kiosk.setChecked(true);
        assertEquals(View.VISIBLE, setup.modeGroup.getVisibility());
        // An address of spaces only is refused with an error, and no activity is started.
        setup.address.setText("  ");
        setup.findViewById(R.id.save).performClick();
        assertNotNull(setup.address.getError());
        assertNull(shadowOf(setup).getNextStartedActivity());
        setup.address.setText("http://cpms.example:8000/");
        setup.modeGroup.check(R.id.lookup);
        setup.findViewById(R.id.save).performClick();
        final ServerConfig config = new ServerConfig(setup);
        // A new ServerConfig reads the same preferences, and baseUrl drops the trailing slash of
        // the saved address.
        assertEquals("http://cpms.example:8000", config.baseUrl());
        assertTrue(config.isKiosk() && config.isLookup());
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void historySurvivesRecreationOfflineLoadsReadTheCacheFirstAndMediaWaitForATap() throws Exception {
        final String base = serve(404, "", 0);
        final ActivityController<MainActivity> controller = launch("base_url", base);
        // Media need a user gesture at first; starting the /monitor/ page lifts that requirement.
        assertTrue(controller.get().webView.getSettings().getMediaPlaybackRequiresUserGesture());
        client(controller.get()).onPageStarted(controller.get().webView, base + "/monitor/", null);
        assertFalse(controller.get().webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // A history entry is pushed, then the activity is recreated; the new activity is expected
        // to load that last entry again.
        shadowOf(controller.get().webView).pushEntryToHistory(base + "/patients/7/");
        controller.recreate();
        idle();
        final MainActivity activity = controller.get();
        assertEquals(base + "/patients/7/", loaded(activity));
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // On a network with internet, reload uses LOAD_DEFAULT; once the internet capability is
        // gone, it reads the cache first.
        activity.reloadPage();
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.getSettings().getCacheMode());
        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        activity.reloadPage();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.getSettings().getCacheMode());
    }

    @Test
    public void otherProcessesGetTheirOwnWebViewDataAndTheDeviceAdminIsDeclared() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The test pretends to be a secondary :web process and reruns the application's onCreate.
        // The WebView data directory suffix must then equal that process name.
        ShadowApplication.setProcessName(context.getPackageName() + ":web");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(context.getPackageName() + ":web",
                ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"));
        // The device admin receiver must require BIND_DEVICE_ADMIN and carry the device-admin
        // meta-data.
        final ActivityInfo admin = context.getPackageManager().getReceiverInfo(
                new ComponentName(context, CpmsDeviceAdmin.class), PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, admin.permission);
        assertTrue(admin.metaData.containsKey(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
    }
}
