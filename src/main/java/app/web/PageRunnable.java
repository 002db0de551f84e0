package app.web;

/** Delivers a resolved server address to the handler on the main thread. */
public final class PageRunnable implements Runnable {

    public final int kind;
    public final FileChooserResultHandler handler;
    public final String url;

    public PageRunnable(FileChooserResultHandler handler, String url, int kind) { this.kind = kind; this.handler = handler; this.url = url; }

    @Override
    public void run() {
        // Every kind ends in setServerUrl(url), so this must run on the thread that owns the
        // WebView.
        switch (kind) {
            case 0: {
                handler.setServerUrl(url);
                break;
            }
            default: {
                handler.setServerUrl(url);
                break;
            }
        }
    }
}
