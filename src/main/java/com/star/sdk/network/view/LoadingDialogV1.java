/*
 * A full-screen loading dialog that closes itself after a timeout. loadingShow shows it and posts
 * a delayed loadingDismiss on a Handler, and both show and dismiss first clear that Handler, so at
 * most one timer is pending.
 */
package com.star.sdk.network.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.elvator.chat.sdk.R;

public class LoadingDialogV1 extends ProgressDialog {

    private Activity mActivity;
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper; the dialog
     * must be created on a thread that has one, normally the main thread.
     */
    private Handler mHandler = new Handler();

    public LoadingDialogV1(Activity activity) {
        super(activity, R.style.starMyDialog);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the first show, so the layout and full-screen size are applied then
        // rather than in the constructor.
        init();
    }

    private void init() {
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.star_loading_layout);

        //修改dialog宽高
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 默认显示一定时间后关闭loading(30秒后关闭)
     */
    public void loadingShow() {
        loadingShow(30000);
    }

    /**
     * 显示loading
     *
     * @param delay 关闭延迟时间
     */
    public void loadingShow(long delay) {
        try {
            // Clearing pending messages first means a repeated call restarts the timeout instead
            // of leaving an earlier, shorter timer to close the dialog.
            mHandler.removeCallbacksAndMessages(null);
            if (!mActivity.isFinishing()) {
                show();
                mHandler.postDelayed(() -> loadingDismiss(), delay);
            }

        } catch (Exception e) {
            Log.e("STAR_LOG_E", "开启loading弹窗异常：" + e);
        }
    }

    /**
     * 关闭loading
     */
    public void loadingDismiss() {

        try {
            mHandler.removeCallbacksAndMessages(null);
            // Posting to the UI thread lets the timer or any other thread call this method.
            mActivity.runOnUiThread(() -> {
                if (!mActivity.isDestroyed() && isShowing()) {
                    dismiss();
                }
            });

        } catch (Exception e) {
            Log.e("STAR_LOG_E", "关闭loading弹窗异常：" + e);
        }

    }

}
