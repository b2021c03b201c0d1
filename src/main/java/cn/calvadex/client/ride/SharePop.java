/*
 * Builds a bottom-anchored share popup from the pop_share layout and keeps it in an inner
 * PopupWindow, which show and close act on instead of this object. The Cancel button and close
 * both dismiss that inner window.
 */
package cn.calvadex.client.ride;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.calvadex.client.R;

public class SharePop extends PopupWindow {

    private PopupWindow window;
    private Activity activity;

    public SharePop(Activity activity) {
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_share, null);

        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            window.dismiss();
        });

        // Full screen width, height fitted to the layout's content.
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        // Translucent black background with alpha 0xB0.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        window.setBackgroundDrawable(dw);

        // 设置弹出窗体动画效果
        window.setAnimationStyle(R.style.pop_anim_style);
    }

    public void show() {
        // The hosting activity's layout must contain a view with id pop_contain to anchor the
        // popup.
        window.showAtLocation((View) activity.findViewById(R.id.pop_contain), Gravity.BOTTOM, 0, 0);
    }

    public void close() {
        window.dismiss();
    }
}
