/*
 * Picker dialog that lists share platforms. builder inflates the layout and creates the dialog,
 * show fills one text row per platform and opens the dialog, and dismiss closes it. builder must
 * run before show or dismiss, because both use what it creates.
 */
package com.star.sdk.share.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.chat.sdk.R;

import java.util.List;

/**
 * The platform picker: one row a platform; a tap hands its name to the listener.
 */
public class StarShareDialog {

    public interface OnPlatformClickListener {
        void onClick(String platform);
    }

    private final Activity activity;

    private Dialog dialog;

    private LinearLayout layoutPlatforms;

    public StarShareDialog(Activity activity) {
        this.activity = activity;
    }

    public StarShareDialog builder() {
        View view = LayoutInflater.from(activity).inflate(R.layout.star_share_dialog, null);
        layoutPlatforms = view.findViewById(R.id.layout_platforms);
        dialog = new Dialog(activity, R.style.starMyDialog);
        dialog.setContentView(view);
        return this;
    }

    public void show(List<String> platforms, OnPlatformClickListener listener) {
        // Rows from an earlier show are removed, so reusing the dialog does not stack the lists.
        layoutPlatforms.removeAllViews();
        for (String platform : platforms) {
            TextView item = new TextView(activity);
            item.setText(platform);
            item.setPadding(48, 36, 48, 36);
            // A tap does not close the dialog; the caller decides when to call dismiss.
            item.setOnClickListener(v -> listener.onClick(platform));
            layoutPlatforms.addView(item);
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
