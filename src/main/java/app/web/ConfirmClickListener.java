package app.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import model.UpdateInfo;

import bd.ecb34.cpms.MainActivity;

/** Dialog button: opens an external link in the browser, or records a declined update version. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object data;

    public ConfirmClickListener(MainActivity activity, Object data, int kind) { this.kind = kind; this.activity = activity; this.data = data; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The kind decides how data is cast: 0 expects a Uri, anything else an UpdateInfo. A
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0: {
                Uri u = (Uri) data;
                // If no app can handle the link, the click silently does nothing.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (ActivityNotFoundException ignored) { }
                break;
            }
            default: {
                UpdateInfo info = (UpdateInfo) data;
                // This uses the same file and key that BackgroundTask reads to suppress the offer
                // for this exact version.
                activity.getApplicationContext().getSharedPreferences("cpms.update", Context.MODE_PRIVATE)
                        .edit().putString("declined_version", info.version).apply();
                break;
            }
        }
    }
}
