package app.listeners;

import android.content.DialogInterface;

import com.daldelix.majiang3.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 0 or 1 is treated as the recharge prompt.
        switch (this.mode) {
            case 0:
                MainActivity.callOnExpiringWarningConfirm(this.activity, dialog, which);
                return;
            case 1:
                MainActivity.callOnAccessibilityGuideConfirm(this.activity, dialog, which);
                return;
            default:
                MainActivity.callOnRechargePromptConfirm(this.activity, dialog, which);
                return;
        }
    }
}
