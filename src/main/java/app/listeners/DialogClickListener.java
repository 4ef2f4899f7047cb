package app.listeners;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.daldelix.majiang3.MainActivity;
import com.daldelix.majiang3.ui.LoginActivity;

import app.mahjong.ui.DisclaimerDialogHelper;

import app.mahjong.assist.SavedProfile;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object payload;
    public final AppCompatActivity activity;
    public final int mode;

    public DialogClickListener(AppCompatActivity activity, Object obj, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = obj;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 both cast to MainActivity and SavedProfile and pass the dialog and clicked
        // button index through unchanged.
        switch (this.mode) {
            case 0:
                MainActivity.callOnDeleteConfirm((MainActivity) this.activity, (SavedProfile) this.payload, dialog, which);
                return;
            case 1:
                MainActivity.callOnSlotLongPressChoice((MainActivity) this.activity, (SavedProfile) this.payload, dialog, which);
                return;
            default:
                LoginActivity login = (LoginActivity) this.activity;
                DisclaimerDialogHelper helper = (DisclaimerDialogHelper) this.payload;
                // Other modes record acceptance in the private app_legal preferences before
                // proceeding; apply() writes asynchronously, so the flag may not be on disk yet
                // when the login flow continues.
                login.getApplicationContext().getSharedPreferences("app_legal", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_accepted_v1", true).apply();
                // Notifies the helper's target, not this listener's own activity field.
                LoginActivity.handleProceed((LoginActivity) helper.target);
                return;
        }
    }
}
