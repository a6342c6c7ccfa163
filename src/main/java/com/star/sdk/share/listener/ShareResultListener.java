package com.star.sdk.share.listener;

/**
 * Share results: 1 done, -2 empty content, -3 error, -4 app not installed, -5 cancelled.
 */
public interface ShareResultListener {
    void result(int code, String msg);
}
