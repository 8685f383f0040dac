/*
 * Fetches adverts for a space from the AdvertsManager singleton and fills an AdvertsView with
 * image or text children built from them. load and batchLoad store the view, space, extra
 * parameter and mode, then, in the manager's callback, release the previous adverts and images,
 * copy the new list and fill the view. reload repeats whichever mode ran last, and the refresh
 * listener registered on each load calls it. Normal loads show a single advert or set up flipping
 * children, while batch loads put image adverts into the first child in preload mode. adImages
 * collects each image view created so release can free them.
 */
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
     * With one advert, it goes into the first existing child. With more, preload mode puts each
     * advert with a non-empty image URL into the first child; because addAdvertView empties the
     * child first, that child ends up showing the last such advert, while an image is still
     * requested for each one. An empty list returns before switchReport.
     */
    private void fillAdverts(boolean isPreload) {
        int count = this.adverts.size();
        if (count == 1) {
            Advert advert = this.adverts.get(0);
            this.advertsView.changeIsShowDefultBackground();
            ViewGroup group = this.advertsView.getChildAt(0);
            addAdvertView(group, advert, isPreload);
        } else if (count <= 1) {
            return;
        } else {
            if (isPreload) {
                for (Advert advert : this.adverts) {
                    if (!StringUtils.isEmpty(advert.getImageUrl())) {
                        ViewGroup group = this.advertsView.getChildAt(0);
                        addAdvertView(group, advert, isPreload);
                    }
                }
            } else {
                // At most two children are created: 2 adverts give 1 child, 3 give 2, and 7 give
                // 2.
                int childCount = count > 3 ? 2 : count - 1;
                this.advertsView.createChild(childCount);
                for (int i = 0; i < this.advertsView.getChildCount(); i++) {
                    ViewGroup group = this.advertsView.getChildAt(i);
                    // The modulo wraps the advert index when the view reports more children than
                    // adverts; with 2 adverts and 3 children, child 2 shows advert 0.
                    addAdvertView(group, this.adverts.get(i >= count ? i % count : i), false);
                }
                this.advertsView.startFlipping();
            }
        }
        this.advertsView.switchReport();
    }

    /**
     * Clears the target group and, for a non-null advert, adds one new child: an AdImageView whose
     * image is loaded through the manager when preloading or for type 12, an AdTextView for type
     * 14, and nothing for any other type. The container receives the view and advert before the
     * child is attached.
     */
    private void addAdvertView(ViewGroup view, Advert advert, boolean isPreloadImage) {
        view.removeAllViews();
        if (advert == null) {
            return;
        }
        Context context = view.getContext();
        View childView = null;
        AdvertContainer container = null;
        if (isPreloadImage) {
            AdImageView imageView = new AdImageView(context);
            childView = imageView;
            container = imageView;
            if (this.adImages == null) {
                this.adImages = new ArrayList();
            }
            this.adImages.add(imageView);
            AdvertsManager.getInstance().loadImage(context, advert, new ImageLoadListener(imageView));
        } else {
            int type = advert.getType();
            switch (type) {
                case 12:
                    AdImageView imageView = new AdImageView(context);
                    childView = imageView;
                    container = imageView;
                    if (this.adImages == null) {
                        this.adImages = new ArrayList();
                    }
                    this.adImages.add(imageView);
                    AdvertsManager.getInstance().loadImage(context, advert, new ImageLoadListener(imageView));
                    break;
                case 14:
                    AdTextView textView = new AdTextView(context);
                    childView = textView;
                    container = textView;
                    break;
            }
        }
        if (childView != null) {
            container.setAdverts(this.advertsView, advert);
            view.addView(childView);
        }
    }

    /**
     * Receives the result of one image load. It switches off the default background on the
     * loader's view, gives the first advert of a non-empty result to its image view and then tells
     * the view an ad arrived.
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
     * Follows the same flow as load, but marks batch mode and fills in preload mode; the stored
     * fields let reload repeat this call.
     */
    public void batchLoad(AdvertsView view, String spaceId, String extraParam) {
        this.advertsView = view;
        this.spaceId = spaceId;
        this.extraParam = extraParam;
        this.isBatch = true;
        Context context = view.getContext();
        AdvertsManager manager = AdvertsManager.getInstance();
        manager.batchLoad(context, spaceId, this.extraParam, new AdvertsListener() {
            @Override
            public void onAdvertsLoad(List<Advert> adverts) {
                if (AdvertsLoader.this.adverts != null) {
                    AdvertsLoader.this.release();
                }
                // If the callback delivers null, the list stays as release left it, emptied, so
                // fillAdverts does nothing.
                if (adverts != null) {
                    AdvertsLoader.this.adverts = new ArrayList(adverts);
                }
                AdvertsLoader.this.fillAdverts(true);
            }
        });
        manager.addOnRefreshListener(this.refreshListener);
    }

    public void load(AdvertsView view, String spaceId) {
        load(view, spaceId, null);
    }

    /**
     * Records the view and space and registers for refreshes without requesting adverts. The first
     * refresh then runs load with isBatch false and whatever extraParam is stored.
     */
    public void loadWithoutTask(AdvertsView view, String spaceId) {
        this.advertsView = view;
        this.spaceId = spaceId;
        AdvertsManager manager = AdvertsManager.getInstance();
        manager.addOnRefreshListener(this.refreshListener);
    }

    /**
     * Recycles each advert bitmap not yet recycled and releases every tracked image view, then
     * empties both lists so a later fill starts fresh.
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
            for (AdImageView imageView : this.adImages) {
                imageView.release();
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

    /**
     * Starts an asynchronous load. Its callback replaces the current adverts and shows them
     * through the non-preload path, which can start flipping.
     */
    public void load(AdvertsView view, String spaceId, String extraParam) {
        this.advertsView = view;
        this.spaceId = spaceId;
        this.extraParam = extraParam;
        this.isBatch = false;
        Context context = view.getContext();
        AdvertsManager manager = AdvertsManager.getInstance();
        manager.load(context, spaceId, extraParam, new AdvertsListener() {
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
        manager.addOnRefreshListener(this.refreshListener);
    }
}
