/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package worker;

/** Holds the process's service-worker settings. */
public final class ServiceWorkerHolder {

    public static final ServiceWorkerHolder INSTANCE = new ServiceWorkerHolder();

    public final ServiceWorkerSettings settings = new ServiceWorkerSettings();

    private ServiceWorkerHolder() { }
}
