/*
 * Handles the offline screen's buttons by kind: 0 retries the page and any other value goes to
 * setup.
 */
package app.web;

import android.content.Intent;
import android.view.View;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.cpms.SetupActivity;

/** View.OnClickListener for the offline retry and setup buttons. */
public final class ViewClickListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public ViewClickListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // The flag is cleared before reloading, so the new load starts in a non-failed
                // state.
                activity.loadFailed = false;
                activity.offlineView.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                activity.reloadPage();
                break;
            default:
                // Go to the setup screen.
                activity.startActivity(new Intent(activity, SetupActivity.class));
                // MainActivity finishes, so Back from setup does not return to it.
                activity.finish();
                break;
        }
    }
}
