/*
 * Robolectric tests for ShareManage. One platform shares straight to its app, several open a
 * picker dialog, and Facebook and system shares report back through the listener once
 * onActivityResult receives the result. setUp clears the singleton by reflection and installs two
 * platform apps, and share records each callback as "code:msg". Started activities are read from
 * the shadow of the activity given to init, and each test returns results with the request code
 * the manager used.
 */
package com.star.sdk.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.widget.TextView;
import com.elvator.chat.sdk.R;
import com.facebook.FacebookActivity;
import com.star.sdk.share.bean.ShareMediaBean;
import com.star.sdk.share.utils.SystemShareUtils;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareManageTest {
    private static final String PROTOCOL = "com.facebook.platform.protocol.";
    private Activity activity;
    private ShareManage manage;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        java.lang.reflect.Field field = ShareManage.class.getDeclaredField("manage");
        field.setAccessible(true);
        // Clears the static manage field so each test starts from a fresh instance.
        field.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manage = ShareManage.getInstance();
        manage.init(activity);
        // Only these two apps are installed; twitter is not, which the picker test relies on.
        for (String name : new String[] {"com.vkontakte.android", "com.zhiliaoapp.musically"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    private void share(List<String> platforms, int type, String content) {
        manage.share(platforms, type, content, "#star", (code, msg) -> results.add(code + ":" + msg));
    }

    private IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void onePlatformSharesAtOnceSeveralOpenThePicker() {
        // With its app installed, a single platform starts a send aimed at that package, with the
        // hashtag after the content.
        share(Collections.singletonList("vk"), 2, "https://example.com/game");
        Intent sent = started().intent;
        assertEquals("com.vkontakte.android", sent.getPackage());
        assertEquals("https://example.com/game #star", sent.getStringExtra(Intent.EXTRA_TEXT));

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        activity.finish();
        // Re-initialising with a new activity must make the picker use that activity, not the
        // finished one.
        manage.init(second);
        share(Arrays.asList("facebook", "twitter"), 2, "https://example.com/game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(second, ((ContextWrapper) dialog.getContext()).getBaseContext());
        ViewGroup rows = dialog.findViewById(R.id.layout_platforms);
        assertEquals("twitter", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        // Twitter is not installed, so picking it reports -4 and closes the picker.
        assertEquals("-4:com.twitter.android is not installed", results.get(0));
        assertFalse(dialog.isShowing());
    }

    /** The result the Facebook dialog gives for the request it was started with. */
    private void facebookResult(Bundle error) {
        IntentForResult request = started();
        assertEquals("com.facebook.FacebookActivity", request.intent.getComponent().getClassName());
        // action_id and the protocol version are copied from the request so the result matches the
        // pending call; a null error bundle reports success.
        Bundle bridge = new Bundle();
        bridge.putString("action_id", request.intent.getBundleExtra(PROTOCOL + "BRIDGE_ARGS").getString("action_id"));
        bridge.putBundle("error", error);
        Intent result = new Intent().putExtra(PROTOCOL + "BRIDGE_ARGS", bridge)
                .putExtra(PROTOCOL + "PROTOCOL_VERSION", request.intent.getIntExtra(PROTOCOL + "PROTOCOL_VERSION", 0))
                .putExtra(PROTOCOL + "RESULT_ARGS", new Bundle());
        manage.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    private Bundle error(String type) {
        Bundle error = new Bundle();
        error.putString("error_type", type);
        error.putString("error_description", "failed");
        return error;
    }

    @Test
    public void facebookResultsReachTheListener() {
        List<String> facebook = Collections.singletonList("facebook");
        share(facebook, 2, "https://example.com/game");
        facebookResult(null);
        share(facebook, 2, "https://example.com/game");
        facebookResult(error("UserCanceled"));
        share(facebook, 2, "https://example.com/game");
        facebookResult(error("ServiceError"));
        // Type 0 with empty content is refused with -2, and the list shows success, cancel and the
        // error with its description in the order they were sent.
        share(facebook, 0, "");
        assertEquals(Arrays.asList("1:null", "-5:FaceBook-取消分享", "-3:分享异常：failed", "-2:分享的地址不能为null"), results);
    }

    @Test
    public void mediaIsHandedToTheFacebookDialog() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        List<ShareMediaBean> media = new ArrayList<>();
        // Seven items alternating type 0 and 1, all pointing at the same file.
        for (int i = 0; i < 7; i++) media.add(new ShareMediaBean(i % 2, video.getPath()));
        manage.faceShareMedia(media, "#star", (code, msg) -> results.add(code + ":" + msg));
        IntentForResult request = started();
        // without the Facebook app, FacebookActivity answers the media share with an error
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).create().get();
        // The activity's result code and intent go back through onActivityResult with the original
        // request code, giving one -3 result.
        manage.onActivityResult(request.requestCode, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("-3:"));
    }

    @Test
    public void systemShareIsAimedAtThePlatformsApp() throws Exception {
        File shot = File.createTempFile("shot", ".png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // For "other" the send names no package.
        String[][] platforms = {{"tiktok", "com.zhiliaoapp.musically"}, {"vk", "com.vkontakte.android"}, {"other", null}};
        for (String[] platform : platforms) {
            share(Collections.singletonList(platform[0]), 0, shot.getPath());
            IntentForResult request = started();
            assertEquals(Intent.ACTION_SEND, request.intent.getAction());
            assertEquals(platform[1], request.intent.getPackage());
            assertEquals("image/*", request.intent.getType());
            Uri stream = request.intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file is shared as a content URI that reads back the same three bytes.
            assertEquals("content", stream.getScheme());
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
            }
            StrictMode.enableDeathOnFileUriExposure();
            try {
                request.intent.prepareToLeaveProcess(activity);
            } finally {
                StrictMode.disableDeathOnFileUriExposure();
            }
            // RESULT_OK with no data counts as success.
            manage.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        }
        // A type 1 share cancelled under REQUEST_CODE reports -5.
        share(Collections.singletonList("other"), 1, "/sdcard/clip.mp4");
        manage.onActivityResult(SystemShareUtils.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("1:null", "1:null", "1:null", "-5:取消分享"), results);
    }
}
