/*
 * Drives full-screen video and the file picker for the WebView by reading and writing
 * MainActivity's shared fields. A custom view is laid over rootView while the WebView is hidden,
 * and hiding it is delegated to exitFullscreen. File-chooser requests are kept in pendingCallback
 * and launched through activityLauncher.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.ecbapp.R;

public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public ChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view can be shown at a time; a second request is declined at once by
        // reporting it as hidden.
        if (activity.customView != null) { callback.onCustomViewHidden(); return; }
        activity.customView = view;
        activity.customViewCallback = callback;
        // The current orientation is kept on the activity before it may be forced to landscape
        // below.
        activity.savedOrientation = activity.getRequestedOrientation();
        view.setBackgroundColor(Color.BLACK);
        ((FrameLayout) activity.rootView).addView(view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the WebView's layout while the video covers it.
        activity.webView.setVisibility(View.INVISIBLE);
        if (!activity.dpadMode) {
            // Landscape full-screen video, except in D-pad mode.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        activity.configureSystemBars();
    }

    @Override
    public void onHideCustomView() {
        activity.exitFullscreen();
    }

    @Override
    public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // Any earlier unanswered callback is answered with null first, so only one chooser request
        // is ever pending.
        if (activity.pendingCallback != null) activity.pendingCallback.onReceiveValue(null);
        activity.pendingCallback = callback;
        try {
            Intent intent = params.createIntent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.activityLauncher.launch(
                    Intent.createChooser(intent, activity.getString(R.string.file_chooser)));
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false after clearing the field tells the WebView that no chooser opened.
            activity.pendingCallback = null;
            return false;
        }
    }
}
