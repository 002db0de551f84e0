/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebSettings;

/** Turns framework objects into the WebView glue's boundary objects. */
public interface WebkitToCompatConverterBoundaryInterface {

    Object convertSettings(WebSettings settings);
}
