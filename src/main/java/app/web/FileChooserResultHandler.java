package app.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.cpms.ServerConfig;

/** Receives the system file-picker result (Activity Result API) and returns the
 *  chosen file(s) to the WebView; also applies a resolved server address and serves
 *  pull to refresh. */
public final class FileChooserResultHandler implements ActivityResultCallback<ActivityResult>,
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    public final MainActivity activity;

    /**
     * The activity is kept so results can be delivered back into its WebView and pending callback.
     */
    public FileChooserResultHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public void onActivityResult(ActivityResult result) {
        // With no waiting callback there is nothing to answer, so a stray or repeated result is
        // dropped.
        if (activity.pendingCallback == null) return;
        Uri[] out = null;
        // A cancel or a result with no data leaves out null, which tells the WebView the chooser
        // was dismissed.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            ClipData clip = data.getClipData();
            // Multi-select results arrive as ClipData; a single pick arrives only as the intent's
            // data URI.
            if (clip != null) {
                out = new Uri[clip.getItemCount()];
                for (int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                out = new Uri[] { data.getData() };
            }
        }
        activity.pendingCallback.onReceiveValue(out);
        // Each callback is answered once and then cleared so the next chooser can register.
        activity.pendingCallback = null;
    }

    /**
     * Null becomes an empty address and anything else is trimmed. Home reloads only if the WebView
     * exists, but the update check always runs.
     */
    public void setServerUrl(String url) {
        ServerConfig.resolvedBase = url == null ? "" : url.trim();
        if (activity.webView != null) {
            activity.loadHome();
        }
        activity.checkForUpdate();
    }

    /** A pull reloads the page. */
    @Override
    public void onRefresh() {
        activity.reloadPage();
    }

    /** The page counts as scrolled when the WebView is. */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return activity.webView != null && activity.webView.getScrollY() > 0;
    }
}
