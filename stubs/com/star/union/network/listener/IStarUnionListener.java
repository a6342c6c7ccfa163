package com.star.union.network.listener;

import com.star.union.network.entity.response.AccountInfo;

/**
 * Stand-in for the account-login SDK's listener that a host registers (see StarUnionSDK).
 */
public interface IStarUnionListener {
    void loginSuccess(String platform, AccountInfo info);

    void loginFailed(int code, String platform, String message);

    void verifySuccess(String platform, AccountInfo info);

    void verifyFailed(int code, String message);

    void bindSuccess(AccountInfo info);

    void bindFailed(int code, String message);

    void unBindSuccess(AccountInfo info);

    void unBindFailed(int code, String message);
}
