/*
 * Runs one of three pieces of work, chosen by kind. Kind 1 loads a URL in MainActivity's webView.
 * Kind 2 hands a single server candidate to a FileChooserResultHandler. Any other kind builds and
 * shows the update offer. target and data are plain Objects and are cast differently for each
 * kind, so whoever posts the task must pair kind, target and data to match.
 */
package dialog;

import java.util.ArrayList;

import app.web.ConfirmClickListener;
import app.web.FileChooserResultHandler;
import app.web.OpenAppClickListener;

import bd.ecb34.cpms.MainActivity;
import bd.ecb34.ecbapp.R;

import model.UpdateInfo;

/** Main-thread work posted by MainActivity and BackgroundTask, selected by kind. */
public final class UpdateDialogTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object data;

    public UpdateDialogTask(Object target, int kind, Object data) { this.kind = kind; this.target = target; this.data = data; }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // Loaded straight, so the cache mode that retryFromCache set holds for this load.
                MainActivity activity = (MainActivity) target;
                // If the webView is null, the load is skipped without any error.
                if (activity.webView != null) { activity.webView.loadUrl((String) data); }
                break;
            }
            case 2: {
                // The only candidate needs no probe.
                ((FileChooserResultHandler) target).setServerUrl(((ArrayList<String>) data).get(0));
                break;
            }
            default: {
                // Offers the update: one button opens the server's /app/ page, the other declines it.
                MainActivity activity = ((FileChooserResultHandler) target).activity;
                UpdateInfo info = (UpdateInfo) data;
                AlertBuilder builder = new AlertBuilder(activity);
                AlertParams params = builder.params;
                params.title = params.context.getText(R.string.update_title);
                // The offered version string fills the placeholder in update_body.
                params.message = activity.getString(R.string.update_body, info.version);
                params.positiveText = params.context.getText(R.string.update_open);
                params.positiveListener = new OpenAppClickListener(activity);
                params.negativeText = params.context.getText(R.string.update_later);
                // Declining goes through ConfirmClickListener with the same UpdateInfo, so the
                // listener gets the declined version.
                params.negativeListener = new ConfirmClickListener(activity, info, 1);
                builder.create().show();
                break;
            }
        }
    }
}
