/*
 * On Android 9 and later, each secondary process gets its own WebView data directory, suffixed
 * with its process name. The main process, whose name equals the package name, keeps the default
 * directory.
 */
package bd.ecb34.cpms;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * App-wide setup that must run before anything else touches WebView.
 */
public class CpmsApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final String process = getProcessName();
        if (process == null || process.equals(getPackageName())) {
            return;
        }
        WebView.setDataDirectorySuffix(process);
    }

}
