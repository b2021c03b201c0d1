/*
 * Builds the refresh header in code: an image beside a column with a state label and a
 * last-updated line. PullToRefreshListView drives it through pulled and refreshing, which show one
 * of three stored labels, while the ILoadingLayout setters change those labels, the image, the
 * typeface and the last-updated text.
 */
package cn.calvadex.client.widget.pulltorefresh.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.calvadex.client.widget.pulltorefresh.ILoadingLayout;

/**
 * The header shown while the list is pulled and refreshed: an image, the state and the time of
 * the last update.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {
    private final ImageView image;
    private final TextView label;
    private final TextView lastUpdated;
    private CharSequence pullLabel = "Pull to refresh";
    private CharSequence refreshingLabel = "Loading...";
    private CharSequence releaseLabel = "Release to refresh";

    public LoadingLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp of padding in pixels; at density 3 that is 36.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        image = new ImageView(context);
        addView(image);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        label = new TextView(context);
        lastUpdated = new TextView(context);
        // The last-updated line takes no space until setLastUpdatedLabel gives it text.
        lastUpdated.setVisibility(View.GONE);
        texts.addView(label);
        texts.addView(lastUpdated);
        addView(texts);
        label.setText(pullLabel);
    }

    public void pulled(boolean farEnough) {
        label.setText(farEnough ? releaseLabel : pullLabel);
    }

    public void refreshing() {
        label.setText(refreshingLabel);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // A new label is only stored here; it shows at the next pulled or refreshing call, not at
        // once.
        this.pullLabel = pullLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    @Override
    public void setLoadingDrawable(Drawable imageDrawable) {
        image.setImageDrawable(imageDrawable);
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        label.setTypeface(tf);
        lastUpdated.setTypeface(tf);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence text) {
        lastUpdated.setText(text);
        // Passing null hides the line again.
        lastUpdated.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
