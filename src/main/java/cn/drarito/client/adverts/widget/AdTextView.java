/*
 * Shows an advert's text as one line that scrolls as a marquee without end. The view reports
 * itself as focused at all times, because a TextView marquee only scrolls while the view is
 * focused or selected. setAdverts stores the advert and sets its text.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import advert.Advert;

import cn.drarito.framework.base.util.DimenUtils;

import app.advert.AdvertContainer;

/**
 * 广告文字控件
 */
public class AdTextView extends TextView implements AdvertContainer {
    private Advert advert; // 广告内容对象

    public AdTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 makes the marquee repeat forever.
        setMarqueeRepeatLimit(-1);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        // 24dp is turned into pixels and passed as COMPLEX_UNIT_PX, so it is not scaled a second
        // time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dp2Px(getContext(), 24));
        setTextColor(0xffe7f6ff);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean isFocused() {
        // Always true, so the marquee keeps scrolling even though the view never holds real focus.
        return true;
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus reaches the superclass, so losing focus never stops the marquee.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public Advert getAdverts() {
        return advert;
    }

    @Override
    public void release() {
        // Only the reference is dropped; the text already set stays visible.
        advert = null;
    }

    @Override
    public void setAdverts(ViewGroup adContainer, Advert advert) {
        this.advert = advert;
        // The advert must be non-null, because getText is called on it directly.
        setText(advert.getText());
    }

}
