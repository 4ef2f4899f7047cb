package app.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import app.mahjong.assist.SavedProfile;
import app.mahjong.assist.TableState;
import app.support.CoreUtils;
import overlay.CalibrationOverlay;
import overlay.OverlayCallback;

import com.daldelix.majiang3.MainActivity;

public final class TextInputDialogListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final int mode;
    public final Object owner;
    public final Object value;

    public TextInputDialogListener(Object owner, EditText input, Object value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.callOnRenameConfirm((MainActivity) this.owner, this.input,
                        (SavedProfile) this.value, di, which);
                return;
            default:
                // Other modes save the overlay's current layout under the typed name, then reload
                // table state and hand it to the overlay callback.
                CalibrationOverlay overlay = (CalibrationOverlay) this.owner;
                Context context = overlay.context;
                String slot = (String) this.value;
                String name = this.input.getText().toString().trim();
                // A blank or whitespace-only entry is replaced by the slot's default label, so
                // empty input still saves with a name.
                if (name.isEmpty()) {
                    name = CoreUtils.slotLabel(slot);
                }
                CoreUtils.saveToSlot(context, slot, overlay.layout, name);
                overlay.showToast("已保存到「" + name + "」");
                overlay.hideOverlay();
                // Table state is loaded only after the save and after the overlay is hidden; the
                // callback is skipped when the overlay has none.
                TableState ts = TableState.load(context);
                OverlayCallback cb = overlay.callback;
                if (cb != null) {
                    cb.onResult(ts);
                }
        }
    }
}
