/*
 * Supplies Glide's GIF decoder with frame bitmaps and scratch arrays, taking bitmaps from a bitmap
 * pool and arrays from an optional array pool, and returns them to those pools on release. Without
 * an array pool, arrays are allocated fresh and released arrays are simply dropped.
 */
package gif;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * 此类是负责回收Bitmap！
 * Adapts a bitmap pool and an optional array pool to a bitmap provider.
 */
public final class BitmapArrayPoolAdapter implements GifDecoder.BitmapProvider {
  private final BitmapPool bitmapPool;

  @Nullable
  private final ArrayPool arrayPool;

  public BitmapArrayPoolAdapter(BitmapPool bitmapPool) {
    this(bitmapPool, null);
  }

  public BitmapArrayPoolAdapter(BitmapPool bitmapPool, @Nullable ArrayPool arrayPool) {
    this.bitmapPool = bitmapPool;
    this.arrayPool = arrayPool;
  }

  @NonNull
  @Override
  public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
    // getDirty may hand back a reused bitmap whose old pixels are not cleared, so the decoder has
    // to overwrite what it uses.
    return bitmapPool.getDirty(width, height, config);
  }

  @NonNull
  @Override
  public byte[] obtainByteArray(int size) {
    return arrayPool == null ? new byte[size] : arrayPool.get(size, byte[].class);
  }

  @NonNull
  @Override
  public int[] obtainIntArray(int size) {
    return arrayPool == null ? new int[size] : arrayPool.get(size, int[].class);
  }

  @Override
  public void release(@NonNull Bitmap bitmap) {
    bitmapPool.put(bitmap);
  }

  @Override
  public void release(@NonNull byte[] bytes) {
    // With no pool there is nowhere to return the array, so it is left to garbage collection.
    if (arrayPool == null) {
      return;
    }
    arrayPool.put(bytes);
  }

  @Override
  public void release(@NonNull int[] array) {
    if (arrayPool == null) {
      return;
    }
    arrayPool.put(array);
  }
}
