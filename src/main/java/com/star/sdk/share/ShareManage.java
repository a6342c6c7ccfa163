/*
 * Process-wide entry point for sharing. init binds it to an Activity, share either sends straight
 * to one platform or lets the user pick one from a dialog, and each platform name is routed to the
 * Facebook channel or to SystemShareUtils with a target package. The listener given to the
 * list-based share is kept in a field and handed to whichever channel runs. init has to be called
 * before any share method, because the picker and Facebook channel are created only there, and the
 * Activity's onActivityResult must be forwarded here so the channels can report results.
 */
package com.star.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.star.sdk.share.bean.ShareMediaBean;
import com.star.sdk.share.channel.FaceBookShare;
import com.star.sdk.share.listener.ShareResultListener;
import com.star.sdk.share.ui.StarShareDialog;
import com.star.sdk.share.utils.LogUtils;
import com.star.sdk.share.utils.SystemShareUtils;

import java.util.List;

public class ShareManage {

    private static ShareManage manage;

    private Activity activity;

    private StarShareDialog shareDialog;

    private FaceBookShare faceBook;

    private ShareResultListener shareResultListener;

    private boolean isInit = false;

    /**
     * Lazily created under the class lock, so concurrent first calls still produce a single
     * instance.
     */
    public static synchronized ShareManage getInstance() {
        if (manage == null) {
            manage = new ShareManage();
        }
        return manage;
    }

    /**
     * The picker dialog and Facebook channel are built on the first call and again whenever the
     * Activity changes, so they always belong to the Activity last passed here.
     */
    public void init(Activity activity) {
        if (!isInit || this.activity != activity) {
            shareDialog = new StarShareDialog(activity).builder();
            faceBook = new FaceBookShare(activity);
            isInit = true;
        }
        this.activity = activity;
    }

    //分享
    public void share(List<String> platformList, int shareType, String shareContent, String hashtag,
                      ShareResultListener shareResultListener) {
        // Stored so the String overload, including the later call from the picker, uses this
        // listener.
        this.shareResultListener = shareResultListener;

        // Exactly one platform skips the picker; an empty list and a list of several platforms
        // both go to the dialog.
        if (platformList.size() == 1) {
            share(platformList.get(0), shareType, shareContent, hashtag);

        } else {
            shareDialog.show(platformList, platform -> {
                share(platform, shareType, shareContent, hashtag);
                shareDialog.dismiss();
            });
        }

    }

    //分享
    public void share(String platform, int shareType, String shareContent, String hashtag) {
        // platform must be non-null, because switching on a null String throws
        // NullPointerException; any name not listed below, an empty string included, opens the
        // system share with a null target package.
        switch (platform) {
            case "facebook":
                faceBook.setShareResultListener(shareResultListener);
                faceBook.share(shareType, shareContent, hashtag);
                break;

            case "tiktok":
                SystemShareUtils.setShareResultListener(shareResultListener);
                // Each named non-Facebook platform passes its own package name string as the last
                // argument.
                SystemShareUtils.startSystemShare(activity, shareType, shareContent, hashtag,
                        "com.zhiliaoapp.musically");
                break;
            case "vk":
                SystemShareUtils.setShareResultListener(shareResultListener);
                SystemShareUtils.startSystemShare(activity, shareType, shareContent, hashtag, "com.vkontakte.android");
                break;

            case "twitter":
                SystemShareUtils.setShareResultListener(shareResultListener);
                SystemShareUtils.startSystemShare(activity, shareType, shareContent, hashtag, "com.twitter.android");
                break;

            default:
                SystemShareUtils.setShareResultListener(shareResultListener);
                SystemShareUtils.startSystemShare(activity, shareType, shareContent, hashtag, null);
                break;
        }

    }

    /**
     * facebook多媒体分享-图片、视频
     *
     * @param shareMediaBeanList 分享的类容，list顺序
     * @param hashtag            标签
     * @param shareResultListener 分享结果监听
     */
    public void faceShareMedia(List<ShareMediaBean> shareMediaBeanList, String hashtag, ShareResultListener shareResultListener) {
        faceBook.setShareResultListener(shareResultListener);
        faceBook.shareMedia(shareMediaBeanList, hashtag);
    }

    /**
     * 分享回调监听
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LogUtils.log("分享-onActivityResult->requestCode：" + requestCode + ">>resultCode:" + resultCode + ">>data:" + data);
            // Every result is passed to both channels, and a Throwable from either is printed
            // rather than thrown back to the calling Activity.
            faceBook.onActivityResult(requestCode, resultCode, data);
            SystemShareUtils.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
