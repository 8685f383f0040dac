/*
 * A seek bar for live playback whose progress can never pass the secondary progress, which marks
 * how far the stream is available. Callers set the available position together with a base clock
 * time through setAvailableProgress and move the thumb with setCurrentProgress. That method and
 * user drags through onProgressChanged both cap progress at the available position. onDraw paints
 * a time label at the available position, and a second label at the thumb when the thumb lags by
 * more than channelDelay; each label shows the base time plus the position in seconds. Labels
 * appear only once their backgrounds are set, and setting a background enlarges the top padding to
 * make room.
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
import android.util.DisplayMetrics;
import android.widget.SeekBar;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import time.DateFormats;

import java.util.Calendar;
import java.util.Date;

import app.dialog.DeviceMode;

public class LiveSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private static final int LABEL_GAP = 1;
    private int basePaddingTop = 0;
    private int labelHeight = 0;
    private Paint textPaint = null;
    private Paint secondaryTextPaint = null;
    private Drawable progressLabelBackground = null;
    private Drawable secondaryLabelBackground = null;
    private String currentTime = "00:00:00";
    private final Calendar calendar = Calendar.getInstance();
    private SeekBar.OnSeekBarChangeListener progressListener;
    /**
     * Read from configuration with 120 as the default. When secondary progress minus progress is
     * greater than this, the thumb's own label is drawn.
     */
    private final int channelDelay = ItvContext.getParmInt("cn.drarito.api.config.parm.CHANNELDELAY", 120);

    public LiveSeekBar(Context context) {
        super(context);
        init(context);
    }

    public LiveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveSeekBar(Context context, AttributeSet attrs, int defStyle) {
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
        // Both fields hold the same Paint object, so a change made through either applies to both
        // labels.
        secondaryTextPaint = textPaint;
        secondaryTextPaint.setColor(Color.WHITE);
        // Raises progress and secondary progress by one from the values the constructor left.
        incrementProgressBy(1);
        incrementSecondaryProgressBy(1);
        // Calls the super method directly, because the override below only stores the caller's
        // listener. The bar itself must receive the events so it can cap progress before passing
        // them on.
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressListener = listener;
    }

    /**
     * currentTime must be "HH:mm:ss" with two-digit fields, because formatTimeAt parses fixed
     * character positions on every draw.
     */
    public void setAvailableProgress(int progress, String currentTime) {
        this.currentTime = currentTime;
        setSecondaryProgress(progress);
    }

    public void setCurrentProgress(int progress) {
        int availableProgress = getSecondaryProgress();
        // With secondary progress 80, a request for 95 lands at 80, and a request for 40 stays at
        // 40.
        if (progress >= availableProgress) {
            setProgress(availableProgress);
        } else {
            setProgress(progress);
        }
    }

    public void setLableHeight() {
        labelHeight = 0;
        if (progressLabelBackground != null) {
            labelHeight = progressLabelBackground.getIntrinsicHeight();
        }
        if (secondaryLabelBackground != null) {
            if (secondaryLabelBackground.getIntrinsicHeight() > labelHeight) {
                labelHeight = secondaryLabelBackground.getIntrinsicHeight();
            }
        }
        // Top padding becomes the base padding plus the taller label background; a base of 4 with
        // backgrounds 30 and 36 high gives 40.
        setPadding(getPaddingLeft(), basePaddingTop + labelHeight, getPaddingRight(), getPaddingBottom());
    }

    private void drawProgressLabel(Canvas canvas) {
        drawLabel(canvas, textPaint, progressLabelBackground, formatTimeAt(getProgress()), getProgress());
    }

    private void drawLabel(Canvas canvas, Paint paint, Drawable background, String text, int progress) {
        if (null != background) {
            float progressPercentage;
            if (getMax() > 0) {
                // This is the fraction of the track; 50 of 100 gives 0.5.
                progressPercentage = (float) progress / getMax();
            } else {
                progressPercentage = 0;
            }
            positionLabel(getWidth(), background, progressPercentage, 0);
            background.draw(canvas);
            float fH;
            // top is negative and bottom positive, so subtracting half their sum centres the text
            // vertically, and the extra 5 px lifts it slightly. For top -12 and bottom 3, fH is -9
            // and the baseline sits at centre + 4.5 - 5.
            fH = paint.getFontMetrics().top + paint.getFontMetrics().bottom;
            canvas.drawText(text,
                    (background.getBounds().left + background.getIntrinsicWidth() / 2),
                    (background.getBounds().top + background.getIntrinsicHeight() / 2) - fH / 2 - 5, paint);
        }
    }

    private String formatTimeAt(int position) {
        String time = null;
        // Takes characters 0-1, 3-4 and 6-7 as hour, minute and second; a shorter string or
        // non-digits at those positions throw.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(currentTime.subSequence(0, 2).toString()));
        calendar.set(Calendar.MINUTE, Integer.valueOf(currentTime.subSequence(3, 5).toString()));
        calendar.set(Calendar.SECOND, Integer.valueOf(currentTime.subSequence(6, 8).toString()));
        // Adds position as seconds on today's date and formats only the time, so "23:59:30" plus
        // 45 gives "00:00:15".
        calendar.add(Calendar.SECOND, position);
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
        // Gives the horizontal thumb position in the translated canvas. A width of 500 with 20 px
        // side padding leaves 460, so at 0.5 the position is 230 plus the thumb offset.
        int thumbPos = ((int) (scale * availableWidth + getThumbOffset()));
        int top, bottom;

        // Integer.MIN_VALUE would keep the previous vertical bounds. drawLabel always passes 0, so
        // labels start at the top of the translated canvas.
        if (offset == Integer.MIN_VALUE) {
            final Rect oldBounds = background.getBounds();
            top = oldBounds.top;
            bottom = oldBounds.bottom;
        } else {
            top = offset;
            bottom = top + h;
        }


        // The thumb label ends at the thumb and the available-position label begins at its own
        // position, so they extend to opposite sides.
        if (background == progressLabelBackground) {
            background.setBounds(thumbPos - w, top, thumbPos, bottom);
        } else if (background == secondaryLabelBackground) {
            background.setBounds(thumbPos, top, thumbPos + w, bottom);
        }
    }

    public void drawSecondaryProgressLabel(Canvas canvas) {
        this.drawLabel(canvas, secondaryTextPaint, secondaryLabelBackground, formatTimeAt(this.getSecondaryProgress()), this.getSecondaryProgress());
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Shifting by paddingTop - labelHeight puts the canvas origin at the original top padding,
        // inside the band that setLableHeight reserved above the track.
        canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop() - labelHeight);
        drawSecondaryProgressLabel(canvas);
        int curProgress = this.getProgress();
        int secProgress = this.getSecondaryProgress();
        // With the default of 120, the thumb label shows only when the thumb is more than 120
        // progress units behind the available position.
        if (secProgress - curProgress > channelDelay) {
            drawProgressLabel(canvas);
        }
        canvas.restore();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final int current = getSecondaryProgress();
        // A drag beyond the available position is snapped back and not forwarded; values within
        // the limit reach the caller's listener.
        if (progress > current) {
            setProgress(current);
        } else if (progressListener != null) {
            progressListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (progressListener != null) {
            progressListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (progressListener != null) {
            progressListener.onStopTrackingTouch(seekBar);
        }
    }

    public int px2dip(Context context, float pxValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            // Uses the same divide-and-round as elsewhere, but subtracts 25 on 240 dpi screens; 55
            // at density 1.5 gives (int)(30 / 1.5 + 0.5) = 20.
            pxValue = pxValue - 25;
        }
        return (int) (pxValue / scale + 0.5f);
    }

    public void setProgressLabelBackground(Drawable d) {
        progressLabelBackground = d;
        setLableHeight();
    }

    public void setSecondaryProgressLabelBackground(Drawable d) {
        secondaryLabelBackground = d;
        setLableHeight();
    }

}
