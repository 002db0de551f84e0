package app.web;

import android.view.View;

import bd.ecb34.cpms.MainActivity;

/** Consumes long presses when configured and while the bars are not shown. */
public final class LongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public LongClickListener(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the press and suppresses the WebView's own long-press handling.
        return activity.serverConfig.isKiosk() && !activity.barsShown;
    }
}
