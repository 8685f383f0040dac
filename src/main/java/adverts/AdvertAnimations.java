package adverts;

import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import cn.drarito.client.adverts.widget.AdvertsView;

public class AdvertAnimations {
    private TranslateAnimation inAnimation = null;
    private TranslateAnimation outAnimation = null;

    public AdvertAnimations() {
        // Type 1 is relative to the view itself and type 2 relative to the parent. The view slides
        // up from one own height below into place over 500 ms.
        this.inAnimation = new TranslateAnimation(2, 0.0f, 2, 0.0f, 1, 1.0f, 2, 0.0f);
        this.inAnimation.setInterpolator(new LinearInterpolator());
        this.inAnimation.setDuration(500L);
        // The view slides from its place up by the parent's full height.
        this.outAnimation = new TranslateAnimation(2, 0.0f, 2, 0.0f, 1, 0.0f, 2, -1.0f);
        this.outAnimation.setInterpolator(new LinearInterpolator());
        this.outAnimation.setDuration(500L);
    }

    public void setAnimation(AdvertsView view) {
        view.setInAnimation(this.inAnimation);
        view.setOutAnimation(this.outAnimation);
    }
}
