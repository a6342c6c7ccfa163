package com.star.union.network.plugin.interfaces;

import com.star.union.network.entity.response.AccountInfo;

/**
 * Stand-in for the account-login SDK's bind callback (see StarUnionSDK).
 */
public interface OnBindListener {
    void onBindSuccess(AccountInfo info);

    void onBindFailed(int error, String message);
}
