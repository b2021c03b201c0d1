/*
 * Stacks a loading header above a ListView and turns a downward drag that starts with the list at
 * its top into a refresh. onInterceptTouchEvent decides when a drag belongs to this layout rather
 * than the list; onTouchEvent then updates the header and, on release past the threshold, calls
 * the refresh listener. The header stays shown until onRefreshComplete hides it. A scroll listener
 * reports the last row coming into view, once each time it does.
 */
package cn.calvadex.client.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.calvadex.client.widget.pulltorefresh.internal.LoadingLayout;

/**
 * A list that refreshes when pulled down from its top, and tells when its last row comes into
 * view.
 */
public class PullToRefreshListView extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshListView refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final LoadingLayout header;
    private final ListView list;
    private final int touchSlop;
    private OnRefreshListener onRefreshListener;
    private OnLastItemVisibleListener onLastItemVisibleListener;
    private boolean lastItemSeen;
    private float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        list = new ListView(context);
        // Height 0 with weight 1 lets the list take all the height the header leaves.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // For example first 10, visible 5, total 15 reaches the end; an empty list never
                // counts.
                boolean seen = total > 0 && first + visible >= total;
                // Firing only on the change from unseen to seen stops repeated scroll callbacks at
                // the end from calling the listener again until the end has left view.
                if (seen && !lastItemSeen && onLastItemVisibleListener != null) {
                    onLastItemVisibleListener.onLastItemVisible();
                }
                lastItemSeen = seen;
            }
        });
    }

    public ListView getRefreshableView() {
        return list;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return header;
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }

    public void onRefreshComplete() {
        header.setVisibility(View.GONE);
    }

    private boolean atTop() {
        // An empty list counts as at top; otherwise the first item must be the first row shown and
        // not scrolled above the list's top edge.
        return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every gesture passes here first, so downY is the reference for both the slop test
            // and the pull distance in onTouchEvent.
            downY = event.getY();
        }
        // Takes over only a downward move larger than the touch slop with the list at its top;
        // every other move stays with the list.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && atTop() && event.getY() - downY > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = event.getY() - downY;
        // A refresh needs a pull past three times the slop; with a slop of 8 pixels that is more
        // than 24.
        boolean farEnough = pulled > 3 * touchSlop;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.setVisibility(View.VISIBLE);
                header.pulled(farEnough);
                return true;
            case MotionEvent.ACTION_UP:
                if (farEnough) {
                    header.refreshing();
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    // A shorter pull hides the header again without refreshing.
                    header.setVisibility(View.GONE);
                }
                return true;
            default:
                return true;
        }
    }
}
