package app.mahjong.ui;

/** 回调持有者：种类与目标（登录页的免责声明门禁，或服务的录屏停止回调）。 */
public final class DisclaimerDialogHelper {
    public final int kind;
    public final Object target;

    public DisclaimerDialogHelper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
