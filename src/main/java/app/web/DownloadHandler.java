/*
 * Passes a WebView download to the system DownloadManager only when the URL passes
 * serverConfig.isOnServer, and refuses anything else with a toast. The request carries the page's
 * cookie and user agent, is named after the guessed filename and shows a notification on
 * completion. Every failure, including a missing service or an exception while building the
 * request, ends in a "download failed" toast rather than propagating.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.ecbapp.R;

/** Hands WebView downloads from allowed URLs to DownloadManager; anything else is
 *  refused with a toast. */
public final class DownloadHandler implements DownloadListener {

    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public void onDownloadStart(String originUrl, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        // Only URLs accepted by serverConfig.isOnServer are downloaded. It is the same check that lets
        // pages open in place.
        if (!activity.serverConfig.isOnServer(originUrl)) {
            Toast.makeText(activity, activity.getString(R.string.download_refused),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The filename is guessed from the URL, the Content-Disposition header and the MIME type.
        // It is used both as the title and as the file name on disk.
        final String filename = URLUtil.guessFileName(originUrl, contentDisposition, mimetype);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(originUrl));
            // Forward the page's session cookies.
            String cookie = CookieManager.getInstance().getCookie(originUrl);
            if (cookie != null && !cookie.isEmpty()) { request.addRequestHeader("Cookie", cookie); }
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setMimeType(mimetype);
            request.setTitle(filename);
            request.setDescription(activity.getString(R.string.app_name));
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // From API 29 the file goes to the shared Downloads folder; older versions use the
            // app-specific external Downloads directory instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Public Downloads folder on API 29+.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                request.setDestinationInExternalFilesDir(
                        activity, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            DownloadManager dm =
                    (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(activity, activity.getString(R.string.download_failed),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // enqueue only queues the transfer, so the "started" toast means the download was
            // accepted, not that it finished.
            dm.enqueue(request);
            Toast.makeText(activity, activity.getString(R.string.download_started, filename),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.download_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
