package cn.calvadex.client.widget.pulltorefresh.internal;

import android.view.View;

/**
 * Lets the pull-to-refresh wrapper reach the empty-view setters of the list or grid it wraps.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Calls the ListView.setEmptyView() or GridView.setEmptyView() method with the given
     * emptyView object.
     */
    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
