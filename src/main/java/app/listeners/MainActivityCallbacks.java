package app.listeners;

import com.daldelix.majiang3.MainActivity;

import app.mahjong.assist.TableState;
import app.support.CoreUtils;
import app.support.MemberStatus;
import overlay.OverlayCallback;

import model.Account;
import session.SessionCallback;

public final class MainActivityCallbacks
        implements SessionCallback, OverlayCallback {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Clears calibration first, then refreshes slot and status views before reloading the
     * service's profile; the table argument itself is not read.
     */
    @Override
    public void onResult(TableState table) {
        MainActivity activity = this.activity;
        MainActivity.clearCalibration(activity);
        MainActivity.updateProfileSlots(activity);
        MainActivity.updateStatus(activity);
        MainActivity.reloadServiceProfile(activity);
    }

    @Override
    public void onClose() {
        MainActivity.clearCalibration(this.activity);
    }

    @Override
    public void onStatusLoaded(Account account) {
        switch (this.mode) {
            case 0:
                MainActivity.updateMemberBar(this.activity);
                MainActivity.showExpiringWarning(this.activity, account);
                return;
            default:
                MainActivity.updateMemberBar(this.activity);
                // A loaded account that is not an active member leads to the recharge prompt
                // instead of projection.
                if (account.isActiveMember) {
                    MainActivity.startProjection(this.activity);
                    return;
                } else {
                    MainActivity.promptRecharge(this.activity, "您的会员未付费或已过期，请先购买年卡");
                    return;
                }
        }
    }

    @Override
    public void onError(String message) {
        switch (this.mode) {
            case 0:
                // Mode 0 ignores session errors entirely.
                return;
            default:
                MainActivity activity = this.activity;
                Account account = CoreUtils.loadAccount(activity);
                // Projection still starts offline when the cached account is active and has time
                // left; remainingTime must be strictly positive, so zero counts as expired.
                if (account != null && account.isActiveMember
                        && MemberStatus.remainingTime(account) > 0) {
                    MainActivity.toastNetworkError(activity);
                    MainActivity.startProjection(activity);
                } else {
                    MainActivity.promptRecharge(activity, "网络异常且本地无有效会员状态");
                }
        }
    }

    @Override
    public void onMessage(String message) {
        // Both branches kick off with the same message, so the mode does not change this path.
        switch (this.mode) {
            case 0:
                MainActivity.kickOff(this.activity, message);
                return;
            default:
                MainActivity.kickOff(this.activity, message);
        }
    }
}
