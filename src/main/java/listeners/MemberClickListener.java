/*
 * One listener class serves the member-center buttons; mode picks which static MemberActivity
 * handler receives the click and view.
 */
package listeners;

import android.view.View;

import com.daldelix.majiang3.ui.MemberActivity;

/** 会员中心按钮：0 充值，1 退出登录，2 刷新，3 返回。 */
public final class MemberClickListener implements View.OnClickListener {
    public final MemberActivity activity;
    public final int mode;

    public MemberClickListener(MemberActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Modes 0 to 2 are matched; any other value, not only 3, acts as the back button.
        switch (mode) {
            case 0: MemberActivity.handleRechargeClick(activity, v); break;
            case 1: MemberActivity.handleLogoutClick(activity, v); break;
            case 2: MemberActivity.handleRefreshClick(activity, v); break;
            default: MemberActivity.handleBackClick(activity, v); break;
        }
    }
}
