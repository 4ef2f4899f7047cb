/*
 * One click-listener type serves three dialogs: the key decides whether a click refreshes the
 * service's scene, finishes the login activity together with its affinity group, or handles the
 * member logout confirmation.
 */
package app.mahjong.assist;

import android.content.ContextWrapper;
import android.content.DialogInterface;

import com.daldelix.majiang3.service.AssistantService;
import com.daldelix.majiang3.ui.LoginActivity;
import com.daldelix.majiang3.ui.MemberActivity;

/** Dialog click handler shared by the service and activities, selected by key.
 **/
public record DialogClickListener(ContextWrapper context, int key) implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The context must have the type its key expects (AssistantService for 0, LoginActivity
        // for 1, MemberActivity for anything else), or the cast throws ClassCastException.
        switch (key) {
            case 0:
                AssistantService.refreshSceneFromDialog((AssistantService) context, dialog, which);
                break;
            case 1:
                ((LoginActivity) context).finishAffinity();
                break;
            default:
                MemberActivity.handleLogoutConfirm((MemberActivity) context, dialog, which);
                break;
        }
    }
}
