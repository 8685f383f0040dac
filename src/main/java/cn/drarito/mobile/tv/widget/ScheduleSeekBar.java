/*
 * A seek bar that draws a single time label ending at the thumb, with the base time given as an
 * "HH:mm:ss" string. setCurrentProgress stores that time and the progress, then requests a redraw.
 * onDraw adds the progress in seconds to the stored time and paints the result over a background
 * drawable. Nothing is drawn until setProgressLabelBackground supplies that drawable, which also
 * enlarges the top padding so the label fits above the track. Progress is limited only by the max,
 * which init sets to 100.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import time.DateFormats;

import java.util.Calendar;
import java.util.Date;

import app.dialog.DeviceMode;

public class ScheduleSeekBar extends SeekBar{
    private static final int LABEL_GAP = 1;
    private int basePaddingTop = 0;
    private int labelHeight = 0;
    private Paint textPaint = null;
    private Drawable progressLabelBackground = null;
    private String currentTime = "00:00:00";
    private final Calendar calendar = Calendar.getInstance();

    public ScheduleSeekBar(Context context) {
        super(context);
        init(context);
    }

    public ScheduleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScheduleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setMax(100);
        basePaddingTop = getPaddingTop();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float tmpScale = context instanceof Activity ? DeviceMode.getDensity((Activity) context)
                : context.getResources().getDisplayMetrics().density;
        // Text size is 13 scaled by density, so 26 px at density 2.0.
        textPaint.setTextSize(tmpScale * 13);
        textPaint.setColor(Color.WHITE);
        // Raises progress by one from whatever the constructor left.
        incrementProgressBy(1);
    }

    /**
     * currentTime must hold two-digit hour, minute and second starting at positions 0, 3 and 6,
     * because every draw parses it.
     */
    public void setCurrentProgress(int progress,String currentTime) {
        this.currentTime = currentTime;
        setProgress(progress);
        // Redraws so the label text follows a new currentTime even when progress is unchanged.
        invalidate();
    }

    public void setLableHeight(){
        labelHeight = 0;
        if (progressLabelBackground != null) {
            labelHeight = progressLabelBackground.getIntrinsicHeight();
        }
        // Top padding grows by the background's height; a base of 4 plus a 30 px background gives
        // 34.
        setPadding(getPaddingLeft(), basePaddingTop + labelHeight, getPaddingRight(), getPaddingBottom());
    }

    private void drawProgressLabel(Canvas canvas) {
        drawLabel(canvas, textPaint, progressLabelBackground, formatTimeAt(getProgress()), getProgress());
    }

    private void drawLabel(Canvas canvas, Paint paint, Drawable background, String text, int progress) {
        if (null != background) {
            float progressPercentage = 0;
            if (getMax() > 0) {
                // Progress 25 of 100 gives 0.25; with max 0 the fraction stays 0 and the label
                // sits at the left.
                progressPercentage = (float) progress / getMax();
            }
            positionLabel(getWidth(), background, progressPercentage, 0);
            background.draw(canvas);

            float fH;
            // top is negative and bottom positive, so subtracting half their sum centres the text
            // vertically, and the extra 5 px lifts it slightly.
            fH = paint.getFontMetrics().top + paint.getFontMetrics().bottom;
            canvas.drawText(text,
                    (background.getBounds().left + background.getIntrinsicWidth() / 2),
                    (background.getBounds().top + background.getIntrinsicHeight() / 2) - fH / 2 - 5, paint);
        }
    }

    private String formatTimeAt(int position) {
        String time = null;
        // "08:00:00" with progress 90 formats as "08:01:30", and a sum past midnight wraps to the
        // next day's time.
        calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(currentTime.subSequence(0,2).toString()));
        calendar.set(Calendar.MINUTE,Integer.valueOf(currentTime.subSequence(3,5).toString()));
        calendar.set(Calendar.SECOND,Integer.valueOf(currentTime.subSequence(6,8).toString()));
        calendar.add(Calendar.SECOND,position);
        Date date = calendar.getTime();
        time = DateFormats.HH_mm_ss().format(date);
        return time;
    }

    private void positionLabel(int width, Drawable background, float scale, int offset) {
        if (background == null) {
            return;
        }
        final int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        int w = background.getIntrinsicWidth();
        int h = background.getIntrinsicHeight();
        // A 400 px width with 20 px side padding leaves 360, so at 0.25 the thumb is 90 plus the
        // thumb offset.
        int thumbPos = ((int) (scale * availableWidth + getThumbOffset()));
        int top, bottom;

        // drawLabel always passes 0, so the stored-bounds branch is not taken and labels start at
        // the top of the translated canvas.
        if (offset == Integer.MIN_VALUE) {
            final Rect oldBounds = background.getBounds();
            top = oldBounds.top;
            bottom = oldBounds.bottom;
        } else {
            top = offset;
            bottom = top + h;
        }


        if (background == progressLabelBackground) {
            // The label's right edge sits on the thumb, so the label extends to the left of it.
            background.setBounds(thumbPos - w, top, thumbPos, bottom);
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The origin lands at the original top padding, inside the band that setLableHeight
        // reserved above the track.
        canvas.translate(getPaddingLeft() - getThumbOffset(),
                getPaddingTop() - labelHeight);
        drawProgressLabel(canvas);
        canvas.restore();
    }

    public void setProgressLabelBackground(Drawable d){
        progressLabelBackground=d;
        setLableHeight();
    }
}
