/*
 * Lets the user edit the server address and kiosk options. It loads the current values from
 * ServerConfig into the widgets and writes them back on Save. The slider holds the zoom minus 50,
 * so a saved 120 % shows as progress 70 and is stored again as progress plus 50. A
 * CheckedChangeListener on the kiosk switch shows or hides the kiosk panels. Saving starts
 * MainActivity and finishes this screen.
 */
package bd.ecb34.cpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;


import bd.ecb34.ecbapp.R;

import app.web.CheckedChangeListener;

/**
 * Server address and kiosk options, saved where serverConfig reads them. The text-zoom slider
 * counts from 50 %.
 */
public class SetupActivity extends Activity implements View.OnClickListener {

    private static final int ZOOM_OFFSET = 50;

    public ServerConfig config;

    public EditText address;

    public Switch kiosk;

    public RadioGroup modeGroup;

    public SeekBar zoom;

    public CheckBox dpad;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        config = new ServerConfig(this);
        address = findViewById(R.id.server_url);
        kiosk = findViewById(R.id.kiosk);
        modeGroup = findViewById(R.id.mode);
        zoom = findViewById(R.id.text_zoom);
        dpad = findViewById(R.id.dpad);
        // This reads the raw key rather than baseUrl. So the field stays empty when nothing is
        // saved, instead of showing the resolved or default base.
        address.setText(config.prefs.getString("base_url", ""));
        modeGroup.check(config.isLookup() ? R.id.lookup : R.id.monitor);
        zoom.setProgress(config.textZoom() - ZOOM_OFFSET);
        dpad.setChecked(config.isDpad());
        kiosk.setChecked(config.isKiosk());
        // The d-pad flag handed to the listener is the value saved when the screen opened, not the
        // live state of the checkbox.
        final CheckedChangeListener panels = new CheckedChangeListener(modeGroup, findViewById(R.id.kiosk_screen),
                config.isDpad(), findViewById(R.id.zoom_panel), zoom);
        // The listener is attached only after every widget holds its saved value, so loading those
        // values does not fire it early.
        kiosk.setOnCheckedChangeListener(panels);
        // The panels start as the saved kiosk setting leaves them.
        panels.onCheckedChanged(kiosk, kiosk.isChecked());
        findViewById(R.id.save).setOnClickListener(this);
    }

    /** Save: an empty address is refused; otherwise the main screen starts with the new settings. */
    @Override
    public final void onClick(final View v) {
        // The text is trimmed, so an address of only spaces counts as empty and is refused without
        // saving anything.
        final String url = address.getText().toString().trim();
        if (url.isEmpty()) {
            address.setError(getString(R.string.server_required));
            return;
        }
        // The address is saved as typed, only trimmed; baseUrl strips any trailing slashes when it
        // reads it. apply updates the in-memory preferences at once, so MainActivity, started next
        // in this process, reads the new values.
        config.prefs.edit()
                .putString("base_url", url)
                .putBoolean("kiosk", kiosk.isChecked())
                .putBoolean("lookup", modeGroup.getCheckedRadioButtonId() == R.id.lookup)
                .putBoolean("dpad", dpad.isChecked())
                .putInt("text_zoom", zoom.getProgress() + ZOOM_OFFSET)
                .apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
