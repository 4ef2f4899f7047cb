package app.listeners;

import android.view.View;

import com.daldelix.majiang3.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Actions 0 to 5 map to one handler each; any other index, negative or above 5, goes to
        // the overlay-switch handler.
        switch (this.action) {
            case 0:
                MainActivity.callOnMemberClick(this.activity, v);
                return;
            case 1:
                MainActivity.callOnSyncSwitchClick(this.activity, v);
                return;
            case 2:
                MainActivity.callOnDisclaimerClick(this.activity, v);
                return;
            case 3:
                MainActivity.callOnRequestOverlayClick(this.activity, v);
                return;
            case 4:
                MainActivity.callOnPermissionClick(this.activity, v);
                return;
            case 5:
                MainActivity.callOnStopClick(this.activity, v);
                return;
            default:
                MainActivity.callOnOverlaySwitchClick(this.activity, v);
                return;
        }
    }
}
