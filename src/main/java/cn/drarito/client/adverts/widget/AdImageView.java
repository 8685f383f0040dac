/*
 * Shows an advert's bitmap in a full-size, transparent image view that the advert flipper fills
 * through the AdvertContainer methods. setAdverts stores the advert and shows its image when there
 * is one. release takes the bitmap out of the view before recycling it.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import advert.Advert;

import advert.AdvertsManager;

import app.advert.AdvertContainer;

/**
 * 广告图片控件
 */
public class AdImageView extends ImageView implements AdvertContainer {
    private Advert advert; // 广告内容对象

    public AdImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
        // The scale type is read here and again in setAdverts, so a value changed in
        // AdvertsManager between construction and binding is still applied.
        setScaleType(AdvertsManager.scaleType);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public Advert getAdverts() {
        return advert;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is dropped, so that frame is drawn without the image
        // instead of failing.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            // 绘制异常时忽略
        }
    }

    @Override
    public void release() {
        // The view gives up its reference before the recycle below, so it is not left holding a
        // freed bitmap; the advert field itself is kept.
        setImageBitmap(null);
        if (advert != null && advert.getImage() != null && !advert.getImage().isRecycled()) {
            advert.getImage().recycle();
        }
    }

    @Override
    public void setAdverts(ViewGroup adContainer, Advert advert) {
        this.advert = advert;
        // With no image the advert is still stored, but whatever bitmap was shown before stays on
        // screen.
        if (advert.getImage() == null)
            return;
        setScaleType(AdvertsManager.scaleType);
        setImageBitmap(this.advert.getImage());
    }

}
