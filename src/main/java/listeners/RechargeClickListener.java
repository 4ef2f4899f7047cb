/*
 * One listener class serves both buttons of the recharge guide, forwarding to
 * RechargeGuideActivity's static handlers.
 */
package listeners;

import android.view.View;

import com.daldelix.majiang3.ui.RechargeGuideActivity;

/** 充值引导页按钮：0 复制微信号，1 返回。 */
public final class RechargeClickListener implements View.OnClickListener {
    public final RechargeGuideActivity activity;
    public final int mode;

    public RechargeClickListener(RechargeGuideActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Only mode 0 copies; every other value goes back.
        if (mode == 0) RechargeGuideActivity.handleCopyClick(activity, v);
        else RechargeGuideActivity.handleBackClick(activity, v);
    }
}
