/*
 * Starts an ACTION_SEND share and reports its outcome. startSystemShare checks the target app,
 * builds the intent and starts it for a result. The host activity must pass its results to
 * onActivityResult, which maps them to codes. All calls share one static listener, and codes are
 * dropped while none is set.
 */
package com.star.sdk.share.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.star.sdk.share.listener.ShareResultListener;

import java.io.File;

/**
 * Shares through Android's ACTION_SEND: 0 an image, 1 a video, 2 a link.
 */
public class SystemShareUtils {

    public static final int REQUEST_CODE = 0x5354;

    private static ShareResultListener shareResultListener;

    public static void setShareResultListener(ShareResultListener listener) {
        shareResultListener = listener;
    }

    public static void startSystemShare(Activity activity, int shareType, String content, String hashtag,
                                        String packageName) {
        // A null package skips the check and leaves the intent open to any matching app.
        if (packageName != null) {
            try {
                activity.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                result(-4, packageName + " is not installed");
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text = TextUtils.isEmpty(hashtag) ? "" : hashtag;
        if (shareType == 2) {
            intent.setType("text/plain");
            text = content + " " + text;
        } else {
            // Any type other than 0 and 2 is sent as video.
            intent.setType(shareType == 0 ? "image/*" : "video/*");
            // Here content is a file path; getUriForFile needs a FileProvider declared with this
            // authority whose paths cover the file.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".starShareProvider", new File(content));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        intent.setPackage(packageName);
        LogUtils.log("系统分享：" + intent);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK gives 1; any other result gives -5.
                result(1, null);
            } else {
                result(-5, "取消分享");
            }
        }
    }

    private static void result(int code, String msg) {
        if (shareResultListener != null) {
            shareResultListener.result(code, msg);
        }
    }
}
