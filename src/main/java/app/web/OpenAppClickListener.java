/*
 * Dialog button that loads the server's "/app/" page in the WebView.
 */
package app.web;

import android.content.DialogInterface;

import bd.ecb34.cpms.MainActivity;

/** Dialog button that opens the server's /app/ page. */
public final class OpenAppClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public OpenAppClickListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing happens when either the WebView or serverConfig is null.
        if (activity.webView != null && activity.serverConfig != null) {
            activity.loadPage(activity.serverConfig.baseUrl() + "/app/", null);
        }
    }
}
