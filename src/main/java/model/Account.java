/*
 * Immutable snapshot of the stored account and membership state, built in one step from all nine
 * values.
 */
package model;

/** 本地保存的账号（account_store 偏好，由登录/注册页写入）。 */
public final class Account {
    public final String phone;
    public final String password;
    public final String username;
    public final long userId;
    public final String membershipStart;
    public final String membershipEnd;
    public final boolean isActiveMember;
    public final long lastCheckedAt;
    public final String sessionToken;

    /**
     * Arguments follow field order. Phone, password and username are adjacent Strings, and so are
     * the two membership dates, so a swapped argument still compiles.
     */
    public Account(String phone, String password, String username, long userId,
                   String membershipStart, String membershipEnd, boolean isActiveMember,
                   long lastCheckedAt, String sessionToken) {
        this.phone = phone;
        this.password = password;
        this.username = username;
        this.userId = userId;
        this.membershipStart = membershipStart;
        this.membershipEnd = membershipEnd;
        this.isActiveMember = isActiveMember;
        this.lastCheckedAt = lastCheckedAt;
        this.sessionToken = sessionToken;
    }
}
