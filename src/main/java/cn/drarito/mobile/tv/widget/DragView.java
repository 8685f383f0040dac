/*
 * Draws a lock bitmap that the user drags sideways within a drag region, and reports to a
 * DragListener when it enters or leaves a target region and whether it was dropped inside.
 * setDragRegion, setTargetRegion and setDragListener must all be called before touches arrive,
 * because onTouchEvent and drawDragView use those fields without null checks. A gesture must start
 * on the lock, then each move updates dragPosition and dragEdge through drawDragView, and release
 * reports the result and resets all drag state.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.drarito.mobile.tv.R;

public class DragView extends View {

	// 拖动源移到目标时触发的事件
	public interface DragListener {
		void dragEntered();

		void dragExited();

		void dragDroped();

		void dragLocation(float x, float y);

		void dragStarted();

		void dragEnded(boolean success);
	}

	// 拖动状态监听类
	public DragListener dragListener;

	// 使用bitmap画锁
	private Bitmap bitmap;

	// 锁图片的区域
	private Rect bitmapBounds;

	// 锁屏左右边距
	private final float edgeMargin = 30.0f;

	// 记录拖动锁的右横坐标，判断是否进入目标区域
	public float dragEdge;

	// 记录拖动锁的左横坐标，绘制拖动锁
	public float dragPosition;

	// 记录拖动锁的初始坐标
	private Rect dragRegion; // 虚拟锁的拖动区域Rect

	// 记录锁屏的定义区域
	private Rect targetRegion; // 锁最终解锁的目标区域Rect

	// 锁移动的位置偏移
	private int grabOffset;

	// 画锁画笔
	private Paint paint;

	public boolean dragging = false;

	public boolean dragStarted = false;

	/**
	 * Each constructor sets the two drag coordinates to -1, meaning not dragged, before loading
	 * the bitmap.
	 */
	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragPosition = dragEdge = -1;
		init(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPosition = dragEdge = -1;
		init(context);
	}

	public DragView(Context context) {
		super(context);
		dragPosition = dragEdge = -1;
		init(context);
	}

	public void drawDragView(float x) {
		// Subtracting half the bitmap width keeps the finger at the lock's center. For example, a
		// 100-pixel-wide bitmap with x at 300 gives a left edge of 250 and a right edge of 350.
		// Positions outside the left and right bounds of the drag region are ignored.
		float lockPosition = x - grabOffset; // 画锁的位置
		if (lockPosition != dragPosition) {
			if (lockPosition < dragRegion.left || lockPosition > dragRegion.right) {
				return;
			}
			// 记录锁的右坐标位置
			float lockEdge = lockPosition + bitmapBounds.width();
			// 如果虚拟锁在离开或进入目标区域时对进行相应的处理
			if (dragEdge < targetRegion.left && lockEdge >= targetRegion.left) {
				dragListener.dragEntered();
			} else if (dragEdge >= targetRegion.left
					&& lockEdge < targetRegion.left) {
				dragListener.dragExited();
			}

			if (dragStarted == false) {
				dragListener.dragStarted();
				dragStarted = true;
			}

			dragPosition = lockPosition;
			dragEdge = lockEdge;
			invalidate();
		}
	}

	public void init(Context context) {
		// 加载锁图片
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.lock_noraml);

		// 虚拟锁使用Bitmap绘制
		bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// Half the bitmap width; drawDragView uses it to center the lock under the finger.
		grabOffset = bitmapBounds.right / 2;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (dragging) {
			canvas.drawBitmap(bitmap, dragPosition, dragRegion.top, paint);
		} else {
			if (dragRegion != null) // 轨迹RECT不为空情况下绘制虚拟锁的初始区域
			{
				canvas.drawBitmap(bitmap, dragRegion.left, dragRegion.top, paint);
			} else {
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
		}
		super.onDraw(canvas);
	}

	/** 手势操作防止误操作 **/
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: // 移动手势
			float x = event.getX();
			// Moves at or left of the region's left edge are ignored, and dragging stays false
			// until a valid move.
			if (x > dragRegion.left) { // 这个位置控制虚拟锁图片边缘和屏幕边缘的距离
				dragging = true;
				drawDragView(x);
			}
			return true;
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			float lockLeft = dragRegion.left; // 记录Lock的左边缘
			float lockRight = lockLeft + bitmapBounds.right; // 记录Lock的右边缘
			// Returning false on DOWN makes the view receive no more events for that gesture. A
			// press counts only inside the lock, excluding the 30-pixel margin at its right side.
			if (x > lockLeft && x < (lockRight - edgeMargin)) { // 判断是否点中了虚拟锁
				return true;
			} else {
				return false;
			}
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// 根据虚拟锁是否解锁成功回调上层进行解锁操作
				float l = dragEdge > targetRegion.right ? targetRegion.right
						: dragEdge;
				// Because dragEdge is first capped at the target's right edge, success means the
				// lock's right edge reached the target's left edge. For example, with a target
				// spanning 330 to 500, an edge at 600 counts as 500, which succeeds.
				boolean success = l >= targetRegion.left
						&& l <= targetRegion.right;
				if (success) {
					dragListener.dragDroped();
				}
				dragListener.dragEnded(success);
			}
			dragging = false;
			dragStarted = false;
			dragPosition = dragEdge = -1;
			invalidate();
			return false;
		default:
			break;
		}

		return false;
	}

	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

	// 设置拖动区域
	public void setDragRegion(Rect rect) {
		// The given Rect is changed in place: its height is set to the bitmap height.
		dragRegion = rect;
		dragRegion.bottom = dragRegion.top + bitmapBounds.bottom;
	}

	// 设置目标区域
	public void setTargetRegion(Rect rect) {
		targetRegion = rect;
		// The given Rect's left edge is moved inward by the 30-pixel margin in place, so the lock
		// must travel further before it enters.
		targetRegion.left = (int) (targetRegion.left + edgeMargin);
		invalidate();
	}

}
