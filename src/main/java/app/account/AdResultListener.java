/*
 * Callback that receives an advert as a video file, as a bitmap, or as the default.
 */
package app.account;

import android.graphics.Bitmap;

import java.io.File;

/**
 * 处理广告的回调
 */

public interface AdResultListener {
    void onVedioAd(File video);
    void onImageAd(Bitmap bitmap);
    void onDefaultAd();
}
