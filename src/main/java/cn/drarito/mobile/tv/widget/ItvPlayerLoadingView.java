/*
 * Shows a bold text label followed by a spinning image as a player loading indicator. initViews
 * works out a density factor, sizes the image from it, builds one endlessly repeating rotation and
 * adds the text before the image. Attaching, detaching, visibility changes and setVisibility all
 * lead to startAnimation or stopAnimation. The guards in those methods keep a running animation
 * from being restarted.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;

import app.dialog.DeviceMode;

public class ItvPlayerLoadingView extends LinearLayout {


    private ImageView imageView;
    private Animation spinAnimation;
    private TextView textView;
    /**
     * -1 marks the density factor as not yet computed.
     */
    private float scale = -1;

    public ItvPlayerLoadingView(Context context) {
        super(context, null);
        initViews();
    }

    public ItvPlayerLoadingView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
        initViews();
    }

    public ItvPlayerLoadingView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }


    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        // Field initialisers run before the constructor body, so scale is always still -1 here.
        if (scale == -1) {
            scale = getContext() instanceof Activity ? DeviceMode.getDensity((Activity) getContext())
                    : getContext().getResources().getDisplayMetrics().density;
        }
        // Catches zero, negative and NaN densities, because NaN fails the comparison, and falls
        // back to 1 so the image keeps a positive size.
        if (!(scale > 0)) {
            scale = 1;
        }
        // Rotates 0 to 359 degrees about the image's own centre, one turn per second, repeated
        // forever at constant speed.
        spinAnimation = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
        imageView = new ImageView(getContext());
        // The side is 40 scaled by density, so 80 px square at scale 2.0; the third argument is
        // the layout weight.
        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * scale), (int) (40 * scale), 17.0f));
        imageView.setImageResource(R.drawable.player_loading);
        textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17.0f));
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.player_loading_txt_color));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Plain setTextSize reads the value as sp, so no density factor is applied here.
        textView.setTextSize(15.0F);
        // The 10 px right padding keeps a gap between the text and the image added after it.
        textView.setPadding(0, 0, 10, 0);
        textView.setText(getResources().getString(R.string.player_loading_text));

        // The text is added first, so the label comes before the spinner in the row.
        addView(textView);
        addView(imageView);
    }

    private void startAnimation() {
        if (imageView != null && imageView.getAnimation() == null)
            imageView.startAnimation(spinAnimation);
    }

    private void stopAnimation() {
        if (imageView != null && imageView.getAnimation() != null) {
            imageView.clearAnimation();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }


    /**
     * Divides by display density and rounds half up, after taking 5 off on 240 dpi screens; for
     * example, 30 at density 3.0 gives (int)(10 + 0.5) = 10.
     */
    public int px2dip(Context context, float pxValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            pxValue = pxValue - 5;
        }
        return (int) (pxValue / scale + 0.5f);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
