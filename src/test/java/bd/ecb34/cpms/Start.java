/*
 * Drives SetupActivity, when a server is given, and then MainActivity in one Robolectric run, and
 * reads back what they expose: the WebView's last loaded URL, the offline view and its body text,
 * and the latest AlertDialog. settle, which RulesTest also calls, lets the background work end
 * before anything is read.
 */
package bd.ecb34.cpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bd.ecb34.ecbapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android does, from its launcher intent, and prints what the
 * screen shows. With -Dserver=URL the address is first saved through the setup screen.
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        final String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            final SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            setup.address.setText(server);
            // Saving through the setup screen's button stores the address as a user would.
            setup.findViewById(R.id.save).performClick();
        }
        final Context context = RuntimeEnvironment.getApplication();
        // The launcher intent gives MainActivity the intent Android would start it with.
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        final View offline = main.findViewById(R.id.offline);
        System.out.println("WebView loaded: " + shadowOf(main.webView).getLastLoadedUrl());
        System.out.println("Offline view: " + (offline.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", text: "
                + ((TextView) main.findViewById(R.id.offline_body)).getText());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none.
        System.out.println("Dialog: " + (dialog == null || !dialog.isShowing() ? "none"
                : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()));
    }

    /** Runs the main thread until the app's resolve and update threads have ended and posted. */
    static void settle() throws InterruptedException {
        // Sleeps before each idle so cpms- threads can post; the loop ends once none of them is
        // alive.
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("cpms-")));
        // Runs what a thread posted between the last idle and its end.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
