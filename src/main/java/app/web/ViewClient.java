package app.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.ecbapp.R;

import dialog.AlertBuilder;
import dialog.AlertParams;

/**
 * Decides which URLs load in place and turns main-frame failures into the offline screen.
 */
public final class ViewClient extends WebViewClient {

    public final MainActivity activity;

    public ViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        String scheme = uri.getScheme();

        // cpms://minimise — minimise the app.
        if ("cpms".equalsIgnoreCase(scheme)) {
            String host = uri.getHost();
            // Opaque forms such as "cpms:minimise" have no host, so the scheme-specific part is
            // used. Slashes are stripped so "cpms:/minimise" matches too.
            if (host == null) host = uri.getSchemeSpecificPart();
            if (host != null) host = host.replace("/", "").trim();
            if ("minimise".equals(host)) { activity.moveTaskToBack(true); }
            // Every cpms: URL is consumed, even an unknown one, so the WebView never tries to load
            // it.
            return true;
        }

        // Our Site opens in-place — external links belong to the user's browser.
        if (activity.serverConfig.isOnServer(url)) {
            if (activity.serverConfig.isKiosk()) {
                // Configured mode only allows the monitor and login/logout pages.
                String path = uri.getPath();
                // The path is blocked when it is null, or when it is neither under /monitor/ nor
                // exactly one of the two account paths. "/accounts/login" without the trailing
                // slash is blocked.
                if (path == null || !path.startsWith("/monitor/")
                        && !path.equals("/accounts/login/")
                        && !path.equals("/accounts/logout/")) {
                    return true;
                }
            }
            activity.updateMediaPolicy(url);
            activity.updateRefreshEnabled(url);
            // Returning false lets the WebView load the URL itself.
            return false;
        }

        // External link: outside configured mode, confirm before opening it in the browser.
        if (!activity.serverConfig.isKiosk()) {
            AlertBuilder builder = new AlertBuilder(activity);
            AlertParams params = builder.params;
            params.message = activity.getString(R.string.external_link) + "\n\n" + uri;
            ConfirmClickListener listener = new ConfirmClickListener(activity, uri, 0);
            params.positiveText = params.context.getText(R.string.open);
            params.positiveListener = listener;
            params.negativeText = params.context.getText(R.string.cancel);
            params.negativeListener = null;
            builder.create().show();
            return true;
        }
        // When serverConfig.isKiosk() is true, external links are dropped without a prompt.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.loadFailed = false;
        activity.updateMediaPolicy(url);
        activity.updateRefreshEnabled(url);
        MainActivity.onKioskNavigation(activity, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.refreshLayout.setRefreshing(false); // stop the header spinner
        activity.updateRefreshEnabled(url);
        MainActivity.onKioskNavigation(activity, url);
        // The retry task is cancelled and the offline view hidden only when loadFailed is still
        // false, meaning no main-frame error was reported for this load.
        if (!activity.loadFailed) {
            if (activity.retryHandler != null && activity.retryTask != null) activity.retryHandler.removeCallbacks(activity.retryTask);
            activity.lastUrl = null;
            activity.updateCacheMode();
            activity.offlineView.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
            if (activity.dpadMode) {
                // Give the page focus for D-pad navigation.
                activity.webView.requestFocus();
            }
        }
    }

    // Main-frame connection errors show the offline screen …
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            String url = request.getUrl().toString();
            // A true result from retryFromCache ends handling without marking the load failed.
            if (MainActivity.retryFromCache(activity, url)) { return; }
            activity.loadFailed = true;
            MainActivity.showOffline(activity);
        }
    }

    // … and so do server errors (and client errors in configured mode).
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse response) {
        if (!request.isForMainFrame()) { return; }
        int status = response.getStatusCode();
        // When isKiosk() is true, a 4xx on the link gateway loads the monitor page directly. For
        // example, a 404 on base + "/monitor/link/?to=..." loads base + "/monitor/" (or
        // "/monitor/lookup/" when isLookup() is true).
        if (activity.serverConfig.isKiosk() && status >= 400 && status < 500) {
            // A client error on the link page falls back to the monitor page directly.
            String url = request.getUrl().toString();
            if (url != null && url.startsWith(
                    activity.serverConfig.baseUrl() + "/monitor/link/")) {
                activity.loadPage(activity.serverConfig.baseUrl()
                        + (activity.serverConfig.isLookup() ? "/monitor/lookup/" : "/monitor/"), null);
                return;
            }
        }
        // Any 5xx shows the offline screen, but a 4xx does so only when isKiosk() is true. A 404 with
        // isKiosk() false leaves the server's own error page visible.
        if (status >= 500 || (activity.serverConfig.isKiosk() && status >= 400)) {
            // Only 5xx errors get the retryFromCache attempt first.
            if (status >= 500 && MainActivity.retryFromCache(activity, request.getUrl().toString())) {
                return;
            }
            activity.loadFailed = true;
            MainActivity.showOffline(activity);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel(); // never proceed on a bad certificate
        // The offline screen is shown before the dialog explains the certificate problem.
        MainActivity.showOffline(activity);
        AlertBuilder builder = new AlertBuilder(activity);
        AlertParams params = builder.params;
        params.title = params.context.getText(R.string.ssl_title);
        params.message = params.context.getText(R.string.ssl_body);
        params.positiveText = params.context.getText(android.R.string.ok);
        params.positiveListener = null;
        builder.create().show();
    }
}
