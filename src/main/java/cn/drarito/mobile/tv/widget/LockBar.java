/*
 * A slide-to-unlock bar built from an inflated layout. A looping loading animation plays until the
 * user drags, and dropping on the unlock image hides the bar. After layout, two posted runnables
 * split the lock layout's span into a drag region and a target region, the width of the unlock
 * image, at the right end, then pass both to the DragView. The DragView listener swaps the unlock
 * image's background on enter and exit, toggles the loading animation around a drag, and forwards
 * start, end and drop to the optional DragCallback.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.drarito.mobile.tv.R;

public class LockBar extends RelativeLayout {

    private View lockLayout;
    private Rect dragBounds;

    public Rect targetRegion;
    private ImageView unlockView;
    private ImageView lockView;
    private DragView dragView;
    private ImageView loadingView;
    private AnimationDrawable loadingAnimation;
    public DragCallback dragCallback;

    public LockBar(Context context) {
        super(context);
        init();
    }

    public LockBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public LockBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    public void init() {
        setGravity(Gravity.CENTER);
        // With this as the root, the layout is attached here and the returned view is this bar, so
        // the lookups search its children.
        View itemleft = LayoutInflater.from(getContext()).inflate(R.layout.lockbar_layout, this);
        lockLayout = itemleft.findViewById(R.id.lock_layout);
        // Posted so the lock layout's edges are read once it has been laid out; the bottom edge is
        // set to 0.
        lockLayout.post(new Runnable() {
            @Override
            public void run() {
                dragBounds = new Rect(
                        lockLayout.getLeft(),
                        lockLayout.getTop(),
                        lockLayout.getRight(),
                        0
                );

            }
        });
        lockView = itemleft.findViewById(R.id.drag_lock);
        lockView.setVisibility(INVISIBLE);
        dragView = itemleft.findViewById(R.id.drag_view);
        loadingView = itemleft.findViewById(R.id.drag_loading);

        loadingView.setBackgroundResource(R.drawable.sliding_loading);
        // The cast requires sliding_loading to be an animation-list drawable.
        loadingAnimation = (AnimationDrawable) loadingView.getBackground();

        loadingAnimation.start();
        unlockView = itemleft.findViewById(R.id.drag_unlock);
        unlockView.post(new Runnable() {
            @Override
            public void run() {
                // Reads dragBounds, so the runnable posted on lockLayout must have run first. A
                // lock layout from 10 to 410 with an 80 px unlock image gives a target from 330 to
                // 410 and shrinks the drag region to 10..330.
                int right = dragBounds.right;
                int left = right - unlockView.getWidth();
                targetRegion = new Rect(left, unlockView.getTop(), right, unlockView.getBottom());
                dragBounds.right = left;
                dragView.setDragRegion(dragBounds);
                dragView.setTargetRegion(targetRegion);
            }
        });
        dragView.setDragListener(new DragView.DragListener() {
            @Override
            public void dragEntered() {
                unlockView.setBackgroundResource(R.drawable.unlock_focus);
            }

            @Override
            public void dragExited() {
                unlockView.setBackgroundResource(R.drawable.unlock_normal);
            }

            @Override
            public void dragDroped() {
                // The bar hides itself before the callback runs.
                setVisibility(GONE);
                if(dragCallback!=null){
                    dragCallback.dragDroped();
                }
            }

            @Override
            public void dragEnded(boolean dropped) {
                unlockView.setBackgroundResource(R.drawable.unlock_normal);
                // Restores the loading animation that dragStarted stopped and hid.
                loadingView.setVisibility(VISIBLE);
                loadingAnimation.start();
                if(dragCallback!=null){
                    dragCallback.dragEnd();
                }
            }

            @Override
            public void dragStarted() {
                if(dragCallback!=null){
                    dragCallback.dragStarted();
                }
                loadingAnimation.stop();
                loadingView.setVisibility(INVISIBLE);
            }

            @Override
            public void dragLocation(float x, float y) {

            }
        });
    }

    public void setDragListener(DragCallback listener){
        dragCallback=listener;
    }
    public interface DragCallback{
        public void dragEnd();
        public void dragStarted();
        public void dragDroped();
    }
}
