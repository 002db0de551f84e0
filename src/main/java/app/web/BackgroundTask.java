/*
 * Resolves which server base URL to use, or checks for a newer app build, depending on kind, and
 * posts the outcome to the Handler instead of touching the UI itself. Kind 0 probes every
 * candidate at once with HealthCheckCallable, takes the first healthy one in list order, and
 * records it with the current network id in the "cpms.server" preferences. If none answer, it
 * falls back to the stored base or the last candidate. Any other kind reads base +
 * "/app/latest.json" and posts an UpdateDialogTask unless that version was declined in the
 * "cpms.update" preferences.
 */
package app.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import model.UpdateInfo;

import dialog.UpdateDialogTask;

import util.NetworkUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Background jobs for the CPMS app that post their result back through a Handler. */
public final class BackgroundTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Serializable payload;
    public final Context context;
    public final Handler handler;

    public BackgroundTask(Serializable payload, Context context, Handler handler, Object target, int kind) { this.kind = kind; this.payload = payload; this.context = context; this.handler = handler; this.target = target; }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Probe all candidate bases in parallel; the first healthy one in
                // list order wins.
                ArrayList<String> cs = (ArrayList<String>) payload;
                FileChooserResultHandler home = (FileChooserResultHandler) target;
                // One thread per candidate lets all probes run together. The list must not be
                // empty, because a pool size of 0 makes newFixedThreadPool throw.
                ExecutorService pool = Executors.newFixedThreadPool(cs.size());
                List<Future<Boolean>> ps = new ArrayList<>(cs.size());
                for (String c : cs) { ps.add(pool.submit(new HealthCheckCallable(c))); }
                String healthy = null;
                for (int i = 0; i < cs.size(); i++) {
                    // get() blocks on each future in list order, so an earlier candidate wins even
                    // if a later one answers first. For example, with [A, B, C], A failing and B
                    // and C healthy, the result is B. A probe that throws is treated as unhealthy.
                    try { if (Boolean.TRUE.equals(ps.get(i).get())) { healthy = cs.get(i); break; } }
                    catch (Exception ignored) { }
                }
                // The probes still running are interrupted and the pool is stopped without waiting
                // for them.
                for (Future<Boolean> p : ps) { p.cancel(true); }
                pool.shutdownNow();
                String last = null;
                if (healthy == null) {
                    // Nothing answered: reuse the base last resolved on this network,
                    // else the last candidate.
                    SharedPreferences net = context.getSharedPreferences("cpms.server", Context.MODE_PRIVATE);
                    // A stored base is reused only when it was saved on the same network id; the
                    // "" default never matches a real stored pair.
                    if (NetworkUtils.currentNetworkId(context).equals(net.getString("resolved_network", ""))) {
                        String stored = net.getString("resolved_base", "");
                        if (!stored.isEmpty()) { last = stored; }
                    }
                    // The stored base must still be a candidate. For example, stored X with
                    // candidates [A, B] gives B.
                    if (last == null || !cs.contains(last)) { last = cs.get(cs.size() - 1); }
                }
                // This local shadows the target field; home already holds that field cast to its
                // handler type.
                String target = (healthy != null) ? healthy : last;
                // Only a base that passed the probe is saved, so a fallback choice never
                // overwrites the stored pair.
                if (healthy != null) {
                    context.getSharedPreferences("cpms.server", Context.MODE_PRIVATE)
                            .edit()
                            .putString("resolved_base", healthy)
                            .putString("resolved_network", NetworkUtils.currentNetworkId(context))
                            .apply();
                }
                // Kind 1 ends in home.setServerUrl(target) on the Handler's thread.
                handler.post(new PageRunnable(home, target, 1));
                break;
            }
            default: {
                // Check the server for a newer app build and offer it unless that
                // version was declined.
                String base = (String) payload;
                UpdateInfo info = null;
                HttpURLConnection c = null;
                try {
                    // A null base throws here and is swallowed by the catch below, like any
                    // network or JSON failure.
                    URL url = new URL(base.concat("/app/latest.json"));
                    c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestMethod("GET");
                    // Any status other than 200 leaves info null, so no dialog appears.
                    if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String body = NetworkUtils.readStream(c.getInputStream());
                        JSONObject json = new JSONObject(body);
                        if (json.optBoolean("available", false)) {
                            String remote = json.optString("version", "");
                            String appUrl = json.optString("url", "");
                            // Both fields must be present and the version must pass
                            // NetworkUtils.isVersion; only the version is kept in the UpdateInfo.
                            if (!remote.isEmpty() && !appUrl.isEmpty() && NetworkUtils.isVersion(remote)) {
                                info = new UpdateInfo(16, remote);
                            }
                        }
                    }
                } catch (Exception ignored) { /* offline / no file: stay quiet */ }
                finally { if (c != null) c.disconnect(); }
                if (info != null) {
                    final String remote = info.version;
                    final String declined = context.getApplicationContext()
                            .getSharedPreferences("cpms.update", Context.MODE_PRIVATE)
                            .getString("declined_version", "");
                    // This is an exact string match. A declined "2.1" suppresses a remote "2.1"
                    // but not "2.2"; remote is never empty here.
                    if (!remote.equals(declined)) {
                        handler.post(new UpdateDialogTask((FileChooserResultHandler) target, 3, info));
                    }
                }
                break;
            }
        }
    }
}
