/*
 * Records the row under the finger on press and, on release over a different row, reports both
 * positions to the drop listener. It moves no rows itself, so changing the data is left to the
 * listener.
 */
package cn.calvadex.client.widget.sortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are dragged to a new place: pressed on one row, released over another, the
 * drop listener gets both positions.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // INVALID_POSITION when the point is over no row, such as below the last one.
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = position;
                break;
            case MotionEvent.ACTION_UP:
                // A completed drop consumes the release without passing it to ListView; any other
                // release, including one on the same row, goes on to ListView so normal clicks
                // still work.
                if (dragFrom != INVALID_POSITION && position != INVALID_POSITION && position != dragFrom
                        && dropListener != null) {
                    dropListener.drop(dragFrom, position);
                    dragFrom = INVALID_POSITION;
                    return true;
                }
                dragFrom = INVALID_POSITION;
                break;
            // A cancelled gesture forgets its start row so it cannot pair with a later release.
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
