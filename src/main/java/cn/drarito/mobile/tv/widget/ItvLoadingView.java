/*
 * Draws a loading indicator made of two stacked images that rotate counterclockwise at different
 * speeds beneath a centred text label. initViews builds both animations and the three full-size
 * children once, from every constructor. The label starts as "LOADING", and setProgress replaces
 * it with a percentage. The attach, detach and visibility callbacks and the setVisibility override
 * all lead to startAnimations or stopAnimations, whose guards make repeated calls harmless.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class ItvLoadingView extends FrameLayout {

    private Animation innerAnimation;
    private ImageView innerImage;
    private Animation outerAnimation;
    private ImageView outerImage;
    private TextView textLabel;

    public ItvLoadingView(Context context) {
        super(context, null);
        initViews();
    }

    public ItvLoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public ItvLoadingView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews();
    }

    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        // RELATIVE_TO_PARENT 0.5/0.5 pivots on the centre of this view.
        outerAnimation = new RotateAnimation(0.0f, -360.0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        // The outer ring turns once per 1000 ms and the inner one below once per 2300 ms, so the
        // two rotate at different rates.
        outerAnimation.setDuration(1000);
        outerAnimation.setRepeatCount(Animation.INFINITE);
        outerAnimation.setInterpolator(new LinearInterpolator());
        outerImage = new ImageView(getContext());
        // Each child fills and centres in this view.
        outerImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        outerImage.setImageResource(R.drawable.loading_1);
        textLabel = new TextView(getContext());
        textLabel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textLabel.setTextColor(Color.WHITE);
        textLabel.setTypeface(Typeface.DEFAULT_BOLD);
        textLabel.setGravity(Gravity.CENTER);
        // px2dip turns 15 into a small number that setTextSize reads as sp; on a density 2.0
        // screen that is (int)(15 / 2 + 0.5) = 8.
        textLabel.setTextSize(px2dip(getContext(), 15F));
        textLabel.setText("LOADING");
        innerAnimation = new RotateAnimation(0.0f, -360.0f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        innerAnimation.setDuration(2300);
        innerAnimation.setRepeatCount(Animation.INFINITE);
        innerAnimation.setInterpolator(new LinearInterpolator());
        innerImage = new ImageView(getContext());
        innerImage.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        innerImage.setImageResource(R.drawable.loading_2);
        // The order of adding sets the drawing order: the inner image at the bottom, the outer
        // image over it, and the text on top.
        addView(innerImage);
        addView(outerImage);
        addView(textLabel);
    }

    private void startAnimations() {
        // Only the outer image is checked. Both images are started and cleared together, so its
        // animation stands for both, and a second call does not restart them.
        if (outerImage != null && outerImage.getAnimation() == null) {
            innerImage.startAnimation(innerAnimation);
            outerImage.startAnimation(outerAnimation);
        }
    }

    private void stopAnimations() {
        if (outerImage != null && outerImage.getAnimation() != null) {
            innerImage.clearAnimation();
            outerImage.clearAnimation();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimations();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }


    /**
     * Divides by display density and rounds half up. On a 240 dpi screen 5 is taken off first, so
     * 15 at density 1.5 gives (int)(10 / 1.5 + 0.5) = 7.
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


    /**
     * Values 0 to 99 show as "NN%" and make the view visible, which starts the animations.
     * Anything else, including 100 and negatives, hides the view with GONE, which stops them.
     */
    public void setProgress(int pp) {
        if (pp >= 0 && pp < 100) {
            textLabel.setText(pp + "%");
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The super call runs first so the new visibility is in place before the animations are
        // started or cleared.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }
}
