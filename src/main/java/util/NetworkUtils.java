/*
 * Static helpers with no shared state. They give the ordered list of built-in server bases, test
 * whether a host is local only, label the active network, read a stream as UTF-8 text and check
 * version strings. Resolution code walks the candidate list, and the network label lets a
 * remembered server be tied to the network it was found on.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Server candidates and the network facts that resolution and the update check read. */
public final class NetworkUtils {

    private NetworkUtils() { }

    /** The built-in server bases in the order they are tried; the public portal comes last. */
    public static ArrayList<String> serverCandidates() {
        // Each call returns a new mutable list, so a caller may remove or reorder entries without
        // affecting the next call.
        return new ArrayList<>(Arrays.asList("http://cpms.local", "https://portal.example"));
    }

    /** Whether url's host is reachable only on a local network: loopback, a private range or a local name. */
    public static boolean isLocal(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, the last two tests form one clause: no dot and no
        // colon. So a single-label name such as "printer" counts as local, while "cpms.example"
        // does not.
        if (host.equals("localhost") || host.endsWith(".local") || host.endsWith(".lan") || host.indexOf('.') < 0 && host.indexOf(':') < 0) {
            return true;
        }
        // Only IP literals are looked at, so no name is ever resolved here.
        if (!host.matches("[0-9.]+") && host.indexOf(':') < 0) return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** Names the active network, so a remembered server is reused only where it was found. */
    public static String currentNetworkId(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Gives a label such as "WIFI:" followed by the extra info; when the extra info is
            // null, the label ends in "null".
            if (info != null) return info.getTypeName() + ":" + info.getExtraInfo();
        } catch (RuntimeException ignored) { }
        return "none";
    }

    /**
     * Reads to the end of the stream and decodes the whole buffer at once, so a multi-byte
     * character split across two reads stays intact. The stream is left open for the caller to
     * close.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Dotted numbers such as 2.4.2. */
    public static boolean isVersion(String s) {
        // Matches "2.4.2" and "10", but not "2.4.", "v2" or "2.4-beta".
        return s != null && s.matches("\\d+(\\.\\d+)*");
    }
}
