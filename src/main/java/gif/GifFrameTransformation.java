/*
 * Applies a bitmap transformation to a GIF by transforming its first frame and registering both
 * the transformation and the transformed frame on the drawable. The same GifDrawable resource is
 * returned rather than a new one. Equality, hash code and disk cache key all delegate to the
 * wrapped bitmap transformation, so two instances wrapping equal transformations count as the same
 * transformation for caching.
 */
package gif;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public class GifFrameTransformation implements Transformation<GifDrawable> {
  private final Transformation<Bitmap> frameTransformation;

  public GifFrameTransformation(Transformation<Bitmap> frameTransformation) {
    // A null transformation fails here at construction rather than later inside transform.
    this.frameTransformation = Preconditions.checkNotNull(frameTransformation);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GifFrameTransformation) {
      final GifFrameTransformation other = (GifFrameTransformation) o;
      return frameTransformation.equals(other.frameTransformation);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return frameTransformation.hashCode();
  }

  @NonNull
  @Override
  public Resource<GifDrawable> transform(@NonNull Context context,
                                       @NonNull Resource<GifDrawable> resource,
                                       int outWidth,
                                       int outHeight) {
    final GifDrawable drawable = resource.get();//获得当前的gif资源
    //此处是为了获得一个当前gif资源的第一帧图片的资源
    final Resource<Bitmap> firstFrame = new BitmapResource(drawable.getFirstFrame(), Glide.get(context).getBitmapPool());
    //此处我们自己定义的转化类就已经发挥作用了.
    final Resource<Bitmap> transformed = frameTransformation.transform(context, firstFrame, outWidth, outHeight);
    //变换产生了新的资源时回收原首帧资源
    if (!firstFrame.equals(transformed)) {
      // Recycled only when the transformation produced a different resource; if it returned its
      // input, recycling would free the very bitmap about to be stored on the drawable.
      firstFrame.recycle();
    }
    //将帧变换及变换后的首帧保存到 Gif 中
    drawable.setFrameTransformation(frameTransformation, transformed.get());
    // The drawable was updated in place, so the caller's own resource object is handed back.
    return resource;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    frameTransformation.updateDiskCacheKey(messageDigest);
  }
}
