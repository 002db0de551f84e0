/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package webkit;

import android.os.Build;

/** A WebView feature and the first SDK level whose framework has it (0: none has). */
public final class WebFeature {

    public final String name;
    public final int sdk;

    public WebFeature(String name, int sdk) { this.name = name; this.sdk = sdk; }

    public boolean isFrameworkSupported() {
        return sdk > 0 && Build.VERSION.SDK_INT >= sdk;
    }

    /** The installed WebView's support-library glue lists its features; none is installed here. */
    public boolean isWebViewSupported() {
        return false;
    }
}
