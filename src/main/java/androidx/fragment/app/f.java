package androidx.fragment.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;

/** The app's settings, written by SetupActivity, and the server base they point at. */
public final class f {

    /** The base resolved from the built-in candidates; used when no address is saved. */
    public static String d;

    public final Context context;
    public final SharedPreferences c;

    public f(Context context) { this.context = context; this.c = context.getSharedPreferences("cpms.settings", Context.MODE_PRIVATE); }

    /** Shares config's saved settings; gives the headers of the link gateway. */
    public f(Context context, f config) { this.context = context; this.c = config.c; }

    /** The saved address, else the resolved one, else the built-in default; never a trailing slash. */
    public String b() {
        String base = c.getString("base_url", null);
        if (base == null || base.trim().isEmpty()) base = d;
        if (base == null || base.trim().isEmpty()) base = "https://portal.example";
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** The start page. */
    public String I() { return b() + "/"; }

    public boolean D(String url) { return I().equals(url); }

    /** Whether url has the scheme, host and port of the server. */
    public boolean F(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(b());
        return u.getScheme() != null && u.getScheme().equalsIgnoreCase(base.getScheme())
                && u.getHost() != null && u.getHost().equalsIgnoreCase(base.getHost())
                && u.getPort() == base.getPort();
    }

    /** Kiosk mode. */
    public boolean C() { return c.getBoolean("kiosk", false); }

    /** Lookup station; otherwise the kiosk is a monitor board. */
    public boolean E() { return c.getBoolean("lookup", false); }

    /** D-pad mode. */
    public boolean G() { return c.getBoolean("dpad", false); }

    /** Text zoom in percent. */
    public int s() { return c.getInt("text_zoom", 100); }

    /** Identifies this kiosk to the server's link gateway. */
    public HashMap<String, String> authHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-CPMS-Device", String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        headers.put("X-CPMS-Mode", E() ? "lookup" : "monitor");
        return headers;
    }
}
