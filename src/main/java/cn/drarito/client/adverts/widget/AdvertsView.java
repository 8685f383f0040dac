/*
 * Shows adverts in a ViewFlipper. Each child is a FrameLayout, and the first view inside it is an
 * AdvertContainer; AdvertsLoader fills these. The tag chooses the channel and whether loading
 * starts at once or waits for setCtId. switchReport, onPause and onResume send start and stop logs
 * for the child at reportIndex. Center or enter key-ups and touch-downs open the current advert's
 * link in a browser and log a click.
 */
package cn.drarito.client.adverts.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import cn.drarito.client.adverts.manager.LogActionEnum;

import advert.Advert;

import advert.AdvertsManager;

import app.advert.AdvertContainer;

import cn.drarito.mobile.tv.utils.StringUtils;

import adverts.AdvertsLoader;

/**
 * itv 广告控件 ViewFlipper 下 ViewGroup 下 AdvertContainer
 */
public class AdvertsView extends ViewFlipper {
    /**
     * A null listener means onReceiveAd does nothing.
     */
    public AdReceiveListener adReceiveListener;
    private AdvertsLoader adLoader; // 广告数据加载辅助类
    /**
     * Stays -1 until the first switchReport. Since getChildAt returns null for -1, onPause and
     * onResume log nothing before then.
     */
    private int reportIndex; // 记录广告正在播放的位置索引
    private String channelId;
    private String ctId;
    private Drawable defaultBackground;
    /**
     * Holds channelId while the view is paused, so that onResume can restore it.
     */
    private String pausedChannelId;

    public AdvertsView(Context context) {
        super(context);
        adLoader = new AdvertsLoader();
        reportIndex = -1;
        initView();
    }

