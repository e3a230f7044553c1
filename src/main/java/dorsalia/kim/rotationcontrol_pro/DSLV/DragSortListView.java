/*
 * Turns touch events into a drag of one row while dragging is on. onInterceptTouchEvent takes
 * every event away from the rows, onTouchEvent lifts, moves and drops, and dispatchDraw paints the
 * lifted snapshot over the children. A non-null floatView is the shared sign that a drag is in
 * progress, and moveFloatView updates the two points and asks for a redraw. The list never
 * reorders its own data: any reordering is left to the DropListener, and moveItem keeps the
 * checked position in step with it.
 */
package dorsalia.kim.rotationcontrol_pro.DSLV;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place while dragging is enabled. Pressing a row
 * lifts a snapshot of it from the FloatViewManager, the snapshot follows the finger, and on release
 * the DropListener gets the row it was lifted from and the row under the finger. While dragging is
 * disabled it is a plain ListView.
 */
public class DragSortListView extends ListView {

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point position, Point touch);

        void removeFloatView(View floatView);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    /**
     * A null snapshot from this manager means the press starts no drag.
     */
    private final FloatViewManager floatViewManager = new ListItemFloatViewManager(this);
    private DropListener dropListener;
    private boolean dragEnabled;

    /**
     * Non-null exactly while a drag is in progress; ACTION_MOVE, ACTION_UP and dispatchDraw all
     * test it.
     */
    private View floatView;
    /**
     * The row the drag began on, passed to drop as from.
     */
    private int srcPosition;
    /**
     * Reset on every move and handed to onDragFloatView; floatPoint is also where dispatchDraw
     * draws the snapshot.
     */
    private final Point floatPoint = new Point();
    private final Point touchPoint = new Point();
    /**
     * The finger's distance below the lifted row's top, kept so the snapshot does not jump to the
     * finger: with the row top at 100 and the press at 130 it is 30, and a finger at 200 puts the
     * snapshot top at 170.
     */
    private int touchOffsetY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /**
     * Moves the checked position along with an item moved from one position to another; the items
     * in between shift by one.
     */
    public void moveItem(int from, int to) {
        // With checked row 3, moving 1 to 4 gives 2, moving 5 to 2 gives 4, moving 3 to 6 gives 6,
        // and moving 5 to 7 leaves it unchanged and returns early.
        int checked = getCheckedItemPosition();
        if (checked == from) {
            checked = to;
        } else if (from < checked && checked <= to) {
            checked--;
        } else if (to <= checked && checked < from) {
            checked++;
        } else {
            return;
        }
        setItemChecked(checked, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every event while dragging stops the rows and their check boxes from reacting, so
        // a press only lifts a row.
        if (dragEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragEnabled) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                if (position != INVALID_POSITION) {
                    View row = getChildAt(position - getFirstVisiblePosition());
                    floatView = floatViewManager.onCreateFloatView(position);
                    if (floatView != null) {
                        srcPosition = position;
                        touchOffsetY = y - row.getTop();
                        // Measuring and laying out at the row's size here gives the snapshot a
                        // size to draw at in dispatchDraw.
                        floatView.measure(
                                MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
                        floatView.layout(0, 0, row.getWidth(), row.getHeight());
                        moveFloatView(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (floatView != null) {
                    moveFloatView(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (floatView != null) {
                    // The snapshot is removed and the drag state cleared before drop runs, so a
                    // listener that rebuilds the list sees no drag in progress.
                    floatViewManager.removeFloatView(floatView);
                    floatView = null;
                    invalidate();
                    int to = pointToPosition(x, y);
                    if (to == INVALID_POSITION) {
                        // Released off every row: a y above the list drops on the first visible
                        // row, anything else, such as below the last row or on a divider, on the
                        // last visible one.
                        to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    // A cancel ends the drag without reporting a drop.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && dropListener != null) {
                        dropListener.drop(srcPosition, to);
                    }
                }
                break;
        }
        // Every event is consumed while dragging is on, including ones that start no drag.
        return true;
    }

    private void moveFloatView(int x, int y) {
        touchPoint.set(x, y);
        // x stays 0, so the snapshot keeps to the list's left edge and only follows the finger
        // vertically.
        floatPoint.set(0, y - touchOffsetY);
        floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the snapshot sits on top of them.
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatPoint.x, floatPoint.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
