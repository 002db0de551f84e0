/*
 * Reads the settings that SetupActivity saves in the private cpms.settings preferences and derives
 * the server base from them. When no address is saved it falls back to the static resolvedBase,
 * then to a fixed default. homeUrl, isHome and isOnServer all go through baseUrl, so a newly saved
 * address takes effect on the next call without building a new object. authHeaders attaches the
 * device ID and the kiosk mode to requests for the link gateway.
 */
package bd.ecb34.cpms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;

/** The app's settings, written by SetupActivity, and the server base they point at. */
public final class ServerConfig {

    /** The base resolved from the built-in candidates; used when no address is saved. */
    public static String resolvedBase;

    public final Context context;
    public final SharedPreferences prefs;

    /**
     * SetupActivity writes through this same prefs field, so both classes share one preferences
     * file.
     */
    public ServerConfig(Context context) { this.context = context; this.prefs = context.getSharedPreferences("cpms.settings", Context.MODE_PRIVATE); }

    /** Shares config's saved settings; gives the headers of the link gateway. */
    public ServerConfig(Context context, ServerConfig config) { this.context = context; this.prefs = config.prefs; }

    /** The saved address, else the resolved one, else the built-in default; never a trailing slash. */
    public String baseUrl() {
        String base = prefs.getString("base_url", null);
        // A blank or whitespace-only saved value counts as unset, so the resolved base is used
        // instead.
        if (base == null || base.trim().isEmpty()) base = resolvedBase;
        if (base == null || base.trim().isEmpty()) base = "https://portal.example";
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** The start page. */
    public String homeUrl() { return baseUrl() + "/"; }

    public boolean isHome(String url) { return homeUrl().equals(url); }

    /** Whether url has the scheme, host and port of the server. */
    public boolean isOnServer(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(baseUrl());
        return u.getScheme() != null && u.getScheme().equalsIgnoreCase(base.getScheme())
                && u.getHost() != null && u.getHost().equalsIgnoreCase(base.getHost())
                && u.getPort() == base.getPort();
    }

    /** Kiosk mode. */
    public boolean isKiosk() { return prefs.getBoolean("kiosk", false); }

    /** Lookup station; otherwise the kiosk is a monitor board. */
    public boolean isLookup() { return prefs.getBoolean("lookup", false); }

    /** D-pad mode. */
    public boolean isDpad() { return prefs.getBoolean("dpad", false); }

    /** Text zoom in percent. */
    public int textZoom() { return prefs.getInt("text_zoom", 100); }

    /** Identifies this kiosk to the server's link gateway. */
    public HashMap<String, String> authHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // String.valueOf turns a null ANDROID_ID into the text "null" rather than failing.
        headers.put("X-CPMS-Device", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        // Every setting other than lookup reports "monitor", whether or not kiosk mode is on.
        headers.put("X-CPMS-Mode", isLookup() ? "lookup" : "monitor");
        return headers;
    }
}
