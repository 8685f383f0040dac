/*
 * Receives loaded adverts; AdvertImageLoader passes null on failure.
 */
package advert;

import java.util.List;

/**
 * 广告加载结果回调
 */
public interface AdvertsListener {
    void onAdvertsLoad(List<Advert> adverts);
}
