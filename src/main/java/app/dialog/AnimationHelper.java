/*
 * Keeps one shared instance that slides two views sideways together while fading them. Each fling
 * builds one translation holder and one alpha holder, runs them on both views for 500 ms and
 * starts both at once. Only the first view's animator carries the caller's listener.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class AnimationHelper {

    private static final long ANIMATION_DURATION = 500L;
    private static final AnimationHelper instance = new AnimationHelper();

    private AnimationHelper() {}

    public static AnimationHelper getInstance() {
        return instance;
    }

    /**
     * Both views start width pixels to the right and slide back to their laid-out position while
     * fading from full to half opacity; with width 300 each moves from +300 to 0. When either view
     * is null nothing runs and the listener never fires.
     */
    public void flingLeft(View left, View center, Animator.AnimatorListener animatorListener, int width){
        if (left == null || center == null) {
            return;
        }
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, width, 0);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, .5f);
        ObjectAnimator leftAnimator = ObjectAnimator.ofPropertyValuesHolder(left, translationX, alpha).setDuration(ANIMATION_DURATION);
        leftAnimator.addListener(animatorListener);
        leftAnimator.start();
        ObjectAnimator centerAnimator = ObjectAnimator.ofPropertyValuesHolder(center, translationX, alpha).setDuration(ANIMATION_DURATION);
        centerAnimator.start();
    }

    /**
     * Mirrors flingLeft with views starting width pixels to the left (e.g. -300), and the listener
     * goes on center, the first view here.
     */
    public void flingRight(View center, View right, Animator.AnimatorListener animatorListener, int width){
        if (center == null || right == null){
            return;
        }
        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -width, 0);
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, .5f);
        ObjectAnimator centerAnimator = ObjectAnimator.ofPropertyValuesHolder(center, pvhTranslateX, pvhAlpha).setDuration(ANIMATION_DURATION);
        centerAnimator.addListener(animatorListener);
        centerAnimator.start();
        ObjectAnimator rightAnimator = ObjectAnimator.ofPropertyValuesHolder(right, pvhTranslateX, pvhAlpha).setDuration(ANIMATION_DURATION);
        rightAnimator.start();
    }
}
