/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package worker;

import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.chromium.support_lib_boundary.ServiceWorkerWebSettingsBoundaryInterface;

import webkit.WebFeatures;

/** The service-worker settings, reached through the framework or the WebView's glue. */
public final class ServiceWorkerSettings {

    /** Looked up on each call: where the platform has no controller, this throws a RuntimeException. */
    public ServiceWorkerWebSettings frameworkSettings() {
        return ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
    }

    public ServiceWorkerWebSettingsBoundaryInterface boundarySettings() {
        // Always throws in this stub, whereas androidx.webkit fetches these settings from the
        // installed WebView.
        throw WebFeatures.unsupported();
    }
}
