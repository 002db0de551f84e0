/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package org.chromium.support_lib_boundary;

/** WebSettings members that the WebView's glue adds. */
public interface WebSettingsBoundaryInterface {

    void setSafeBrowsingEnabled(boolean enabled);

    void setAlgorithmicDarkeningAllowed(boolean allowed);
}
