/*
 * Builds one pair of linear 500 ms slide animations and hands them to an AdvertsView, which uses
 * them as its in and out transitions. The same two animation objects are shared by every view
 * passed to setAnimation.
 */
package adverts;

import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import cn.drarito.client.adverts.widget.AdvertsView;

public class AdvertAnimations {
    private TranslateAnimation inAnimation = null;
    private TranslateAnimation outAnimation = null;

    public AdvertAnimations() {
        // The view slides up from one own height below into place over 500 ms.
        this.inAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        this.inAnimation.setInterpolator(new LinearInterpolator());
        this.inAnimation.setDuration(500L);
        // The exit slides the view from its place upward by one full parent height, so it leaves
        // through the top while the next view enters from below.
        this.outAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
        this.outAnimation.setInterpolator(new LinearInterpolator());
        this.outAnimation.setDuration(500L);
    }

    public void setAnimation(AdvertsView view) {
        view.setInAnimation(this.inAnimation);
        view.setOutAnimation(this.outAnimation);
    }
}
