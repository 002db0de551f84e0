/*
 * Probes base + "/health/" once and reports true only for an HTTP 200 whose first bytes contain
 * the quoted marker "cpms". BackgroundTask runs one of these per candidate base.
 */
package app.web;

import util.NetworkUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Checks whether a server base answers /health/ as a CPMS server. */
public final class HealthCheckCallable implements Callable<Boolean> {

    public final String url;

    public HealthCheckCallable(String url) { this.url = url; }

    @Override
    public Boolean call() {
        boolean ok = false;
        HttpURLConnection c = null;
        try {
            // Shorter timeout for local addresses.
            int t = NetworkUtils.isLocal(url) ? 1200 : 3000;
            URL u = new URL(url + "/health/");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(t);
            c.setReadTimeout(t);
            c.setUseCaches(false);
            // Redirects are not followed, so a 3xx response counts as unhealthy.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestMethod("GET");
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                boolean found;
                try (InputStream in = c.getInputStream()) {
                    // Only a response naming "cpms" counts as our server.
                    byte[] buf = new byte[256];
                    // Only one read of up to 256 bytes is checked, so the marker must arrive in
                    // the first chunk.
                    int n = in.read(buf);
                    found = n > 0 && new String(buf, 0, n, "UTF-8").contains("\"cpms\"");
                }
                ok = found;
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        // Any exception leaves ok false.
        return ok;
    }
}
