/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package compat;

import webkit.WebFeature;
import webkit.WebFeatures;

/** Feature checks by name, and the cast of a boundary object to its interface. */
public final class WebViewSupport {

    private WebViewSupport() { }

    /** Whether the framework or the installed WebView has the named feature; unknown names have none. */
    public static boolean isFeatureSupported(String name) {
        for (WebFeature feature : WebFeatures.ALL) {
            if (feature.name.equals(name)) {
                return feature.isFrameworkSupported() || feature.isWebViewSupported();
            }
        }
        // Unknown names give false in this stub, unlike androidx.webkit, which throws a
        // RuntimeException.
        return false;
    }

    public static Object castTo(Class<?> type, Object boundary) {
        return type.cast(boundary);
    }
}
