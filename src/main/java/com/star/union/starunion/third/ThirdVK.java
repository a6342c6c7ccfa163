/*
 * Drives VK sign-in for the account SDK and turns its result into bind, unbind, login or verify
 * calls on StarUnionSDK, reporting outcomes to every registered IStarUnionListener. The single
 * shared instance needs init with an Activity first. login(type) records the operation code and
 * opens VK authorization, and the host activity must forward onActivityResult so the token can be
 * captured and businessProcess can dispatch by that code. The token, and the user id saved after a
 * successful verify, stay in the instance and are reused by the type 5 re-login, which skips the
 * VK screen.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.OnBindListener;
import com.star.union.network.plugin.interfaces.OnLoginListener;
import com.star.union.network.plugin.interfaces.OnVerifyAccountListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.utils.VKUtils;

import java.util.Arrays;
import java.util.List;

public class ThirdVK {
    public Activity activity;
    private static ThirdVK INSTANCE;
    private String newToken;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public synchronized static ThirdVK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThirdVK();
        }
        return INSTANCE;
    }

    /**
     * Operation code set by login: 1 bind, 2 unbind, 3 login, 4 verify, 5 re-login with stored
     * credentials. It is read later in the VK callbacks and in businessProcess.
     */
    private int type = 0;

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * VK user id kept after a successful verify and cleared after a successful login; only type 5
     * reads it.
     */
    private String enterUserId;


    public void login(int type) {
        this.type = type;
        // The class lookup guards against the VK library being absent at runtime; without it the
        // call only logs an error and no listener is told.
        if (StarUnionUtil.isPresent("com.vk.api.sdk.VK")) {
            if (type == 5) {
                // Type 5 sends the token from an earlier VK authorization straight to
                // loginByThird. The user id is whatever a verify stored: null before any verify,
                // and empty after a successful login.
                reLogin(newToken, enterUserId, "", "", "");
            } else {
                // Requests email and offline access; the result arrives through onActivityResult,
                // not here.
                VK.login(activity, Arrays.asList(VKScope.EMAIL, VKScope.OFFLINE));
                Logger.d("指纹证书：" + Arrays.toString(VKUtils.getCertificateFingerprint(activity, activity.getPackageName())));
            }
        } else {
            Log.e("StarUnionSDK", "严重警告：没有找到vk相关的依赖，相关服务不可用！！！！");
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (StarUnionUtil.isPresent("com.vk.api.sdk.VK")) {
                VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
                    @Override
                    public void onLogin(VKAccessToken vkAccessToken) {
                        // 您的用户授予了您的应用程序访问权限，您现在可以处理vk api请求
                        newToken = vkAccessToken.getAccessToken();
                        // The numeric VK user id is turned into a string, the email is taken from
                        // the token, and account and phone are always empty.
                        businessProcess(vkAccessToken.getUserId() + "", "", vkAccessToken.getEmail(), "");
                    }

                    @Override
                    public void onLoginFailed(int errorCode) {
                        // 用户没有授予对授权的访问权限，或者身份验证没有成功完成
                        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                if (type == 1) {
                                    listeners.get(i).bindFailed(104, "user cancel");
                                } else if (type == 3) {
                                    listeners.get(i).loginFailed(104, "vk", "user cancel");

                                } else if (type == 2) {
                                    listeners.get(i).unBindFailed(104, "user cancel");
                                }
                            }
                        }
                    }
                });
            } else {
                Log.e("StarUnionSDK", "严重警告：没有找到vk相关的依赖，相关服务不可用！！！！");
            }
        } catch (Throwable e) {
            // Any Throwable on this path is printed and swallowed, so the host activity's result
            // handling goes on.
            e.printStackTrace();
        }
    }


    private void reLogin(String token, String userId, String registerAccount, String registerEmail, String registerPhone) {
        // Channel 11 with platform name vk identifies VK to the server here and in the verify,
        // bind and unbind calls.
        StarUnionSDK.getInstance().loginByThird(token, userId, registerAccount, registerEmail, registerPhone, 11, "vk", new OnLoginListener() {
            @Override
            public void onLoginSucceed(String pid, AccountInfo info) {
                // Clearing the stored id means a later type 5 call sends an empty user id until
                // another verify succeeds.
                enterUserId = "";
                List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                // Each listener loop locks the list itself, guarding against changes by code that
                // locks on the same list.
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).loginSuccess("vk", info);
                    }
                }

            }


            @Override
            public void onLoginFailed(String pid, int error, String message) {
                List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).loginFailed(error, "vk", message);

                    }
                }
            }


            @Override
            public void onLoginCancel(String pid) {

            }
        });
    }


    private void reVerify(String token, String userId, String registerAccount, String registerEmail, String registerPhone) {
        StarUnionSDK.getInstance().verifyAccount(token, userId, registerAccount, registerEmail, registerPhone, 11, "vk", new OnVerifyAccountListener() {
            @Override
            public void onLoginSucceed(String pid, AccountInfo info) {
                // Saving the verified user id is what lets a later login(5) reuse this VK
                // authorization without opening VK again.
                enterUserId = userId;
                List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).verifySuccess("vk", info);
                    }
                }

            }


            @Override
            public void onLoginFailed(String pid, int error, String message) {
                List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).verifyFailed(error, message);
                    }
                }
            }


            @Override
            public void onLoginCancel(String pid) {

            }
        });
    }

    /**
     * Dispatches on the type saved by login, using the token just stored in newToken by onLogin.
     */
    private void businessProcess(String userId, String registerAccount, String registerEmail, String registerPhone) {


        if (type == 1) {
            AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
            // Bind and unbind need a logged-in account; with none, the request is dropped and no
            // listener hears of it.
            if (accountInfo != null) {
                StarUnionSDK.getInstance().bindThird(accountInfo.getAccount_id(), userId, registerAccount, registerEmail, registerPhone, 11, newToken, new OnBindListener() {
                    @Override
                    public void onBindSuccess(AccountInfo info) {
                        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).bindSuccess(info);
                            }
                        }
                    }

                    @Override
                    public void onBindFailed(int error, String message) {
                        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).bindFailed(error, message);
                            }
                        }
                    }
                });
            }
        } else if (type == 3) {
            reLogin(newToken, userId, registerAccount, registerEmail, registerPhone);
        } else if (type == 4) {
            reVerify(newToken, userId, registerAccount, registerEmail, registerPhone);
        } else if (type == 2) {
            AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
            if (accountInfo != null) {
                StarUnionSDK.getInstance().unbindThird(accountInfo.getAccount_id(), userId, registerAccount, registerEmail, registerPhone, 11, newToken, new OnBindListener() {
                    @Override
                    public void onBindSuccess(AccountInfo info) {
                        // The server names the user id being unbound; its entry is removed from
                        // the stored preferences before listeners are told.
                        if (!TextUtils.isEmpty(info.getUnbind_userid())) {
                            StarUnionUtil.removeToSharedPreferences(activity, info.getUnbind_userid());
                        }
                        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).unBindSuccess(info);
                            }
                        }
                    }

                    @Override
                    public void onBindFailed(int error, String message) {
                        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                        synchronized (listeners) {
                            for (int i = 0; i < listeners.size(); i++) {
                                listeners.get(i).unBindFailed(error, message);
                            }
                        }
                    }
                });
            }
        }
    }
}
