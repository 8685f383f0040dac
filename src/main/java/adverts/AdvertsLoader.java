package adverts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import advert.Advert;
import advert.AdvertsListener;
import advert.AdvertsManager;

import app.advert.AdvertContainer;

import cn.drarito.client.adverts.widget.AdImageView;
import cn.drarito.client.adverts.widget.AdTextView;
import cn.drarito.client.adverts.widget.AdvertsView;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the adverts of one space and fills an AdvertsView with them. A manager refresh triggers
 * reload().
 */
public class AdvertsLoader {
    private List<AdImageView> adImages = new ArrayList();
    private List<Advert> adverts = new ArrayList();
    private AdvertsView advertsView = null;
    private String spaceId = null;
    private String extraParam = null;
    private boolean isBatch = false;
    private AdvertsManager.OnRefreshListener refreshListener = new AdvertsManager.OnRefreshListener() {
        @Override
        public void onRefreshAdverts() {
            // reload() repeats the last load with the stored extraParam and the same batch mode.
            AdvertsLoader.this.reload();
        }
    };

    private void showAdverts() {
        fillAdverts(false);
    }

    /**
     * Zero adverts returns before switchReport. One advert always goes into the first child.
     */
    private void fillAdverts(boolean isPreload) {
        int count = this.adverts.size();
        if (count == 1) {
            Advert advert = this.adverts.get(0);
            this.advertsView.changeIsShowDefultBackground();
            ViewGroup view_group = (ViewGroup) this.advertsView.getChildAt(0);
            addAdvertView(view_group, advert, isPreload);
        } else if (count <= 1) {
            return;
        } else {
            if (isPreload) {
                // Every advert with an image URL is put into child 0. addAdvertView clears the
                // group each time, so the last such advert is the one left in it.
                for (Advert advert2 : this.adverts) {
                    if (!StringUtils.isEmpty(advert2.getImageUrl())) {
                        ViewGroup view_group2 = (ViewGroup) this.advertsView.getChildAt(0);
                        addAdvertView(view_group2, advert2, isPreload);
                    }
                }
            } else {
                // 2 adverts ask for 1 child, 3 ask for 2, and 4 or more also ask for 2.
                int view_count = count > 3 ? 2 : count - 1;
                this.advertsView.createChild(view_count);
                for (int i = 0; i < this.advertsView.getChildCount(); i++) {
                    ViewGroup view_group3 = (ViewGroup) this.advertsView.getChildAt(i);
                    // If there are more children than adverts, the index wraps by modulo. For
                    // example, with 2 adverts, child 2 gets advert 0.
                    addAdvertView(view_group3, this.adverts.get(i >= count ? i % count : i), false);
                }
                this.advertsView.startFlipping();
            }
        }
        this.advertsView.switchReport();
    }

    /**
     * Always clears the group, even for a null advert. Preload always builds an image view.
     * Otherwise type 12 gives an image, 14 gives text, and any other type leaves the group empty.
     */
    private void addAdvertView(ViewGroup view, Advert advert, boolean isPreloadImage) {
        view.removeAllViews();
        if (advert == null) {
            return;
        }
        Context context = view.getContext();
        View child_view = null;
        AdvertContainer advert_view = null;
        if (isPreloadImage) {
            AdImageView image_view = new AdImageView(context);
            child_view = image_view;
            advert_view = image_view;
            if (this.adImages == null) {
                this.adImages = new ArrayList();
            }
            // Image views are tracked so release() can free them.
            this.adImages.add(image_view);
            AdvertsManager.getInstance().loadImage(context, advert, new ImageLoadListener(image_view));
        } else {
            int type = advert.getType();
            switch (type) {
                case 12:
                    AdImageView image_view2 = new AdImageView(context);
                    child_view = image_view2;
                    advert_view = image_view2;
                    if (this.adImages == null) {
                        this.adImages = new ArrayList();
                    }
                    this.adImages.add(image_view2);
                    AdvertsManager.getInstance().loadImage(context, advert, new ImageLoadListener(image_view2));
                    break;
                case 14:
                    AdTextView textView = new AdTextView(context);
                    child_view = textView;
                    advert_view = textView;
                    break;
            }
        }
        if (child_view != null) {
            advert_view.setAdverts(this.advertsView, advert);
            view.addView(child_view);
        }
    }

