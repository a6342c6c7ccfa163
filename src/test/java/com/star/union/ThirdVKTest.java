/*
 * Robolectric tests that drive ThirdVK's login, bind, unbind and verify flows through the
 * StarUnionSDK stub. Each flow is started by type number, and the activity VK would launch is
 * answered with token data for user 42, either granted or cancelled. One listener writes a line
 * per callback into calls, and each test compares that list, in order, with what it expects.
 */
package com.star.union;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.starunion.Utils.StarUnionUtil;
import com.star.union.starunion.third.ThirdVK;
import com.vk.api.sdk.VK;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ThirdVKTest {
    private Activity activity;
    private final ThirdVK vk = ThirdVK.getInstance();
    /**
     * One entry per listener callback, in call order, such as "login vk_42" or "loginFailed 104
     * user cancel".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        VK.initialize(activity.getApplicationContext());
        vk.init(activity);
        // The stub SDK's list sits in a static instance and outlives each test, so it is emptied
        // first; otherwise listeners from earlier tests would still be called.
        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
        listeners.clear();
        listeners.add(new IStarUnionListener() {
            public void loginSuccess(String platform, AccountInfo info) { calls.add("login " + info.getAccount_id()); }
            public void loginFailed(int code, String platform, String message) { calls.add("loginFailed " + code + " " + message); }
            public void verifySuccess(String platform, AccountInfo info) { calls.add("verify " + info.getAccount_id()); }
            public void verifyFailed(int code, String message) { calls.add("verifyFailed " + code); }
            public void bindSuccess(AccountInfo info) { calls.add("bind " + info.getAccount_id()); }
            public void bindFailed(int code, String message) { calls.add("bindFailed " + code); }
            public void unBindSuccess(AccountInfo info) { calls.add("unbind " + info.getUnbind_userid()); }
            public void unBindFailed(int code, String message) { calls.add("unbindFailed " + code); }
        });
    }

    /** Starts VK for the type and feeds back its answer for user 42, or a cancel. */
    private void vkAnswers(int type, boolean granted) {
        vk.login(type);
        // This is null when login started no activity for result, and then request.requestCode
        // throws, so this helper only suits types that open VK.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent().putExtra("extra-token-data", "access_token=T&user_id=42&email=e@x&expires_in=0");
        vk.onActivityResult(request.requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @Test
    public void login() {
        // The stub builds the account id as pid + "_" + user id, so user 42 is expected as vk_42,
        // and a cancel as code 104.
        vkAnswers(3, true);
        vkAnswers(3, false);
        assertEquals(List.of("login vk_42", "loginFailed 104 user cancel"), calls);
    }

    @Test
    public void bindToTheCurrentAccount() throws Exception {
        java.lang.reflect.Field account = StarUnionSDK.class.getDeclaredField("accountInfo");
        account.setAccessible(true);
        // The static SDK instance keeps any account from an earlier login, so clearing it makes
        // the first bind run with no account, which is expected to call nothing.
        account.set(StarUnionSDK.getInstance(), null);
        vkAnswers(1, true);
        assertTrue(calls.isEmpty());
        vkAnswers(3, true);
        vkAnswers(1, true);
        vkAnswers(1, false);
        assertEquals(List.of("login vk_42", "bind vk_42", "bindFailed 104"), calls);
    }

    @Test
    public void unbindRemovesTheStoredUser() {
        SharedPreferences preferences = activity.getSharedPreferences(StarUnionUtil.SP_NAME, Context.MODE_PRIVATE);
        // commit writes at once, so both entries exist before the unbind; "7" checks that only the
        // unbound user's entry is removed.
        preferences.edit().putString("42", "stored").putString("7", "kept").commit();
        vkAnswers(3, true);
        vkAnswers(2, true);
        vkAnswers(2, false);
        // The stub's unbindThird puts the user id into unbind_userid, hence 42 rather than vk_42.
        assertEquals(List.of("login vk_42", "unbind 42", "unbindFailed 104"), calls);
        assertFalse(preferences.contains("42"));
        assertTrue(preferences.contains("7"));
    }

    @Test
    public void verifyThenLogInAgainWithoutVk() {
        vkAnswers(4, true);
        // Type 5 is expected to log in without starting any VK activity, so the next started
        // activity is null.
        vk.login(5);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("verify vk_42", "login vk_42"), calls);
    }
}
