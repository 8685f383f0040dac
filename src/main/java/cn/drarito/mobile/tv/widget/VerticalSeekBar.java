/*
 * A focusable view showing a vertical slider whose value runs from 0 at the bottom to max at the
 * top. Touch moves and D-pad up/down presses become a new value through setProgressInternal, which
 * clamps it, notifies the listener and schedules a redraw. Each onDraw recomputes the thumb and
 * bar bounds from the current size, padding and progress, so nothing is drawn until both drawables
 * are set.
 */
package cn.drarito.mobile.tv.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class VerticalSeekBar extends View {
	/**
	 * Kept within 0..max by setProgressInternal.
	 */
	private int progress = 0;
	private int max = 100;
	private int keyProgressIncrement = 5;
	private Drawable thumb;
	private Drawable progressDrawable;

	private OnProgressChangeListener progressListener = null;

	public VerticalSeekBar(Context context) {
		super(context);
		init();
	}
	public VerticalSeekBar(Context c, AttributeSet attrs) {
		super(c, attrs);
		init();
	}
	public VerticalSeekBar(Context c, AttributeSet attrs, int i) {
		super(c, attrs, i);
		init();
	}
	
	// Places the thumb at the current progress and stretches the bar from it to the bottom
	private void updateDrawableBounds() {
		if (thumb == null || progressDrawable == null) {
			return;
		}
		if (thumb.isStateful()) {
			thumb.setState(getDrawableState());
		}
		int h = getHeight() - (getPaddingBottom() + getPaddingTop());
		int w = getWidth() - (getPaddingLeft() + getPaddingRight());
		// Pixel distance of the thumb from the content top; with max 100, progress 25 and h 200 it
		// is 75/100*200 = 150.
		int p = (int) ((max - progress) / (float) max * h);
		
		int tbh = thumb.getIntrinsicWidth();
		int tbv = thumb.getIntrinsicHeight();
		int barWidth = progressDrawable.getIntrinsicWidth();
		thumb.setBounds((w / 2) - (tbh / 2), p - (tbv / 2) - 12, (w / 2) - (tbh / 2) + tbh, p - (tbv / 2) + tbv - 12);
		// The bar's top sits at p, so it only covers the part below the thumb.
		progressDrawable.setBounds((w / 2) - (barWidth / 2), p - (tbv / 2) + (tbv / 2), (w / 2) - (barWidth / 2) + barWidth, h);
	}
	
	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	private void setProgressInternal(int p, boolean fromUser) {
		// Every caller passes through here, so out-of-range values from keys, touch or setProgress
		// are clamped, e.g. 103 becomes 100 when max is 100.
		progress = Math.min(max, Math.max(0, p));
		if (progressListener != null) {
			progressListener.onProgressChange(progress, fromUser);
		}
		// postInvalidate rather than invalidate, so setProgress may be called off the UI thread.
		postInvalidate();
	}
	
	// Maps the touch's y position to progress; the top edge is max, the bottom edge is 0
	private void handleTouch(MotionEvent e) {
		float y = Math.min(getHeight() - getPaddingBottom(), Math.max(getPaddingTop(), e.getY()));
		float h = y - getPaddingTop();
		// Height 220, padding 10 each and y 60 give h 50 over a 200 px content height, so p = 100
		// - 0.25*100 = 75.
		int p = (int) (max - (h / (getHeight() - (getPaddingBottom() + getPaddingTop()))) * max);
		
		if (p != progress) {
			setProgressInternal(p, true);
		} else {
			// Still redraws so the pressed state set in onTouchEvent reaches the thumb through
			// updateDrawableBounds.
			invalidate();
		}
	}
	
	public int getMax() {
		return max;
	}
	
	public int getProgress() {
		return progress;
	}
		
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Bounds from updateDrawableBounds are in content coordinates, so the canvas is shifted by
		// the padding first.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		updateDrawableBounds();
		if (progressDrawable != null) {
			progressDrawable.draw(canvas);
		}
		if (thumb != null) {
			thumb.draw(canvas);
		}
		canvas.restore();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isEnabled()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				if (progress < getMax()) {
					// The step may pass max; the clamp in setProgressInternal stops it there.
					setProgressInternal(progress + keyProgressIncrement, true);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (progress > 0) {
					setProgressInternal(progress - keyProgressIncrement, true);
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	@Override
	public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = thumb;
	    int dw = 0;
	    int dh = 0;
	    if (d != null) {
	        dw = d.getIntrinsicWidth();
	        dh = d.getIntrinsicHeight();
	    }
		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();
		// Preferred size is the thumb plus padding; no child state bits are passed.
		setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				break;
			}
			handleTouch(event);
		}
		// Events are consumed even when disabled.
		return true;
	}
	
	public void setKeyProgressIncrement(int i) {
		// Clamped against the max in force at this call; a later setMax does not re-clamp it.
		keyProgressIncrement = Math.min(max, Math.max(1, i));
	}
	
	public void setMax(int i) {
		// A floor of 1 keeps the divisions by max in updateDrawableBounds and handleTouch away
		// from zero.
		max = Math.max(1, i);
		postInvalidate();
	}
	
	public void setOnProgressListener(OnProgressChangeListener l) {
		progressListener = l;
	}
	
	public void setProgress(int i) {
		setProgressInternal(i, false);
	}
	
	public void setProgressDrawable(Drawable d) {
		this.progressDrawable = d;
		postInvalidate();
	}
	
	public void setThumb(Drawable d) {
		this.thumb = d;
		postInvalidate();
	}
	
	public interface OnProgressChangeListener {
		public void onProgressChange(int progress, boolean fromUser);
	}
}