    /**
     * Only the first advert of the result is applied. A null or empty result leaves the image
     * unchanged.
     */
    public class ImageLoadListener implements AdvertsListener {
        public AdImageView image;

        public ImageLoadListener(AdImageView image) {
            this.image = image;
        }

        @Override
        public void onAdvertsLoad(List<Advert> adverts) {
            AdvertsLoader.this.advertsView.changeIsShowDefultBackground();
            if (adverts != null && !adverts.isEmpty()) {
                this.image.setAdverts(AdvertsLoader.this.advertsView, adverts.get(0));
                if (AdvertsLoader.this.advertsView != null) {
                    AdvertsLoader.this.advertsView.onReceiveAd();
                }
            }
        }
    }

    /**
     * Like load(), but every image is preloaded into the first child and nothing flips.
     */
    public void batchLoad(AdvertsView view, String spaceId, String extraParam) {
        this.advertsView = view;
        this.spaceId = spaceId;
        this.extraParam = extraParam;
        this.isBatch = true;
        Context context = view.getContext();
        AdvertsManager adverts_manager = AdvertsManager.getInstance();
        adverts_manager.batchLoad(context, spaceId, this.extraParam, new AdvertsListener() {
            @Override
            public void onAdvertsLoad(List<Advert> adverts) {
                if (AdvertsLoader.this.adverts != null) {
                    // Bitmaps from the previous load are recycled and the list is cleared before
                    // it is replaced.
                    AdvertsLoader.this.release();
                }
                // A null result keeps the cleared list, so nothing is shown.
                if (adverts != null) {
                    AdvertsLoader.this.adverts = new ArrayList(adverts);
                }
                AdvertsLoader.this.fillAdverts(true);
            }
        });
        adverts_manager.addOnRefreshListener(this.refreshListener);
    }

    public void load(AdvertsView view, String spaceId) {
        load(view, spaceId, null);
    }

    /**
     * Only stores the view and space and registers for refresh. Nothing is shown until the first
     * refresh calls load().
     */
    public void loadWithoutTask(AdvertsView view, String spaceId) {
        this.advertsView = view;
        this.spaceId = spaceId;
        AdvertsManager adverts_manager = AdvertsManager.getInstance();
        adverts_manager.addOnRefreshListener(this.refreshListener);
    }

    /**
     * Skips bitmaps that are already recycled. Both lists are cleared but kept, so later loads
     * reuse them.
     */
    public void release() {
        if (this.adverts != null && this.adverts.size() > 0) {
            for (Advert advert : this.adverts) {
                if (advert.getImage() != null && !advert.getImage().isRecycled()) {
                    advert.getImage().recycle();
                }
            }
            this.adverts.clear();
        }
        if (this.adImages != null && this.adImages.size() > 0) {
            for (AdImageView advert_image : this.adImages) {
                advert_image.release();
            }
            this.adImages.clear();
        }
    }

    public void reload() {
        if (this.isBatch) {
            batchLoad(this.advertsView, this.spaceId, this.extraParam);
        } else {
            load(this.advertsView, this.spaceId, this.extraParam);
        }
    }

    public void load(AdvertsView view, String spaceId, String extraParam) {
        this.advertsView = view;
        this.spaceId = spaceId;
        this.extraParam = extraParam;
        this.isBatch = false;
        Context context = view.getContext();
        AdvertsManager adverts_manager = AdvertsManager.getInstance();
        adverts_manager.load(context, spaceId, extraParam, new AdvertsListener() {
            @Override
            public void onAdvertsLoad(List<Advert> adverts) {
                if (AdvertsLoader.this.adverts != null) {
                    AdvertsLoader.this.release();
                }
                if (adverts != null) {
                    AdvertsLoader.this.adverts = new ArrayList(adverts);
                }
                AdvertsLoader.this.showAdverts();
            }
        });
        adverts_manager.addOnRefreshListener(this.refreshListener);
    }
}
