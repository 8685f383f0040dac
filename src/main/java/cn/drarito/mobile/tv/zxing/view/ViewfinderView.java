/*
 * Draws the scanning overlay above the camera preview. It darkens everything outside the framing
 * rectangle from CameraManager, then inside the frame shows either a captured result bitmap or a
 * border, a pulsing horizontal laser line and dots for candidate points. Callers add points with
 * addPossibleResultPoint and switch modes with drawResultBitmap and drawViewfinder. Each onDraw
 * pass uses up the gathered point set and keeps it to draw faded on the next pass, and while no
 * result is shown it schedules its own next repaint.
 */
package cn.drarito.mobile.tv.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;

import java.util.Collection;
import java.util.HashSet;

import camera.CameraManager;

import com.google.zxing.ResultPoint;

/**
 * 自定义取景器
 */
public final class ViewfinderView extends View {
	/**
	 * The laser takes one alpha step per draw, so it fades in and out over eight frames, about 800
	 * ms at the 100 ms delay.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 100L;
	private static final int OPAQUE = 0xFF;

	private final Paint paint;
	private final int resultColor;
	private final int maskColor;
	private Bitmap resultBitmap;
	private final int laserColor;
	private final int frameColor;
	private final int resultPointColor;
	private int scannerAlphaIndex;
	private Collection<ResultPoint> possibleResultPoints;
	private Collection<ResultPoint> lastPossibleResultPoints;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		maskColor = ContextCompat.getColor(context, R.color.viewfinder_mask);
		resultColor = ContextCompat.getColor(context, R.color.result_view);
		frameColor = ContextCompat.getColor(context, R.color.viewfinder_frame);
		laserColor = ContextCompat.getColor(context, R.color.viewfinder_laser);
		resultPointColor = ContextCompat.getColor(context, R.color.possible_result_points);
		scannerAlphaIndex = 0;
		// Holds points gathered between draws; onDraw draws them and then swaps in a fresh set.
		possibleResultPoints = new HashSet<>(5);
	}

	public void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// With no framing rect nothing is drawn and no repaint is scheduled, so the animation
		// stops until something else invalidates the view.
		Rect frame = CameraManager.get().getFramingRect();
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// The four rects cover the areas above, left, right and below the frame; the +1 offsets
		// make the right and bottom edges inclusive, so the frame pixels stay uncovered.
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (resultBitmap != null) {
			// setColor also set the alpha from the result colour, so full opacity is restored
			// before the bitmap is drawn.
			paint.setAlpha(OPAQUE);
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
		} else {
			paint.setColor(frameColor);
			canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
			canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
			canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
			canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1,
					paint);
			paint.setColor(laserColor);
			paint.setAlpha(SCANNER_ALPHA[scannerAlphaIndex]);
			// The index wraps by the table length, so after index 7 it goes back to 0.
			scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
			// For example, top 100 and height 300 give middle 250, so the laser covers rows 249 to
			// 251.
			int middle = frame.height() / 2 + frame.top;
			canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);


			// Both sets are read before the fields are reassigned, so points added during this
			// draw land in the new set.
			Collection<ResultPoint> currentPossible = possibleResultPoints;
			Collection<ResultPoint> currentLast = lastPossibleResultPoints;
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new HashSet<>(5);
				lastPossibleResultPoints = currentPossible;
				paint.setAlpha(OPAQUE);
				paint.setColor(resultPointColor);
				for (ResultPoint point : currentPossible) {
					// Point coordinates are offsets from the frame's top-left corner.
					canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f,
							paint);
				}
			}
			// The previous batch is drawn smaller and at half alpha as a one-frame trail; it is
			// dropped once a draw finds no new points.
			if (currentLast != null) {
				paint.setAlpha(OPAQUE / 2);
				paint.setColor(resultPointColor);
				for (ResultPoint point : currentLast) {
					canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f,
							paint);
				}
			}

			// Request another update at the animation interval, but only
			// repaint the framing rect,
			// not the entire viewfinder mask.
			postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
		}
	}

}
