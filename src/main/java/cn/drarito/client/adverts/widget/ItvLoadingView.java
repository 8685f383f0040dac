/*
 * Builds a loading spinner from two asset images stacked in a FrameLayout, with centred bold text
 * on top. Each image turns counter-clockwise without end: the inner one takes 1s per turn and the
 * outer one 2.3s. Both animations start together when the view is attached or made visible, and
 * stop when it is detached or hidden. Whether the inner image has an animation is the only flag
 * for this. setProgress shows a percentage for 0–99 and hides the view otherwise.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class ItvLoadingView extends FrameLayout {

    private Context context;
    private ImageView innerImage;
    private Animation innerAnimation;
    private ImageView outerImage;
    private Animation outerAnimation;

    private TextView progressText;
    /**
     * 8 is passed to TextView.setTextSize(float), which reads it as sp.
     */
    private int defaultSize = 8;
    private String defaultText = "LOADING";
    private float textSize;
    /**
     * Both constructors set this to defaultText again.
     */
    private CharSequence text = "LOADING";

    public ItvLoadingView(Context context) {
        super(context);
        this.context = context;
        text = defaultText;
        textSize = defaultSize;
        initViews();
    }

    public ItvLoadingView(Context context, AttributeSet attrs) {
        // Passes a default style of 0 to the three-argument constructor.
        this(context, attrs, 0);
    }

    public ItvLoadingView(Context context, AttributeSet attrs, int defStyle) {
        // Builds the same child views as the one-argument constructor.
        super(context, attrs, defStyle);
        this.context = context;
        text = defaultText;
        textSize = defaultSize;
        initViews();
    }

    @SuppressWarnings("unused")
    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        Bitmap innerBitmap = null;
        Bitmap outBitmap = null;

        try {

            // try-with-resources closes each stream. If the first open throws, the second image is
            // not loaded either. A null from decodeStream is covered by the null checks below.
            try (InputStream in = context.getAssets().open("loading_1.png")) {
                innerBitmap = BitmapFactory.decodeStream(in);
            }

            try (InputStream in = context.getAssets().open("loading_2.png")) {
                outBitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Turns through -360 degrees around a pivot at half of the parent's width and height.
        // Because the images fill the parent, this is their centre.
        innerAnimation = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_PARENT, 0.5f,
                RotateAnimation.RELATIVE_TO_PARENT, 0.5f);
        innerAnimation.setDuration(1000);
        // Infinite repeats with a linear interpolator give an even spin with no easing at each
        // turn.
        innerAnimation.setRepeatCount(Animation.INFINITE);
        innerAnimation.setInterpolator(new LinearInterpolator());

        innerImage = new ImageView(context);
        innerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (innerBitmap != null)
            innerImage.setImageBitmap(innerBitmap);

        progressText = new TextView(context);
        progressText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(Typeface.DEFAULT_BOLD);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextSize(textSize);
        progressText.setText(text);

        outerAnimation = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_PARENT, 0.5f,
                RotateAnimation.RELATIVE_TO_PARENT, 0.5f);
        // At 2300ms the outer ring turns once for about 2.3 turns of the inner one.
        outerAnimation.setDuration(2300);
        outerAnimation.setRepeatCount(Animation.INFINITE);
        outerAnimation.setInterpolator(new LinearInterpolator());

        outerImage = new ImageView(context);
        outerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (outBitmap != null)
            outerImage.setImageBitmap(outBitmap);

        // The add order sets the stacking: the outer image at the bottom, then the inner image,
        // then the text on top.
        addView(outerImage);
        addView(innerImage);
        addView(progressText);
    }

    private void startAnimations() {
        // The inner image's animation stands for both, so they start and stop together and
        // repeated calls do nothing.
        if (innerImage != null && innerImage.getAnimation() == null) {
            outerImage.startAnimation(outerAnimation);
            innerImage.startAnimation(innerAnimation);
        }
    }

    private void stopAnimations() {
        // Uses the same guard as startAnimations, so stopping an already stopped spinner does
        // nothing.
        if (innerImage != null && innerImage.getAnimation() != null) {
            outerImage.clearAnimation();
            innerImage.clearAnimation();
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
        // This is called for changes to this view or an ancestor; the visibility given is that of
        // changedView.
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

    public void setProgress(int progress) {
        // For example, 42 shows "42%" and makes the view visible, while 100 or -1 hides it with
        // GONE.
        if (0 <= progress && progress < 100) {
            progressText.setText(progress + "%");
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The superclass runs first. The null checks in the helpers let this run before initViews
        // has built the images.
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

}
