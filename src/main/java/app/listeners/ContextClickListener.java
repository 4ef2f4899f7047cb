package app.listeners;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.view.View;

import app.mahjong.assist.SavedProfile;

import com.daldelix.majiang3.MainActivity;
import com.daldelix.majiang3.service.AssistantService;

public final class ContextClickListener implements View.OnClickListener {
    public final int mode;

    public final ContextWrapper context;
    public final Object payload;

    public ContextClickListener(ContextWrapper context, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 needs a MainActivity context and a SavedProfile payload; every other mode needs
        // an AssistantService and an AlertDialog array, and a mismatch throws ClassCastException
        // at click time.
        switch (this.mode) {
            case 0:
                MainActivity.callOnSlotTap((MainActivity) this.context, (SavedProfile) this.payload, v);
                break;
            default:
                AssistantService.restoreAutoLaiziFromService(
                        (AssistantService) this.context, (AlertDialog[]) this.payload, v);
                break;
        }
    }
}
