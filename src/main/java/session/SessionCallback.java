package session;

import model.Account;

/** 会员状态查询的结果回调。 */
public interface SessionCallback {
    /** 已从服务器取到并保存最新的会员状态。 */
    void onStatusLoaded(Account account);

    /** 网络异常或服务器拒绝。 */
    void onError(String message);

    /** 会话已被同账号在其他设备的登录顶替（本地账号已清除）。 */
    void onMessage(String message);
}
