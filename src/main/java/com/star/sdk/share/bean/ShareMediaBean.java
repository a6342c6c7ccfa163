package com.star.sdk.share.bean;

/**
 * One photo (share type 0) or video (share type 1) of a media share.
 */
public class ShareMediaBean {

    private final int shareType;

    private final String path;

    public ShareMediaBean(int shareType, String path) {
        this.shareType = shareType;
        this.path = path;
    }

    public int getShareType() {
        return shareType;
    }

    public String getPath() {
        return path;
    }
}
