/*
 * Wraps the Facebook share dialog for one Activity. The constructor initialises the SDK and builds
 * a CallbackManager and a ShareDialog, share dispatches an image path, video path or link by
 * shareType, and shareMedia bundles up to six photos and videos. Every path registers the same
 * callback before showing, and onActivityResult must be forwarded so CallbackManager can deliver
 * the outcome. The listener receives codes 1 for success, -2 for empty content, -3 for an error
 * and -5 for a cancel.
 */
package com.star.sdk.share.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.star.sdk.share.bean.ShareMediaBean;
import com.star.sdk.share.listener.ShareResultListener;
import com.star.sdk.share.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceBookShare {

    private Activity activity;

    private CallbackManager callbackManager;

    private ShareDialog shareDialog;

    /**
     * May be null; every use checks it first, so a share without a listener only logs.
     */
    private ShareResultListener shareResultListener;

    public FaceBookShare(Activity activity) {
        this.activity = activity;
        init();
    }

    private void init() {
        //初始化FaceBook
        FacebookSdk.sdkInitialize(activity);

        //分享回调对象-接收分享结果
        callbackManager = CallbackManager.Factory.create();
        //分享Dialog对象
        shareDialog = new ShareDialog(activity);
    }

    public void setShareResultListener(ShareResultListener shareResultListener) {
        this.shareResultListener = shareResultListener;
    }

    public void share(int shareType, String shareContent, String hashtag) {

        // A null or empty content string returns code -2 before any SDK call is made.
        if(TextUtils.isEmpty(shareContent)){
            if (shareResultListener != null) {
                shareResultListener.result(-2, "分享的地址不能为null");
            }
            return;
        }

        // Types 0, 1 and 2 mean image file path, video file path and link URL; any other value
        // returns silently without calling the listener.
        switch (shareType) {
            case 0:
                shareImg(shareContent, hashtag);
                break;

            case 1:
                shareVideo(shareContent, hashtag);
                break;

            case 2:
                shareLink(shareContent, hashtag);
                break;
        }
    }

    /**
     * This callback is shared by the image, video, link and media paths. The listener is read when the
     * result arrives, so the latest one set receives it.
     */
    private FacebookCallback facebookCallback = new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {
            LogUtils.log("FaceBook-分享结果：" + o);
            if (shareResultListener != null) {
                shareResultListener.result(1, null);
            }
        }

        @Override
        public void onCancel() {
            LogUtils.log("FaceBook-取消分享");
            if (shareResultListener != null) {
                shareResultListener.result(-5, "FaceBook-取消分享");
            }
        }


        @Override
        public void onError(FacebookException e) {
            LogUtils.log("FaceBook-分享异常" + "e:" + e);
            if (shareResultListener != null) {
                shareResultListener.result(-3, "分享异常：" + e.getMessage());
            }
        }
    };

    /**
     * FaceBook是分享链接
     */
    private void shareLink(String linkUrl, String hashtag) {

        LogUtils.log("FaceBook分享-链接-linkUrl:" + linkUrl);

        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkUrl))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashtag)
                        .build())
                .build();
        showShareDialog(shareLinkContent);
    }

    /**
     * FaceBook是分享图片
     */
    private void shareImg(String imgPath, String hashtag) {

        LogUtils.log("FaceBook分享-图片-imgPath:" + imgPath);

        // The whole image is decoded into memory as a Bitmap, and a path that cannot be decoded
        // yields a null bitmap.
        Bitmap shareBitmap = BitmapFactory.decodeFile(imgPath);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(shareBitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashtag)
                        .build())
                .build();

        showShareDialog(content);
    }

    /**
     * FaceBook是分享视频
     */
    private void shareVideo(String videoPath, String hashtag) {

        LogUtils.log("FaceBook分享-视频-videoPath:" + videoPath);

        File file = new File(videoPath);
        // A missing file shows nothing and never calls the listener.
        if (file.exists()) {
            Uri videoUri = Uri.fromFile(file);
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(videoUri)
                    .build();

            ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag(hashtag)
                            .build())
                    .build();

            showShareDialog(shareVideoContent);
        }
    }

    /**
     * 多媒体分享，一次分享多张照片和视频
     *
     * @param shareList 图片、视频列表
     * @param hashtag   标签
     */
    public void shareMedia(List<ShareMediaBean> shareList, String hashtag) {

        LogUtils.log("多媒体分享：" + shareList.size());

        ArrayList<ShareMedia> mediaArrayList = new ArrayList<>();

        // Only indexes 0 to 5 are examined, so later items are dropped even when earlier ones are
        // skipped: for types 0, 2, 1, 0, 0, 1, 1 the type-2 entry at index 1 is ignored and the
        // entry at index 6 lies past the limit, leaving five media.
        for (int i = 0; i < shareList.size(); i++) {

            if (i < 6) {
                ShareMediaBean bean = shareList.get(i);

                if (bean.getShareType() == 0) {
                    // Photos here are passed as file URIs through setImageUrl, whereas shareImg
                    // decodes a Bitmap.
                    Uri photoUri = Uri.fromFile(new File(bean.getPath()));
                    SharePhoto sharePhoto = new SharePhoto.Builder()
                            .setImageUrl(photoUri)
                            .build();
                    mediaArrayList.add(sharePhoto);

                } else if (bean.getShareType() == 1) {
                    Uri videoUri = Uri.fromFile(new File(bean.getPath()));
                    ShareVideo shareVideo = new ShareVideo.Builder()
                            .setLocalUrl(videoUri)
                            .build();
                    mediaArrayList.add(shareVideo);
                }
            }

        }

        // The builder always receives six addMedium calls, and slots past the collected count are
        // given null.
        int size = mediaArrayList.size();
        ShareMediaContent content = new ShareMediaContent.Builder()
                .addMedium(size > 0 ? mediaArrayList.get(0) : null)
                .addMedium(size > 1 ? mediaArrayList.get(1) : null)
                .addMedium(size > 2 ? mediaArrayList.get(2) : null)
                .addMedium(size > 3 ? mediaArrayList.get(3) : null)
                .addMedium(size > 4 ? mediaArrayList.get(4) : null)
                .addMedium(size > 5 ? mediaArrayList.get(5) : null)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashtag)
                        .build())
                .build();

        shareDialog.registerCallback(callbackManager, facebookCallback);
        // Unlike the single-item paths, this show is not guarded by canShow and uses
        // Mode.AUTOMATIC.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    private void showShareDialog(SharePhotoContent content) {
        // The shared callback is registered again before each show; when canShow is false, nothing
        // is shown and the listener is never called.
        shareDialog.registerCallback(callbackManager, facebookCallback);
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
        }
    }

    private void showShareDialog(ShareVideoContent shareVideoContent) {
        shareDialog.registerCallback(callbackManager, facebookCallback);
        if (ShareDialog.canShow(ShareVideoContent.class)) {
            shareDialog.show(shareVideoContent);
        }
    }

    private void showShareDialog(ShareLinkContent shareLinkContent) {
        shareDialog.registerCallback(callbackManager, facebookCallback);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(shareLinkContent);
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the hosting Activity's onActivityResult; without it, the callback
        // never fires and no result reaches the listener.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
