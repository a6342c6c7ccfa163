package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.AccountInfo;

/**
 * Stand-in for the account-login SDK's login callback (see StarUnionSDK).
 */
public interface OnLoginListener {
    void onLoginSucceed(String pid, AccountInfo info);

    void onLoginFailed(String pid, int error, String message);

    void onLoginCancel(String pid);
}