    public AdvertsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adLoader = new AdvertsLoader();
        reportIndex = -1;
        initView();
    }

    public AdvertsView(Context context, String tagForThisAdvert, int background) {
        super(context);
        adLoader = new AdvertsLoader();
        reportIndex = -1;
        setTag(tagForThisAdvert);
        setBackgroundResource(background);
        initView();
    }

    public AdvertsView(Context context, String tagForThisAdvert, int background, boolean isWait) {
        super(context);
        adLoader = new AdvertsLoader();
        reportIndex = -1;
        setTag(tagForThisAdvert);
        setBackgroundResource(background);
        reload(isWait);
    }

    /**
     * A tag such as "CHANNEL_5" gives channelId "5" and loads nothing yet; loading waits for
     * setCtId's batchLoad. Any other tag, including none, becomes channelId and is loaded at once.
     */
    private void initView() {

        setupViews();
        String adTag = getTag() == null ? null : getTag().toString();
        if (!StringUtils.isEmpty(adTag) && adTag.startsWith("CHANNEL_")) {
            channelId = adTag.replace("CHANNEL_", "");
        } else {
            channelId = (getTag() == null ? null : adTag);
            adLoader.load(this, channelId); // 加载广告数据
        }
    }

    private void setupViews() {

        // There is one container, so getNextIndex and getPreviousIndex both return 0. For example,
        // the next index is 0+1=1, which is not below the count, so it wraps to 0.
        int childCount = 1; // 广告子容器数量
        int minHeight = 100; // 广告View最小高度

        // Both flags are set together from AdvertsManager, and openAdLink needs both, so this
        // decides whether links can ever be opened.
        if (AdvertsManager.isFocusable()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        } else {
            setFocusable(false);
            setFocusableInTouchMode(false);
        }

        createChild(childCount);
        setMinimumHeight(minHeight);
    }

    /**
     * Used only by the four-argument constructor. It does not read the "CHANNEL_" prefix and
     * leaves channelId unset. isWait chooses between load and loadWithoutTask.
     */
    private void reload(boolean isWait) {
        setupViews();
        String tag = getTag() == null ? null : getTag().toString();
        if (isWait) {
            adLoader.load(this, tag); // 加载广告数据
        } else {
            adLoader.loadWithoutTask(this, tag); // 加载广告数据
        }
    }

    private void reportLog(ViewGroup child, LogActionEnum log) {

        // A missing or empty container is not logged.
        if (child == null || child.getChildCount() <= 0)
            return;
        // The first child must be an AdvertContainer or the cast fails. Its advert may be null,
        // for example an AdTextView after release, and is passed to log as it is.
        AdvertContainer view = (AdvertContainer) child.getChildAt(0);
        Advert advert = view.getAdverts();
        AdvertsManager.getInstance().log(getContext(), advert, log);

    }

    // 打开广告链接
    private boolean openAdLink() {

        boolean focusable = isFocusable() && isFocusableInTouchMode(); // 控件是否可获取焦点
        if (!focusable) {
            return false;
        }
        // 判断当前视图有没有子视图
        String linkUrl = null;
        Advert advert = null;
        if (getCurrentView().getChildCount() > 0) {
            AdvertContainer view = (AdvertContainer) getCurrentView().getChildAt(0);
            advert = view != null ? view.getAdverts() : null;
            linkUrl = advert != null ? advert.getLinkUrl() : null;
        }
        // Returning false lets onKeyUp fall back to the default key handling.
        if (advert == null || StringUtils.isEmpty(linkUrl))
            return false;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            // The intent names one browser activity. If that activity is missing, startActivity
            // throws, the catch returns false, and no click is logged.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            getContext().startActivity(intent);

            // A click is logged only after the activity has started.
            AdvertsManager.getInstance().log(getContext(), advert, LogActionEnum.click);
            return true;
        } catch (Exception ex) {
        }
        return false;

    }

    /**
     * 根据当前广告是否有图片决定是否显示默认背景
     */
    public void changeIsShowDefultBackground() {
        // Saves the latest non-null background. After it is cleared to null, getBackground stays
        // null, so the saved drawable is not overwritten and can be put back later.
        if (getBackground() != null) {
            defaultBackground = getBackground();
        }
        ViewGroup currentView = getCurrentView();
        if (currentView != null && currentView.getChildCount() > 0) {
            Advert advert = ((AdvertContainer) currentView.getChildAt(0)).getAdverts();
            if (advert != null && advert.getImage() != null) {
                setBackgroundDrawable(null);
            } else {
                setBackgroundDrawable(defaultBackground);
            }
        } else {
            setBackgroundDrawable(defaultBackground);
        }
    }

    /**
     * Each call appends count more containers and keeps the existing ones.
     */
    public void createChild(int count) {

        for (int i = 0; i < count; i++) {
            ViewGroup vg = new FrameLayout(getContext());
            // LayoutParams resolves to FrameLayout's, because ViewFlipper extends FrameLayout;
            // this is why gravity can be set.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            vg.setLayoutParams(params);
            vg.setBackgroundColor(Color.TRANSPARENT);
            addView(vg);
        }

    }

    @Override
    public ViewGroup getChildAt(int index) {
        // An out-of-range index returns null instead of throwing. reportIndex -1 depends on this.
        if (index < 0 || index >= getChildCount()) {
            return null;
        }

        return (ViewGroup) super.getChildAt(index);
    }

    @Override
    public ViewGroup getCurrentView() {
        return (ViewGroup) super.getCurrentView();
    }

    public int getCurrentIndex() {

        ViewGroup currentView = getCurrentView();
        if (currentView == null) {
            return -1;
        }

        // Matches by identity. The result is -1 when the current view is not among the children.
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            if (child == currentView) {
                return i;
            }

        }

        return -1;
    }

    public int getNextIndex() {

        // With no current view, -1+1 gives 0.
        int index = getCurrentIndex() + 1;
        return index >= getChildCount() ? 0 : index;

    }

    public int getPreviousIndex() {

        int index = getCurrentIndex() - 1;
        // Wraps to the last child. With three children and current 0, -1 becomes 2; with no
        // current view, -2 also becomes the last index.
        return index < 0 ? getChildCount() - 1 : index;

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only center and enter keys try the link; every other key goes straight to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handled = openAdLink();
        if (handled) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onPause() {
        // The child is hidden and logged only while it is visible, so repeated pauses send a
        // single stop.
        ViewGroup view = getChildAt(reportIndex);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
            reportLog(view, LogActionEnum.stop);
        }
        // Both ids are cleared; channelId is kept aside and restored in onResume.
        ctId = null;
        if (channelId != null) {
            // If channelId is already null, the previously saved id is kept. ctId is not restored
            // later.
            pausedChannelId = channelId;
        }
        channelId = null;
    }

    public void onReceiveAd() {
        if (adReceiveListener != null) {
            adReceiveListener.onAdReceive();
        }
    }

    public void onResume() {
        // The saved id is restored only if none was set in the meantime; pausedChannelId itself is
        // not cleared.
        if (channelId == null) {
            channelId = pausedChannelId;
        }
        ViewGroup view = getChildAt(reportIndex);
        // Start is logged only for a hidden child, which pairs it with the stop sent in onPause.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            reportLog(view, LogActionEnum.start);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch action is consumed. Only ACTION_DOWN tries the link, and its result does not
        // change the return value.
        if (e.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }

        openAdLink();
        return true;
    }

    public void release() {
        if (adLoader != null) {
            adLoader.release(); // 释放广告数据资源
        }
    }

    public void setCtId(String ctId) {
        this.ctId = ctId;
        // Earlier data is released before the batch load. channelId may be null here while the
        // view is paused.
        adLoader.release(); // 释放广告数据资源
        adLoader.batchLoad(this, channelId, ctId);
    }

    public void setOnAdReceiveListener(AdReceiveListener adReceiveListener) {
        this.adReceiveListener = adReceiveListener;
    }

    public void switchReport() {
        // 退出播放
        ViewGroup view = getChildAt(reportIndex);
        // Logs stop for the child that was reported before and start for the one now shown.
        // Calling this twice on the same child logs a stop and a start for it.
        if (view != null) {
            reportLog(view, LogActionEnum.stop);
        }

        view = getCurrentView();
        reportLog(view, LogActionEnum.start); // 进入播放

        // Becomes -1 if the current view is not found among the children.
        reportIndex = getCurrentIndex();
    }

    /**
     * 广告接收回调接口
     */
    public interface AdReceiveListener {
        public void onAdReceive();
    }
}
