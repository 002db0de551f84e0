/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package org.chromium.support_lib_boundary;

/** Service-worker settings as the WebView's glue exposes them. */
public interface ServiceWorkerWebSettingsBoundaryInterface {

    void setCacheMode(int mode);

    void setBlockNetworkLoads(boolean flag);

    void setAllowContentAccess(boolean allow);

    void setAllowFileAccess(boolean allow);
}
