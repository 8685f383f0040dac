/*
 * Builds every adapter row at once, places them left to right from -offsetX at their measured
 * widths, and scrolls by shifting the existing children. onMeasure or onLayout, whichever runs
 * first after dataChanged is set, rebuilds the rows. Drag, fling and setSelection all go through
 * scrollToOffset, which clamps the offset and moves the children without a new layout. A
 * GestureDetector sees every touch event, decides whether a gesture is a horizontal drag, and
 * turns taps into item clicks.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's rows out side by side and scrolls them horizontally by drag or
 * fling. Every row is built when the data changes, so it suits the short rows of the home and
 * library pages. A tap on a row goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;

    /**
     * How far the content is scrolled to the left, in pixels.
     */
    private int offsetX = 0;

    /**
     * Sum of the children's measured widths from the last onMeasure; clampOffset uses it to find
     * the furthest scroll.
     */
    private int contentWidth = 0;

    /**
     * Set by setAdapter and by the data observer, and cleared by whichever of onMeasure or
     * onLayout rebuilds the rows first.
     */
    private boolean dataChanged = true;

    /**
     * Reset on each down and set once a move is more horizontal than vertical; a fling needs it
     * set, and a tap needs it clear.
     */
    private boolean dragging = false;

    private final Scroller scroller;

    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            // Invalidated data starts again at the left edge, while onChanged keeps the offset,
            // which is clamped on the next layout.
            offsetX = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        offsetX = 0;
        // A fling still running is stopped so it cannot move the new rows.
        scroller.forceFinished(true);
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // getLeft is relative to the current scroll, so adding offsetX gives the row's place
            // in the content. Example: a row drawn at 100 while scrolled by 300 starts at 400,
            // which becomes the clamped target.
            scrollToOffset(getChildAt(position).getLeft() + offsetX);
        }
    }

    private void rebuildChildren() {
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // No view is recycled: each row is built from scratch, and a row without layout params
            // gets wrap-content ones.
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
            dataChanged = false;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int maxHeight = 0;
        contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Only a positive pixel width is used exactly; wrap_content and match_parent are both
            // measured unbounded.
            int childWidthSpec = params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            contentWidth += child.getMeasuredWidth();
        }
        // The height is the exact size if one is given, otherwise the tallest row capped by an
        // AT_MOST size. The width follows the parent spec, not contentWidth.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : (heightMode == MeasureSpec.AT_MOST ? Math.min(maxHeight, heightSize) : maxHeight);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            rebuildChildren();
            dataChanged = false;
            // Rows built here have not been measured yet, so they are measured at the current
            // bounds before they are placed.
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        // Clamps again in case the view grew wider or the content shrank since the last scroll.
        offsetX = clampOffset(offsetX);
        int x = -offsetX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(x, 0, x + width, child.getMeasuredHeight());
            x += width;
        }
    }

    private int clampOffset(int offset) {
        // Example: content 900 wide in a view 400 wide allows offsets 0 to 500, and content
        // narrower than the view allows only 0.
        int max = Math.max(0, contentWidth - getWidth());
        return Math.max(0, Math.min(offset, max));
    }

    private void scrollToOffset(int offset) {
        offset = clampOffset(offset);
        int dx = offset - offsetX;
        if (dx != 0) {
            offsetX = offset;
            for (int i = 0; i < getChildCount(); i++) {
                // Shifts the children in place so they stay in step with offsetX, which onLayout
                // uses to rebuild positions.
                getChildAt(i).offsetLeftAndRight(-dx);
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves to the scroller's x and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    /**
     * The detector sees every event of the gesture, whether or not a child takes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming to this view even when no child
        // handled the down event.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts the row takes the gesture from its children.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            dragging = false;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A move that is mostly vertical is left to the parent until a drag has started; after
            // that, every move scrolls.
            if (!dragging && Math.abs(distanceX) <= Math.abs(distanceY)) {
                return false;
            }
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            // distanceX is the old x minus the new x, so a finger moving left gives a positive
            // value and shows rows further right.
            scrollToOffset(offsetX + (int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!dragging) {
                return false;
            }
            // The velocity is negated because a leftward fling must raise the offset, and the
            // fling is bounded to the same range that clampOffset uses.
            scroller.fling(offsetX, 0, (int) -velocityX, 0, 0, Math.max(0, contentWidth - getWidth()), 0, 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Rect rect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(rect);
                // Hit rects and the event share this view's coordinates, and a tap that ends a
                // drag is not treated as a click.
                if (!dragging && rect.contains((int) e.getX(), (int) e.getY())) {
                    performItemClick(child, i, adapter.getItemId(i));
                    return true;
                }
            }
            return false;
        }
    }
}
