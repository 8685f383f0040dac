package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

/**
 * A vertical seek bar made by drawing a horizontal AbsSeekBar rotated by -90 degrees. Sizes,
 * touches and D-pad keys are remapped to match, and progress grows from bottom to top.
 */
public class CVerticalSeekBar extends AbsSeekBar {
	private OnSeekChangeListener listener;
	private Drawable thumb;
	
	private int height,width;

	public CVerticalSeekBar(Context context) {
		this(context, null);
	}

	public CVerticalSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs,
				android.R.attr.seekBarStyle );
	}

	public CVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/**
	 * Stops a scrolling parent from taking over the gesture while the thumb is dragged.
	 */
	private void disallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Positions the thumb drawable along the bar for the given scale.
	 */
	private void layoutThumb(int w, Drawable d, float scale, int offset) {
		// w is the bar's length, which is the view height because of the rotation. For example,
		// with w=200, a thumb 20 wide, no padding and no thumb offset, dw=180, and a scale of 0.5
		// puts the thumb at 90.
		int dw = w - getPaddingLeft() - getPaddingRight();
		
		int thumbWidth = d.getIntrinsicWidth();
		int thumbHeight = d.getIntrinsicHeight();
		dw -= thumbWidth;
		int thumbPos = (int) (scale * (dw + (getThumbOffset() * 2)));

		final int top, bottom;
		// Integer.MIN_VALUE is a sentinel that keeps the thumb's current cross-axis bounds.
		if (offset == Integer.MIN_VALUE) {
			Rect oldBounds = d.getBounds();
			top = oldBounds.top;
			bottom = oldBounds.bottom;
		} else {
			top = offset;
			bottom = offset + thumbHeight;
		}
		/* start - faking rotation of canvas to correct position and size of scrubber for vertical rendering */
		
		 d.setBounds(thumbPos, top, thumbWidth + thumbPos, bottom ); 
		 
		/* end - faking rotation of canvas to correct position and size of scrubber for vertical rendering */
	}

	/**
	 * Sets the thumb position as a decimal value between 0 [bottom] and 1
	 * [top], inclusive, and notifies the listener.
	 * 
	 * @param scale
	 *            between 0 (bottom) and 1 (top)
	 */
	public void updateThumbPosition(float scale, boolean fromUser) {

		if (thumb != null) {
			layoutThumb(getHeight(), thumb, scale, Integer.MIN_VALUE);
			invalidate();
		}

		// Reports the current getProgress(), not the scale passed in.
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	public void startTrackingTouch() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	public void stopTrackingTouch() {
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only key-down is handled, and key-up returns false. Directions are swapped to fit the
		// rotated bar: up becomes right (increase) and down becomes left (decrease). Rebuilt
		// events carry only the action and key code, without repeat count or meta state.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			KeyEvent convertedEvent = null;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
				convertedEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				convertedEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				convertedEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				convertedEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_UP);
				break;
			default:
				convertedEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						event.getKeyCode());
			}
			return convertedEvent.dispatch(this);
		}
		return false;
	}

	@Override
	public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as given, whatever their mode. height is kept for the translation
		// in onDraw.
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(width, height);
	}

	/**
	 * Passes width and height swapped, since the bar is drawn rotated.
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are swapped so the superclass lays the track along the view's height.
		super.onSizeChanged(h, w, oldw, oldh);

	}

	@Override
	public void onDraw(Canvas canvas) {
		// After the rotation the x axis points up. Translating by -height moves the origin to the
		// bottom edge, so the horizontal drawing fills the view from bottom to top.
		canvas.rotate(-90);
		canvas.translate(-height, 0);
		
		super.onDraw(canvas);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			startTrackingTouch();
			setProgressFromTouch(event);
			break;

		case MotionEvent.ACTION_MOVE:
			setProgressFromTouch(event);
			disallowParentIntercept();
			break;

		case MotionEvent.ACTION_UP:
			setProgressFromTouch(event);
			stopTrackingTouch();
			setPressed(false);
			break;

		case MotionEvent.ACTION_CANCEL:
			stopTrackingTouch();
			setPressed(false);
			break;
		}
		// Consumes every event while enabled, so the rest of the gesture keeps arriving.
		return true;
	}

	private void setProgressFromTouch(MotionEvent event) {
		int h = getHeight();

		int availableHeight = h - getPaddingBottom() - getPaddingTop();

		int y = (int) event.getY();
		float scale;
		// y grows downward, so it is inverted. For example, with h=220 and padding of 10 on both
		// sides, y=60 gives (210-60)/200 = 0.75, which is 75 when max is 100. Touches inside the
		// padding clamp to 0 or 1.
		if (y > h - getPaddingBottom()) {
			scale = 0.0f;
		} else if (y < getPaddingTop()) {
			scale = 1.0f;
		} else {
			scale = (float) (h - getPaddingBottom() - y)
					/ (float) availableHeight;
		}
		final int range = getMax();
		float progress = scale * range;
		setProgress((int) progress);
		updateThumbPosition(scale, true);
	}

	/**
	 * Registers a callback to be invoked when the progress level is changed by
	 * the user.
	 * 
	 * @param listener
	 *            the OnSeekChangeListener to use
	 */
	public void setOnSeekBarChangeListener(OnSeekChangeListener listener) {
		// Holds a single listener, and a new call replaces the old one.
		this.listener = listener;
	}

	@Override
	public void setThumb(Drawable thumb) {
		// thumb has no field initializer, so a value stored here while the superclass constructor
		// is still running is kept.
		this.thumb = thumb;
		super.setThumb(thumb);
	}

	public static interface OnSeekChangeListener {
		/**
		 * Notification that the progress level has changed.
		 * 
		 * @param seekBar
		 *            the SeekBar whose progress has changed
		 * @param progress
		 *            the current progress level. This will be in the range
		 *            0..max where max was set by
		 *            {@link ProgressBar#setMax(int)}. (The default value for
		 *            max is 100.)
		 * @param fromUser
		 *            True if the progress change was initiated by the user.
		 */
		void onProgressChanged(CVerticalSeekBar seekBar, int progress,
				boolean fromUser);

		/**
		 * Notification that the user has started a touch gesture. Clients may
		 * want to use this to disable advancing the seekbar.
		 * 
		 * @param seekBar
		 *            The SeekBar in which the touch gesture began
		 */
		void onStartTrackingTouch(CVerticalSeekBar seekBar);

		/**
		 * Notification that the user has finished a touch gesture. Clients may
		 * want to use this to re-enable advancing the seekBar.
		 * 
		 * @param seekBar
		 *            The SeekBar in which the touch gesture began
		 */
		void onStopTrackingTouch(CVerticalSeekBar seekBar);
	}

}
