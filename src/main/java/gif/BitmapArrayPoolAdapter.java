package gif;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 此类是负责回收Bitmap！
 * Adapts a bitmap pool and an optional array pool to a bitmap provider.
 */
public final class BitmapArrayPoolAdapter implements z1.b_2.a_2 {
  /**
   * Without an array pool, obtain calls allocate fresh arrays and release calls drop them, leaving
   * them to garbage collection.
   */
  private final d2.e_2 bitmapPool;

  @Nullable
  private final d2.b_2 arrayPool;

  public BitmapArrayPoolAdapter(d2.e_2 bitmapPool) {
    this(bitmapPool, null);
  }

  public BitmapArrayPoolAdapter(d2.e_2 bitmapPool, @Nullable d2.b_2 arrayPool) {
    this.bitmapPool = bitmapPool;
    this.arrayPool = arrayPool;
  }

  @NonNull
  @Override
  public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
    return bitmapPool.getDirty(width, height, config);
  }

  @NonNull
  @Override
  public byte[] obtainByteArray(int size) {
    // Size is passed straight through; a pooled array is requested with the same element count.
    return arrayPool == null ? new byte[size] : arrayPool.get(size, byte[].class);
  }

  @NonNull
  @Override
  public int[] obtainIntArray(int size) {
    return arrayPool == null ? new int[size] : arrayPool.get(size, int[].class);
  }

  @Override
  public void release(@NonNull Bitmap bitmap) {
    // Bitmaps are always returned to the pool, unlike arrays, which need the optional pool.
    bitmapPool.put(bitmap);
  }

  @Override
  public void release(@NonNull byte[] bytes) {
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
