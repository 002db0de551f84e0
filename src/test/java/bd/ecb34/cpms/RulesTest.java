/*
 * Checks MainActivity's rules job by job: resolution's choice of server base, when an update is
 * offered, kiosk links, HTTP errors, corner taps and pull-to-refresh. Tests start local servers
 * with JobsTest.serve, whose base URLs act as candidates and settings. They then call the
 * activity's WebViewClient directly or run the main looper, and read the last loaded URL, the
 * latest dialog or view state.
 */
package bd.ecb34.cpms;

import static bd.ecb34.cpms.JobsTest.OFFER;
import static bd.ecb34.cpms.JobsTest.client;
import static bd.ecb34.cpms.JobsTest.cornerTaps;
import static bd.ecb34.cpms.JobsTest.loaded;
import static bd.ecb34.cpms.JobsTest.network;
import static bd.ecb34.cpms.JobsTest.request;
import static bd.ecb34.cpms.JobsTest.resolve;
import static bd.ecb34.cpms.JobsTest.serve;
import static bd.ecb34.cpms.JobsTest.start;
import static bd.ecb34.cpms.JobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.NetworkUtils;

/** The rules that the jobs rest on, grouped by job. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Makes a 200 answer count as a CPMS server; a 200 naming service "other" is passed over.
     */
    static final String HEALTHY = "{\"service\": \"cpms\"}";

    /**
     * Left uncommitted for the caller; the pair is the base last resolved and the network it was
     * resolved on.
     */
    static SharedPreferences.Editor remembered(Context context, String base, String network) {
        return context.getSharedPreferences("cpms.server", Context.MODE_PRIVATE).edit()
                .putString("resolved_base", base).putString("resolved_network", network);
    }

    @Test
    public void resolutionSkipsRedirectsAndOtherServersAndFallsBackToTheBaseRememberedOnThisNetwork() throws Exception {
        final MainActivity activity = start();
        final String healthy = serve(200, HEALTHY, 0);
        // Picking the 302 would mean redirects were followed; the "other" server answers 200 but
        // names another service.
        resolve(activity, serve(302, healthy + "/health/", 0), serve(200, "{\"service\": \"other\"}", 0), healthy);
        assertEquals(healthy + "/", loaded(activity));
        final String down = serve(503, HEALTHY, 0);
        final String last = serve(503, HEALTHY, 0);
        final String here = NetworkUtils.currentNetworkId(activity);
        remembered(activity, down, here).commit();
        // Neither candidate answers, so the base remembered on this network wins over the last
        // candidate.
        resolve(activity, down, last);
        assertEquals(down + "/", loaded(activity));
        remembered(activity, down, "elsewhere").commit();
        // Remembered on another network, the same base no longer counts.
        resolve(activity, down, last);
        assertEquals(last + "/", loaded(activity));
        // Loads about:blank so the next assertion cannot pass on the earlier load of the same
        // address.
        activity.webView.loadUrl("about:blank");
        remembered(activity, healthy, here).commit();
        // The remembered base answers but is not a candidate, so it is ignored.
        resolve(activity, down, last);
        assertEquals(last + "/", loaded(activity));
    }

    @Test
    public void onCellularAloneLocalOnlyCandidatesAreSkipped() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Probed and unanswered, the local candidate would win as the base remembered here.
        remembered(context, "http://cpms.local", NetworkUtils.currentNetworkId(context)).commit();
        network(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        assertEquals("https://portal.example/", loaded(start()));
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        assertEquals("http://cpms.local/", loaded(start()));
    }

    @Test
    public void noUpdateIsOfferedForAnInvalidOrUnavailableVersionAFailedAnswerOrAKiosk() throws Exception {
        final String offering = serve(200, OFFER, 0);
        final MainActivity activity = start("base_url", offering);
        // Any later dialog would replace this one as the latest and fail assertSame.
        final Dialog offer = ShadowDialog.getLatestDialog();
        final SharedPreferences settings = activity.serverConfig.prefs;
        // Each base fails in one way: a non-numeric version part, available false, or a 500
        // status.
        for (String base : new String[] {serve(200, OFFER.replace("9.9.9", "9.x"), 0), serve(200, OFFER.replace("true", "false"), 0),
                serve(500, OFFER, 0)}) {
            settings.edit().putString("base_url", base).commit();
            activity.checkForUpdate();
            // settle waits for the check's thread and runs what it posts, so a dialog it would
            // show is seen.
            Start.settle();
            assertSame(offer, ShadowDialog.getLatestDialog());
        }
        settings.edit().putString("base_url", offering).putBoolean("kiosk", true).commit();
        activity.checkForUpdate();
        Start.settle();
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void kioskLinksReachOnlyMonitorAndAccountPagesAndOtherSitesAreDropped() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base, "kiosk", true);
        final Dialog before = ShadowDialog.getLatestDialog();
        // False means the WebView loads the link; the trailing slash matters, as /accounts/login
        // below is intercepted.
        for (String path : new String[] {"/monitor/board", "/accounts/login/", "/accounts/logout/"}) {
            assertFalse(path, client(activity).shouldOverrideUrlLoading(activity.webView, request(base + path)));
        }
        for (String path : new String[] {"/accounts/login", "/patients/"}) {
            assertTrue(path, client(activity).shouldOverrideUrlLoading(activity.webView, request(base + path)));
        }
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("https://other.example/")));
        // Dropping the other site shows no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("cpms:minimise")));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Reports an HTTP error as the WebView would, then idles so any retry or offline screen has
     * taken effect before the caller asserts.
     */
    static void httpError(MainActivity activity, String url, int status) {
        client(activity).onReceivedHttpError(activity.webView, request(url),
                new WebResourceResponse("text/html", "utf-8", status, "Error", null, null));
        JobsTest.idle();
    }

    @Test
    public void serverErrorsRetryEachAddressOnceAndClientErrorsShowTheOfflineScreenOnlyInAKiosk() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity phone = start("base_url", base);
        httpError(phone, base + "/x/", 404);
        assertEquals(View.GONE, phone.offlineView.getVisibility());
        // A 5xx is retried once per address: the second one on /x/ shows the offline screen, while
        // /y/ gets its own retry.
        httpError(phone, base + "/x/", 502);
        assertEquals(View.GONE, phone.offlineView.getVisibility());
        httpError(phone, base + "/x/", 502);
        assertEquals(View.VISIBLE, phone.offlineView.getVisibility());
        httpError(phone, base + "/y/", 502);
        assertEquals(base + "/y/", loaded(phone));

        final MainActivity kiosk = start("kiosk", true);
        // In a kiosk a 404 on a monitor link loads its to parameter; a 404 on that page then shows
        // the offline screen.
        httpError(kiosk, base + "/monitor/link/?to=/monitor/", 404);
        assertEquals(base + "/monitor/", loaded(kiosk));
        assertEquals(View.GONE, kiosk.offlineView.getVisibility());
        httpError(kiosk, base + "/monitor/", 404);
        assertEquals(View.VISIBLE, kiosk.offlineView.getVisibility());
        // The offline screen reloads the page every 20 s, through loadPage, which sets the cache mode.
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // Each round marks the settings with LOAD_NO_CACHE, so the reset to LOAD_DEFAULT proves
        // loadPage ran at 20 s and not at 19; two rounds show the reload repeats.
        for (int i = 0; i < 2; i++) {
            kiosk.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertEquals(WebSettings.LOAD_NO_CACHE, kiosk.webView.getSettings().getCacheMode());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(WebSettings.LOAD_DEFAULT, kiosk.webView.getSettings().getCacheMode());
        }
    }

    @Test
    public void aLateOrOffCornerTapStartsTheCountAgain() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base, "kiosk", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        cornerTaps(activity, 4);
        // A 5 s pause restarts the count, as does the off-corner tap below, so no run of five
        // forms until the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        cornerTaps(activity, 4);
        tap(activity, 1, 1);
        cornerTaps(activity, 4);
        assertNotEquals(base + "/", loaded(activity));
        cornerTaps(activity, 1);
        assertEquals(base + "/", loaded(activity));
    }

    @Test
    public void pullToRefreshIsOffOnMonitorPagesButNotLookupPagesAndInALockedKiosk() throws Exception {
        final String base = serve(404, "", 0);
        final MainActivity activity = start("base_url", base);
        // A lookup page under /monitor/ keeps refresh on; other monitor pages and a kiosk turn it
        // off.
        client(activity).onPageStarted(activity.webView, base + "/monitor/lookup/7", null);
        assertTrue(activity.refreshLayout.isEnabled());
        client(activity).onPageStarted(activity.webView, base + "/monitor/board", null);
        assertFalse(activity.refreshLayout.isEnabled());
        final MainActivity kiosk = start("kiosk", true);
        client(kiosk).onPageStarted(kiosk.webView, base + "/accounts/login/", null);
        assertFalse(kiosk.refreshLayout.isEnabled());
    }
}
