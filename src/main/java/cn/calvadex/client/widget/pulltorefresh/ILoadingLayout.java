package cn.calvadex.client.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Implemented by the loading header and footer views. Each label belongs to one pull state:
 * pulling, ready to release, or refreshing. The last-updated label is set separately from the
 * state labels.
 */
public interface ILoadingLayout {

    /**
     * Set the label, when the View has been Pulled Down. Will only be shown if
     * the label is not null/empty.
     *
     * @param pullLabel - CharSequence to display
     */
    public void setPullLabel(CharSequence pullLabel);

    /**
     * Set the label, when the View is Refreshing. Will only be shown if the
     * label is not null/empty.
     *
     * @param refreshingLabel - CharSequence to display
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Set the label, when the View should be Released. Will only be shown if
     * the label is not null/empty.
     *
     * @param releaseLabel - CharSequence to display
     */
    public void setReleaseLabel(CharSequence releaseLabel);



    /**
     * Set the Drawable to be used for the Loading Image. Use with care!
     *
     * @param imageDrawable - Drawable to use
     */
    public void setLoadingDrawable(Drawable imageDrawable);

    /**
     * Set Typeface.
     *
     * @param tf - Typeface to use
     */
    public void setTextTypeface(Typeface tf);

    /**
     * Set update label
     * @param label
     */
    public void setLastUpdatedLabel(CharSequence label);

}
