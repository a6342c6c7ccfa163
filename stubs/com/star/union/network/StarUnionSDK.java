package com.star.union.network;

import android.text.TextUtils;

import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the account-login SDK and its sign-in server, which are not rebuilt here. It keeps
 * the host's listeners and the current account; a third-party login, verify, bind or unbind
 * succeeds when the token and user id are given, with an account made from that user id.
 */
public class StarUnionSDK {

    private static final StarUnionSDK INSTANCE = new StarUnionSDK();

    private final List<IStarUnionListener> listeners = new ArrayList<>();

    private AccountInfo accountInfo;

    public static StarUnionSDK getInstance() {
        return INSTANCE;
    }

    public List<IStarUnionListener> getElvaTorListeners() {
        return listeners;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void loginByThird(String token, String userId, String registerAccount, String registerEmail,
                             String registerPhone, int thirdType, String pid, OnLoginListener listener) {
        if (signedIn(token, userId)) {
            accountInfo = new AccountInfo(pid + "_" + userId, null);
            listener.onLoginSucceed(pid, accountInfo);
        } else {
            listener.onLoginFailed(pid, 101, "token or user id missing");
        }
    }

    public void verifyAccount(String token, String userId, String registerAccount, String registerEmail,
                              String registerPhone, int thirdType, String pid, OnVerifyAccountListener listener) {
        if (signedIn(token, userId)) {
            listener.onLoginSucceed(pid, new AccountInfo(pid + "_" + userId, null));
        } else {
            listener.onLoginFailed(pid, 101, "token or user id missing");
        }
    }

    public void bindThird(String accountId, String userId, String registerAccount, String registerEmail,
                          String registerPhone, int thirdType, String token, OnBindListener listener) {
        bind(token, userId, new AccountInfo(accountId, null), listener);
    }

    public void unbindThird(String accountId, String userId, String registerAccount, String registerEmail,
                            String registerPhone, int thirdType, String token, OnBindListener listener) {
        bind(token, userId, new AccountInfo(accountId, userId), listener);
    }

    private void bind(String token, String userId, AccountInfo result, OnBindListener listener) {
        if (signedIn(token, userId)) {
            listener.onBindSuccess(result);
        } else {
            listener.onBindFailed(101, "token or user id missing");
        }
    }

    private boolean signedIn(String token, String userId) {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId);
    }
}
