package com.star.union.network.entity.response;

/**
 * Stand-in for the account-login SDK's account (see StarUnionSDK).
 */
public class AccountInfo {

    private final String account_id;

    private final String unbind_userid;

    public AccountInfo(String account_id, String unbind_userid) {
        this.account_id = account_id;
        this.unbind_userid = unbind_userid;
    }

    public String getAccount_id() {
        return account_id;
    }

    public String getUnbind_userid() {
        return unbind_userid;
    }
}
