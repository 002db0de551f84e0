/*
 * Handles the back button for MainActivity in a fixed order of priority. It reads the activity's
 * customView, webView and serverConfig on each press rather than keeping copies of them.
 */
package app.web;

import androidx.activity.OnBackPressedCallback;

import bd.ecb34.cpms.MainActivity;

/** Back: leaves full-screen video, else goes back in the page, else leaves the app unless in kiosk mode. */
public final class BackCallback extends OnBackPressedCallback {

    public final MainActivity activity;

    /**
     * Passing true registers the callback as enabled, so it takes back presses from the moment it
     * is added.
     */
    public BackCallback(MainActivity activity) { super(true); this.activity = activity; }

    @Override
    public void handleOnBackPressed() {
        if (activity.customView != null) {
            activity.exitFullscreen();
        } else if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else if (!activity.serverConfig.isKiosk()) {
            activity.finish();
        }
    }
}
