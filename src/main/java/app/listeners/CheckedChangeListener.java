package app.listeners;

import android.widget.CompoundButton;

import com.daldelix.majiang3.MainActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;
    public final int mode;

    public CheckedChangeListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Modes 0 and 1 are matched exactly; any other mode value falls through to the allow-ron
        // handler.
        switch (this.mode) {
            case 0:
                MainActivity.callOnAutoDiscardChanged(this.activity, view, isChecked);
                return;
            case 1:
                MainActivity.callOnAutoReactChanged(this.activity, view, isChecked);
                return;
            default:
                MainActivity.callOnAllowRonChanged(this.activity, view, isChecked);
                return;
        }
    }
}
