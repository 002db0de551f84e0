package app.web;

import android.net.Uri;
import android.webkit.WebView;

import bd.ecb34.cpms.MainActivity;

/** Deferred WebView actions for MainActivity, selected by kind. */
public final class DelayedActionTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public DelayedActionTask(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void run() {
        // The kind selects the action; any value other than 0 to 3 takes the default branch.
        switch (kind) {
            case 0: {
                WebView webView = activity.webView;
                // The reload is skipped while pendingHome is set.
                if (webView != null && !activity.pendingHome) { webView.reload(); }
                break;
            }
            case 1: {
                if (activity.loadFailed && activity.webView != null) {
                    activity.reloadPage();
                    // After each reload, retryTask is re-posted 20 s later, so retries continue
                    // while loadFailed stays true.
                    activity.retryHandler.postDelayed(activity.retryTask, MainActivity.RETRY_MS);
                }
                break;
            }
            case 2: { // Load the start page, through the link gateway when configured
                if (activity.webView != null) {
                    // Encoding keeps "/" unescaped, so the to= value reads, for example,
                    // "/monitor/lookup/"; other reserved characters would be percent-encoded.
                    String url = activity.serverConfig.isKiosk()
                            ? activity.serverConfig.baseUrl() + "/monitor/link/?to="
                                    + Uri.encode(activity.serverConfig.isLookup() ? "/monitor/lookup/" : "/monitor/", "/")
                            : activity.serverConfig.homeUrl();
                    activity.loadPage(url, activity.fallbackConfig.authHeaders());
                }
                break;
            }
            case 3: { // Hide the bars and reload home when the home page is showing.
                WebView webView = activity.webView;
                if (webView != null && activity.barsShown
                        && activity.serverConfig.isHome(webView.getUrl())) {
                    activity.hideBars();
                    activity.loadHome();
                }
                break;
            }
            default: { // Open the login page (configured) or the start page.
                if (activity.webView != null) {
                    if (activity.serverConfig.isKiosk()) {
                        String target = !activity.serverConfig.isKiosk()
                                ? activity.serverConfig.homeUrl()
                                : activity.serverConfig.baseUrl() + "/monitor/link/?to="
                                  + Uri.encode("/accounts/login/", "/");
                        activity.loadPage(target, activity.fallbackConfig.authHeaders());
                    } else {
                        activity.loadPage(activity.serverConfig.homeUrl(), null);
                    }

                    // Under this condition a kind-0 reload follows 2.5 s later; it does nothing if
                    // pendingHome is set by then.
                    if (activity.serverConfig.isKiosk() && !activity.serverConfig.isLookup()) {
                        activity.webView.postDelayed(new DelayedActionTask(activity, 0), 2500);
                    }
                }
                break;
            }
        }
    }
}
