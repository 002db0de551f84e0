/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package webkit;

import android.os.Build;

/** The features that MainActivity asks for. */
public final class WebFeatures {

    public static final WebFeature SAFE_BROWSING_ENABLE = new WebFeature("SAFE_BROWSING_ENABLE", Build.VERSION_CODES.O);
    public static final WebFeature SERVICE_WORKER_BASIC_USAGE = new WebFeature("SERVICE_WORKER_BASIC_USAGE", Build.VERSION_CODES.N);
    public static final WebFeature SERVICE_WORKER_CACHE_MODE = new WebFeature("SERVICE_WORKER_CACHE_MODE", Build.VERSION_CODES.N);
    public static final WebFeature SERVICE_WORKER_BLOCK_NETWORK_LOADS = new WebFeature("SERVICE_WORKER_BLOCK_NETWORK_LOADS", Build.VERSION_CODES.N);
    public static final WebFeature SERVICE_WORKER_CONTENT_ACCESS = new WebFeature("SERVICE_WORKER_CONTENT_ACCESS", Build.VERSION_CODES.N);
    public static final WebFeature SERVICE_WORKER_FILE_ACCESS = new WebFeature("SERVICE_WORKER_FILE_ACCESS", Build.VERSION_CODES.N);
    public static final WebFeature ALGORITHMIC_DARKENING = new WebFeature("ALGORITHMIC_DARKENING", 0);

    public static final WebFeature[] ALL = { SAFE_BROWSING_ENABLE, SERVICE_WORKER_BASIC_USAGE, SERVICE_WORKER_CACHE_MODE,
            SERVICE_WORKER_BLOCK_NETWORK_LOADS, SERVICE_WORKER_CONTENT_ACCESS, SERVICE_WORKER_FILE_ACCESS, ALGORITHMIC_DARKENING };

    private WebFeatures() { }

    public static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Neither the framework nor the installed WebView supports this feature");
    }
}
