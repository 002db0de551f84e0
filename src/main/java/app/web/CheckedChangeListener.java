package app.web;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

/** Shows or hides the setup panels when the switch toggles. */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final RadioGroup modeGroup;
    public final View firstPanel;
    public final boolean dpad;
    public final View secondPanel;
    public final SeekBar slider;

    public CheckedChangeListener(RadioGroup modeGroup, View firstPanel, boolean dpad, View secondPanel, SeekBar slider) {
        this.modeGroup = modeGroup;
        this.firstPanel = firstPanel;
        this.dpad = dpad;
        this.secondPanel = secondPanel;
        this.slider = slider;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean enabled) {
        // The mode group and first panel show only when enabled and dpad is false; the second
        // panel follows the switch alone.
        int visibility = (enabled && !dpad) ? View.VISIBLE : View.GONE;
        modeGroup.setVisibility(visibility);
        firstPanel.setVisibility(visibility);
        secondPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // A slider at zero gets a starting value when enabled: 25 if dpad, else 75. A non-zero
        // value is kept.
        if (enabled && slider.getProgress() == 0) {
            slider.setProgress(dpad ? 25 : 75);
        }
    }
}
