/*
 * Pairs a kind with an untyped target and serves as both a calibration-canvas listener and a
 * member-status callback. All three SessionCallback methods treat target as a MemberActivity and
 * update that screen through its static access helpers.
 */
package listeners;

import android.view.View;
import android.widget.Toast;

import com.daldelix.majiang3.ui.MemberActivity;

import model.Account;
import overlay.CalibrationListener;
import session.SessionCallback;

/**
 * (种类, 目标) 持有者：校准画布的监听者（target 为校准流程），以及会员中心的刷新回调（target 为 MemberActivity）。
 */
public final class TargetCallback implements CalibrationListener, SessionCallback {
    public final int kind;
    public final Object target;

    public TargetCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onStatusLoaded(Account account) {
        // This cast throws ClassCastException unless target is a MemberActivity, so only instances
        // built with one may be passed as a SessionCallback.
        MemberActivity activity = (MemberActivity) target;
        MemberActivity.accessProgress(activity).setVisibility(View.GONE);
        MemberActivity.accessRenderFromCache(activity);
    }

    @Override
    public void onError(String message) {
        MemberActivity activity = (MemberActivity) target;
        MemberActivity.accessProgress(activity).setVisibility(View.GONE);
        // The previously rendered details stay; only the status line is replaced by the failure
        // text with the server or network message appended.
        MemberActivity.accessStatusText(activity).setText("刷新失败：" + message);
    }

    @Override
    public void onMessage(String message) {
        MemberActivity activity = (MemberActivity) target;
        // A long toast, because the screen is about to change.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // 本地账号已清除，按缓存渲染即回到登录页
        MemberActivity.accessRenderFromCache(activity);
    }
}
