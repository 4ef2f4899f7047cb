/*
 * Serves as the click listener for two dialog flows, choosing its behavior by a mode fixed by
 * which constructor built it. Owner and payload are stored as Object and cast back in onClick to
 * match that mode. Mode 0 reopens a calibration slot in the rename dialog; mode 1 forwards a slot
 * selection to the service.
 */
package overlay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.mahjong.assist.SavedProfile;
import app.support.CoreUtils;

import com.daldelix.majiang3.service.AssistantService;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;

    public final Object owner;

    public final Object payload;

    /**
     * dialogs[0] is read only at click time, so the dialog can be placed in the array after the
     * listener is built.
     */
    public final AlertDialog[] dialogs;

    public DialogClickListener(AssistantService service, String slotName, AlertDialog[] dialogs) {
        this.mode = 1;
        this.owner = service;
        this.payload = slotName;
        this.dialogs = dialogs;
    }

    public DialogClickListener(CalibrationOverlay controller, AlertDialog[] dialogs, SavedProfile savedProfile) {
        this.mode = 0;
        this.owner = controller;
        this.dialogs = dialogs;
        this.payload = savedProfile;
    }

    @Override
    public void onClick(View v) {
        switch (this.mode) {
            case 0: {
                CalibrationOverlay controller = (CalibrationOverlay) this.owner;
                SavedProfile savedProfile = (SavedProfile) this.payload;
                // The dialog is dismissed first if present; an empty profile gets its key's
                // default label as the proposed title, otherwise its saved name.
                Dialog dialog = dialogs[0];
                if (dialog != null)
                    dialog.dismiss();
                boolean empty = savedProfile.isEmpty();
                String schemeName = savedProfile.key;
                String defaultTitle = empty ? CoreUtils.slotLabel(schemeName) : savedProfile.name;
                controller.showRenameDialog(schemeName, defaultTitle);
                return;
            }
            // Every mode other than 0 forwards the slot name, dialog holder and clicked view to
            // AssistantService.onSlotSelected.
            default:
                AssistantService.onSlotSelected((AssistantService) this.owner, (String) this.payload, dialogs, v);
                return;
        }
    }
}
